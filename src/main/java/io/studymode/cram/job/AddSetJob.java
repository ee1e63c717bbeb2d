/*
 * Creates a whole new set on the server from locally stored set and card rows, in a persisted job
 * that needs the network and is grouped by the set id. onRun resets cards a failed run left at
 * status 4 back to 3, loads every status-3 card, marks them 4 and sets the set's status info to 2.
 * For each card it uploads any local images and records the returned ids at that card's index in
 * parallel arrays. It then posts the set fields and all card arrays in one request. On success it
 * maps online to local set ids and writes each card's online id and audio by index; on failure it
 * sets the set to 7, its info to 1 and the cards to 1.
 */
package io.studymode.cram.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.model.AddSetResponse;
import io.studymode.cram.model.Audio;
import io.studymode.cram.model.UploadPhotoResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class AddSetJob extends Job {
	public static final int PRIORITY = 3;

	/**
	 * Local set id, also used as the job group.
	 */
	private String setId;
	/**
	 * Local card keys in load order; index i in this and every other per-card array refers to the
	 * same card and matches response key String.valueOf(i).
	 */
	private String[] cardKeyIds;

	private String title;
	private String subject;
	private String description;
	private String access;

	private String langFront;
	private String langBack;
	private String langHint;

	/**
	 * Sized by initArrays; an image id entry stays null for any side of a card that had no
	 * uploaded image.
	 */
	private String[] frontStr;
	private String[] backStr;
	private String[] hintStr;

	/**
	 * Shared scratch state that populateCardImageIds overwrites for each card in turn.
	 */
	private String frontImageUri;
	private String backImageUri;
	private String hintImageUri;

	private String[] frontImageIds;
	private String[] backImageIds;
	private String[] hintImageIds;

	private transient Bitmap frontBitmap;
	private transient Bitmap backBitmap;
	private transient Bitmap hintBitmap;

	public AddSetJob(String setId) {
		super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
		this.setId = setId;
	}

	/**
	 * Each card adds one entry per repeated key, in card order. The image id arrays add every
	 * entry, nulls included; for two cards where only the second has a back image, image_id[] gets
	 * null and then the id.
	 */
	private String getAddSetResponse() {
		List<String> stringsList = new ArrayList<String>(Arrays.asList(
				"title"       , title         ,
				"subject[]"   , subject       ,
				"description" , description   ,
				"access"      , access        ,
				"lang_front"  , langFront     ,
				"lang_back"   , langBack      ,
				"lang_hint"   , langHint      ,
				"html"        , "1"           ));

		for (String s : frontStr) {
			stringsList.add("front[]");
			stringsList.add(s);
		}
		for (String s : backStr) {
			stringsList.add("back[]");
			stringsList.add(s);
		}
		for (String s : hintStr) {
			stringsList.add("hint[]");
			stringsList.add(s);
		}
		for (String s : frontImageIds) {
			stringsList.add("front_image_id[]");
			stringsList.add(s);
		}
		for (String s : backImageIds) {
			stringsList.add("image_id[]");
			stringsList.add(s);
		}
		for (String s : hintImageIds) {
			stringsList.add("hint_image_id[]");
			stringsList.add(s);
		}

		String url = UrlBuilder.getAddSetUrl();

		return HttpConnection.handleHttpRequest(
				HttpConnection.HTTP_POST, url, stringsList.toArray(new String[stringsList.size()]));
	}

	/**
	 * Same part name for every image, always in front, back, hint order, which setImageIds relies
	 * on.
	 */
	private String getUploadPhotoResponse(String url) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (frontBitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			frontBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			ByteArrayBody body = new ByteArrayBody(bos.toByteArray(), "front_" + System.currentTimeMillis() + ".jpg");
			builder.addPart("image_data[]", body);
		}
		if (backBitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			backBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			ByteArrayBody body = new ByteArrayBody(bos.toByteArray(), "back_" + System.currentTimeMillis() + ".jpg");
			builder.addPart("image_data[]", body);
		}
		if (hintBitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			hintBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			ByteArrayBody body = new ByteArrayBody(bos.toByteArray(), "hint_" + System.currentTimeMillis() + ".jpg");
			builder.addPart("image_data[]", body);
		}
		return HttpConnection.multiPost(url, builder.build());
	}

	/**
	 * Must run before the populate methods; a length of 0 gives empty arrays, so the set request
	 * carries no card fields.
	 */
	private void initArrays(int length) {
		frontStr = new String[length];
		backStr = new String[length];
		hintStr = new String[length];
		frontImageIds = new String[length];
		backImageIds = new String[length];
		hintImageIds = new String[length];
		cardKeyIds = new String[length];
	}

	private void populateCardDatas(List<CardData> cardDatas) {
		for (int i = 0; i < cardDatas.size(); i++) {
			frontStr[i] = cardDatas.get(i).getFrontStr();
			backStr[i] = cardDatas.get(i).getBackStr();
			hintStr[i] = cardDatas.get(i).getHintStr();
		}
	}

	/**
	 * Recycles the previous card's bitmaps first, so only one card's images are held in memory at
	 * a time.
	 */
	private void populateCardImageIds(CardData cardData, int index) throws Throwable {
		if (frontBitmap != null) {
			frontBitmap.recycle();
			frontBitmap = null;
		} if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		} if (hintBitmap != null) {
			hintBitmap.recycle();
			hintBitmap = null;
		}

		frontImageUri = cardData.getImageFrontUrl();
		backImageUri = cardData.getImageBackUrl();
		hintImageUri = cardData.getImageHintUrl();

		if (frontImageUri != null && !frontImageUri.isEmpty() && (frontImageUri.charAt(0) == '/')) {
			frontBitmap = BitmapFactory.decodeFile(frontImageUri);
		}
		if (backImageUri != null && !backImageUri.isEmpty() && (backImageUri.charAt(0) == '/')) {
			backBitmap  = BitmapFactory.decodeFile(backImageUri );
		}
		if (hintImageUri != null && !hintImageUri.isEmpty() && (hintImageUri.charAt(0) == '/')) {
			hintBitmap  = BitmapFactory.decodeFile(hintImageUri );
		}

		// A card with no local image keeps null ids in all three arrays.
		if (frontBitmap == null && backBitmap == null && hintBitmap == null) {
			AppLog.dJob("Skipped upload photo for card position " + index);
		} else {
			try {
				// keeps the IOException handler below reachable for the compiler
				if (false) {
					throw (IOException) null;
				}
				String responseString = getUploadPhotoResponse("https://api.cardservice.example/v2/images");
				UploadPhotoResponse uploadResponse = new UploadPhotoResponse(responseString);
				setImageIds(uploadResponse, index);
				AppLog.dJob("Success upload photo for card position " + index);
			} catch (IOException e) {
				// The IOException becomes a Throwable so the job is run again.
				AppLog.dJob("Fails & Retry upload photo for card position " + index);
				throw new Throwable();
			}
		}
	}

	private void populateSetInfo(SetData setData) {
		title = setData.getTitle();
		subject = setData.getSubject();
		description = setData.getDescription();
		langFront = setData.getLangFront();
		langBack = setData.getLangBack();
		langHint = setData.getLangHint();
		access = setData.getAccess();
	}

	/**
	 * For a card at index 2 with front and hint bitmaps, images[0] goes to frontImageIds[2] and
	 * images[1] to hintImageIds[2].
	 */
	private void setImageIds(UploadPhotoResponse response, int cardIndex) {
		int index = 0;
		if (frontBitmap != null) {
			frontImageIds[cardIndex] = response.images[index].id;
			index++;
		} if (backBitmap != null) {
			backImageIds[cardIndex] = response.images[index].id;
			index++;
		} if (hintBitmap != null) {
			hintImageIds[cardIndex] = response.images[index].id;
		}
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		try {
		SetData setData = DatabaseHandler.getInstance().getSetData(setId);

		// A missing set row ends the run normally with no retry.
		if (setData != null) {
			// A retry finds the cards that the failed run marked 4; they are sent again.
			for (CardData cardData : DatabaseHandler.getInstance().getAllCardDataFromNewSet(setId, 4)) {
				DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 3);
			}
			// Only status-3 cards are sent, including those just reset from 4.
			List<CardData> cardDatas = DatabaseHandler.getInstance().getAllCardDataFromNewSet(setId, 3);
			initArrays(cardDatas.size());

			// mark every card of the new set as in progress
			for (int i = 0; i < cardDatas.size(); i++) {
		 			cardKeyIds[i] = cardDatas.get(i).getCardKeyId();
					DatabaseHandler.getInstance().setCardStatus(cardKeyIds[i], 4);
			}
			// The set's status info is set to 2 before any upload.
			DatabaseHandler.getInstance().updateSetStatusInfo(setId, 2);

			// A throw from any card's upload reruns the whole job; the reset loop above then
			// brings these cards back from 4 to 3.
			for (int i = 0; i < cardDatas.size(); i++) {
				populateCardImageIds(cardDatas.get(i), i);
			}

			populateSetInfo(setData);
			populateCardDatas(cardDatas);

			String responseString = getAddSetResponse();

			if (responseString == null) {
				// connection failed: throw so the job is run again
				throw new Throwable();
			} else {
				AddSetResponse addSetResponse = new AddSetResponse(responseString);
				// Only a status of 1 counts as success.
				if (addSetResponse.status == 1) {
					AppLog.dJob("Job Success Add Set: " + setId + " with setId " + addSetResponse.set_id);

					// Stores the mapping both ways, so the local and online set ids can each be
					// looked up from the other.
					SharedPrefs.getInstance().putSetOnlineId(setId, addSetResponse.set_id);
					SharedPrefs.getInstance().putSetLocalId(addSetResponse.set_id, setId);
					DatabaseHandler.getInstance().updateSetDataAfterAdd(setId, addSetResponse.url, addSetResponse.card_count);

					// The loop count comes from cardsMap, and key i is applied to cardKeyIds[i];
					// with {"0":"a","1":"b"}, the first sent card gets online id a.
					for (int i = 0; i < addSetResponse.cardsMap.size(); i++) {
						String onlineCardId = addSetResponse.cardsMap.get(String.valueOf(i));
						DatabaseHandler.getInstance().setCardStatus(cardKeyIds[i], 0);
						DatabaseHandler.getInstance().setCardWithOnlineId(cardKeyIds[i], onlineCardId);
						Audio audio = addSetResponse.audioMap.get(String.valueOf(i));
						DatabaseHandler.getInstance().setCardWithAudioUrls(cardKeyIds[i], audio.front, audio.back, audio.hint);
					}
				} else {
					AppLog.dJob("Job Fails Add Set: " + setId);
					// Same set and card statuses as onCancel below.
					DatabaseHandler.getInstance().updateSetStatus(setId, 7);
					DatabaseHandler.getInstance().updateSetStatusInfo(setId, 1);
					for (String s : cardKeyIds) {
						DatabaseHandler.getInstance().setCardStatus(s, 1);
					}
				}
			}
		} else {
			AppLog.dJob("Job Skipped Add Set: "+setId);
		}
		} finally {
		// Recycles the last card's bitmaps, since populateCardImageIds only frees the bitmaps of
		// earlier cards.
		if (frontBitmap != null) {
			frontBitmap.recycle();
			frontBitmap = null;
		}
		if (backBitmap  != null) {
			backBitmap.recycle();
			backBitmap = null;
		}
		if (hintBitmap  != null) {
			hintBitmap.recycle();
			hintBitmap = null;
		}
		}
	}

	@Override
	protected void onCancel() {
		// Called by the queue after the job is cancelled, such as when the retry limit of 3 is
		// used up.
		DatabaseHandler.getInstance().updateSetStatus(setId, 7);
		DatabaseHandler.getInstance().updateSetStatusInfo(setId, 1);
		for (String s : cardKeyIds) {
			DatabaseHandler.getInstance().setCardStatus(s, 1);
		}
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return true;
	}

	@Override
	protected int getRetryLimit() {
		return 3;
	}
}
