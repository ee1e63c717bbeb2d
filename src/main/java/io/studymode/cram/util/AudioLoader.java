/*
 * Collects card audio URLs, caches the MP3s in the app's external Music folder, and plays a card
 * side either from that file with MediaPlayer or as speech with TextToSpeech. loadAudioFile and
 * playFile build the same cache path, so a prefetched file is found when it is played. Each
 * playback path records the output it used in ModePrefs under "cramaudio.mode".
 */
package io.studymode.cram.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.richtext.HtmlFormatHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class AudioLoader {

    public static final String SUFFIX = ".mp3";

    public static final String SLASH = "/";

    /**
     * These are the values stored under "cramaudio.mode": default when nothing played, media when
     * a file was handed to the player, and TTS when speech was started.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_MEDIA = 1;
    public static final int MODE_TTS = 2;

    /**
     * Gets the front and back audio and adds them to the playlist
     *
     * @param cardId this id card.
     */
    public static void addAudioUrl(ArrayList<String> list, String cardId) {
        // An unknown card id yields null, and nothing is added to the list.
        CardData cardData = DatabaseHandler.getInstance().getCardData(cardId);

        if (cardData != null) {
            addAudioUrlToList(list, cardData.getFrontStr(), cardData.getAudioFrontUrl());
            addAudioUrlToList(list, cardData.getBackStr(), cardData.getAudioBackUrl());
        }
    }

    /**
     * The front flag selects both the side's text and its audio URL, so the two always come from
     * the same side.
     */
    public static void addAudioUrl(ArrayList<String> list, String cardId, boolean front) {
        CardData cardData = DatabaseHandler.getInstance().getCardData(cardId);

        if (cardData != null) {
            addAudioUrlToList(list, front ? cardData.getFrontStr() : cardData.getBackStr(),
                    front ? cardData.getAudioFrontUrl() : cardData.getAudioBackUrl()
            );
        }
    }

    /**
     * Only sides with 1 to 300 characters of valid text and a valid URL are queued. This matches
     * the 300-character limit in playMediaOrTTS, so prefetched files are the ones that path would
     * play.
     */
    public static void addAudioUrlToList(ArrayList<String> list, String audioText, String audioUrl) {
        if (StrUtils.isValid(audioText) && audioText.length() <= 300
                && StrUtils.isValid(audioUrl)) {
            AppLog.dJob("Cache " + audioText);
            list.add(audioUrl);
        }
    }

    public static void loadAudioFile(Context context, String audioUrl) {
        try {
            // For example, ".../a/clip.mp3" splits to the last part "clip.mp3". Its MD5 string
            // plus ".mp3" becomes the cache file name.
            String[] parts = audioUrl.split(SLASH);
            String name = StrUtils.toMD5Str(parts[parts.length - 1]);

            // getExternalFilesDir can return null when external storage is unavailable. The
            // resulting NullPointerException is caught below and only printed.
            String absolutePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath()
                    + SLASH
                    + name
                    + SUFFIX;

            File audioFile = new File(absolutePath);
            // A download starts only when the file is missing. Ion writes the file asynchronously,
            // and the returned future is not waited on here.
            if (!audioFile.exists()) {
                Ion.with(context)
                        .load(audioUrl)
                        .write(audioFile);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the given audio file
     *
     * @param player    player to play the audio
     * @param audioFile file to play
     */
    public static void playAudio(final MediaPlayer player, File audioFile) throws IOException {
        // Null arguments are skipped silently. reset lets one player be reused across files, and
        // prepare is synchronous. IllegalStateException is swallowed, while IOException reaches
        // the caller.
        try {
            if (player != null && audioFile != null) {
                AppLog.dJob("Play audio files");
                ModePrefs.getInstance().putInt("cramaudio.mode", MODE_MEDIA);
                player.reset();
                player.setDataSource(audioFile.getPath());
                player.prepare();
                player.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the cached audio file from the Music directory, downloading it first if it is missing.
     * If that download or its playing fails, the text is spoken instead.
     *
     * @param context     application context
     * @param audioUrl    url where the audio is on the web server
     * @param player      player for the audio
     */
    public static boolean playFile(final Context context, final String audioUrl,
                                   final MediaPlayer player, final String text,
                                   final String language, final TextToSpeech textToSpeech) {
        // Returns true when the cached file was played or a download was started, leaving the
        // result to the callback. It returns false when the file is missing and there is no
        // network, or on IOException or NullPointerException; the caller then falls back to
        // speech.
        try {
            String[] parts = audioUrl.split(SLASH);
            String name = StrUtils.toMD5Str(parts[parts.length - 1]);

            String absolutePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath()
                    + SLASH
                    + name
                    + SUFFIX;

            File file = new File(absolutePath);
            if (file.exists()) {
                AppLog.dJob("File exists play at freedom");
                playAudio(player, file);
                return true;
            } else if (NetworkManager.isNetworkAvailable(context)) {
                AppLog.dJob("File NOT exists play after download");
                Ion.with(context)
                        .load(audioUrl)
                        .write(file)
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                try {
                                    // A failed download falls back to speaking the text.
                                    if (e != null) {
                                        playTTS(text, language, textToSpeech);
                                        return;
                                    }
                                    playAudio(player, result);
                                } catch (IOException e1) {
                                    // If playing the downloaded file fails, the mode is reset to
                                    // default before speech is tried.
                                    ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
                                    e1.printStackTrace();
                                    playTTS(text, language, textToSpeech);
                                }
                            }
                        });
                return true;
            }
        } catch (IOException | NullPointerException e) {
            // the caller falls back to tts
        }
        return false;
    }

    public static void playMediaOrTTS(Context context, MediaPlayer mediaPlayer, TextToSpeech textToSpeech,
                                      String htmlString, String mediaUrl, String language, int cardStatus) {
        String text = HtmlFormatHandler.fromHtml(htmlString, false).toString();
        // The HTML is stripped before the length check. Any cardStatus other than MODE_DEFAULT goes
        // straight to TTS.
        if (cardStatus == AudioLoader.MODE_DEFAULT && text.length() <= 300) {
            // A false result means nothing was played or started, so the text is spoken instead.
            if (!AudioLoader.playFile(context, mediaUrl, mediaPlayer, text, language, textToSpeech)) {
                AudioLoader.playTTS(text, language, textToSpeech);
            }
        } else {
            AudioLoader.playTTS(text, language, textToSpeech);
        }
    }

    public static void playTTS(String text, String language, TextToSpeech textToSpeech) {

        AppLog.d("Language code " + language);
        AppLog.dJob("Play TTS");
        // Both null and invalid language codes become "en".
        if (!StrUtils.isValid(language)) {
            language = "en"; // if language is invalid - set default eng
        }
        if (StrUtils.isValid(text) && textToSpeech != null) {
            Locale locale = new Locale(language);
            // Only LANG_NOT_SUPPORTED stops playback, with the mode set to default. Other results
            // still set the locale and speak.
            if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
                return;
            }
            textToSpeech.setLanguage(locale);
            ModePrefs.getInstance().putInt("cramaudio.mode", MODE_TTS);
            Compat.ttsSpeak(textToSpeech, text);
        } else {
            ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
        }
    }

    /**
     * Cache all the audio that exists in the playing queue.
     *
     * @param queue list of audio urls.
     */
    public static void queue(Context context, ArrayList<String> queue) {
        // Starts one cache download for each URL that is not on disk yet. The downloads run
        // without being awaited.
        for (String audioUrl : queue) {
            loadAudioFile(context, audioUrl);
        }
    }
}
