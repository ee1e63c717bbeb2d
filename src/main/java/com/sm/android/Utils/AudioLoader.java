/*
 * Plays a card's audio either from a cached MP3 file or through text-to-speech, and prefetches
 * audio files into the app's external music directory. A cached file is named by the MD5 of the
 * last path segment of its URL plus ".mp3", so playFile and loadAudioFile resolve a URL to the
 * same file. The play paths write the mode they end up using (default, media or TTS) to the
 * "cramaudio.mode" preference. The addAudioUrl methods collect a card's URLs only for texts of at
 * most 300 characters, the same limit playMediaOrTTS uses before trying a file, and queue
 * downloads those URLs.
 */
package com.sm.android.Utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Task.HttpTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class AudioLoader {
    public static final String SUFFIX = ".mp3";
    public static final String SLASH = "/";

    /**
     * Values written to the "cramaudio.mode" preference.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_MEDIA = 1;
    public static final int MODE_TTS = 2;

    public static void playMediaOrTTS(Context context, final MediaPlayer mediaPlayer, TextToSpeech tts, String audioText, String audioUrl, String languageCode, int loadSource) {
        // Only loadSource 0 with text of at most 300 characters tries a file; a 301-character text
        // always goes to TTS. TTS is also used when playFile returns false.
        if (loadSource == 0 && audioText.length() <= 300) {
            if (!playFile(context, audioUrl, mediaPlayer, audioText, languageCode, tts)) {
                playTTS(audioText, languageCode, tts);
            }
        } else {
            playTTS(audioText, languageCode, tts);
        }
    }

    public static boolean playFile(Context context, String audioUrl, final MediaPlayer mediaPlayer,
                                   final String audioText, final String languageCode, final TextToSpeech tts) {
        boolean success;
        try {
            String fileNameStr;
            final String finalFileNameStr;
            // For example, ".../audio/clip.mp3" yields "clip.mp3", whose MD5 becomes the cached
            // file name.
            String[] arrs = audioUrl.split("/");
            fileNameStr = arrs[arrs.length - 1];
            fileNameStr = StrUtils.toMD5Str(fileNameStr);

            File file = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            final String filePathStr = file.getPath();
            finalFileNameStr = filePathStr+SLASH+fileNameStr+SUFFIX;
            File fileMedia = new File(finalFileNameStr);

            if (fileMedia.exists()) {
                //Play audio
                AppLog.dJob("File exists play at freedom");
                // Cached files play synchronously, so true here means playback has started.
                playAudio(mediaPlayer, fileMedia);
                success = true;
            } else if (HttpTask.isNetworkAvailable(context)) {
                //Download
                AppLog.dJob("File NOT exists play after download");
                // The download is asynchronous, so true is returned before anything plays. If the
                // download or its playing fails, the callback speaks the text instead.
                Ion.with(context).load(audioUrl).write(fileMedia).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        try {
                            if (e != null) {
                                playTTS(audioText, languageCode, tts);
                                return;
                            }
                            //Play audio
                            playAudio(mediaPlayer, result);
                        } catch (IOException e1) {
                            // When playback of the downloaded file fails, the mode is reset to
                            // default and the text is spoken.
                            ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
                            e1.printStackTrace();
                            playTTS(audioText, languageCode, tts);
                        }
                    }
                });

                success = true;
            } else {
                // With no cached file and no network, false makes playMediaOrTTS fall back to
                // speech.
                success = false;
            }
        } catch (IOException | NullPointerException e) {
            // A NullPointerException, for example from a null external files directory, counts as
            // failure, like an I/O error.
            success = false;
        }

        return success;
    }

    /**
     * MEDIA mode is written before playback is attempted, so if setDataSource or prepare throws
     * IOException, the caller must reset the mode, as the download callback does. prepare() blocks
     * the calling thread until the file is ready. IllegalStateException is only logged, and the
     * method then returns normally.
     */
    public static void playAudio(final MediaPlayer mediaPlayer, File result) throws IOException {
        if (mediaPlayer != null && result != null) {
            try {
                AppLog.dJob("Play audio files");
                ModePrefs.getInstance().putInt("cramaudio.mode", MODE_MEDIA);
                // The player is reset so that one that has played before can accept a new data
                // source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(result.getPath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void queue(Context context, ArrayList<String> listAudioUrls) {
        for (String audioUrl : listAudioUrls) {
            loadAudioFile(context, audioUrl);
        }
    }

    /**
     * Starts a download without a callback, so nothing waits for it; a file that already exists is
     * not downloaded again. A null external directory is only logged.
     */
    public static void loadAudioFile(Context context, String audioUrl) {
        try {
            String fileNameStr;
            String[] arrs = audioUrl.split("/");
            fileNameStr = arrs[arrs.length - 1];
            fileNameStr = StrUtils.toMD5Str(fileNameStr);

            File file = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            String filePathStr = file.getPath();
            filePathStr = filePathStr+SLASH+fileNameStr+SUFFIX;
            File fileMedia = new File(filePathStr);

            if (!fileMedia.exists()) {
                Ion.with(context).load(audioUrl).write(fileMedia);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * first picks the front text and front audio URL; otherwise the back pair is used.
     */
    public static void addAudioUrl(ArrayList<String> listAudioUrls, String cardKeyId, boolean first) {
        CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
        if (cardData != null) {
            String textStr;

            if (first) {
                textStr = cardData.getFrontStr();
            }
            else {
                textStr = cardData.getBackStr();
            }

            String audioUrlStr;

            if (first) {//Front
                audioUrlStr = cardData.getAudioFrontUrl();
            }
            else {//Back
                audioUrlStr = cardData.getAudioBackUrl();
            }

            addAudioUrlToList(listAudioUrls, textStr, audioUrlStr);
        }
    }

    public static void addAudioUrlToList(ArrayList<String> listAudioUrls, String audioText, String audioUrl) {
        // Blank text, text over 300 characters or a blank URL adds nothing, matching the length
        // limit playMediaOrTTS uses before it plays files.
        if (StrUtils.isValid(audioText) && audioText.length() <= 300) {
            if (StrUtils.isValid(audioUrl)) {
                AppLog.dJob("Cache " + audioText);
                listAudioUrls.add(audioUrl);
            }
        }
    }

    public static void addAudioUrl(ArrayList<String> listAudioUrls, String cardKeyId) {
        CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
        if (cardData != null) {
            addAudioUrlToList(listAudioUrls, cardData.getFrontStr(), cardData.getAudioFrontUrl());
            addAudioUrlToList(listAudioUrls, cardData.getBackStr(), cardData.getAudioBackUrl());
        }
    }

    /**
     * A missing language code defaults to "en". The mode becomes DEFAULT when the text is blank,
     * tts is null or the language is not supported; otherwise it becomes TTS. QUEUE_FLUSH drops
     * any speech already queued or playing.
     */
    public static void playTTS(String textStr, String languageCode, TextToSpeech tts) {
        AppLog.d("Language code " + languageCode);
        AppLog.dJob("Play TTS");
        if (!StrUtils.isValid(languageCode)) {
            languageCode = "en";
        }

        if (StrUtils.isValid(textStr) && tts != null) {
            Locale locale = new Locale(languageCode);
            if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
            } else {
                tts.setLanguage(locale);
                ModePrefs.getInstance().putInt("cramaudio.mode", MODE_TTS);
                tts.speak(textStr, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            ModePrefs.getInstance().putInt("cramaudio.mode", MODE_DEFAULT);
        }
    }
}
