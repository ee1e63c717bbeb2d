/*
 * Uploads one locally stored card to the server, either as a new card or as an edit, from a
 * persisted job queue job that needs the network and is grouped by the given group id. onRun reads
 * the card row and sets it to status 4. It decodes each image whose stored path starts with '/',
 * uploads those images in one multipart request and keeps the returned ids. It then sends the card
 * text and ids by POST for an add or PUT for an edit. The handlers write the result status, online
 * id and audio URLs back to the database, and connection failures throw so the queue runs the job
 * again.
 */
package io.studymode.cram.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.model.UploadPhotoResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditJob extends Job {
	public static final int PRIORITY = 1;

	/**
	 * Local key of the card and the only state the constructor sets; every other field is filled
	 * in again on each run of onRun.
	 */
	private String cardKeyId;
	/**
	 * Null or empty means the card has never been stored online, which makes the run an add
	 * request.
	 */
	private String cardOnlineId;
	private boolean isAddRequest;

	/**
	 * Image paths as stored on the card; only values beginning with '/' are decoded as local
	 * files.
	 */
	private String frontImageUri;
	private String backImageUri;
	private String hintImageUri;

	/**
	 * Server image ids, set by setImageIds after an upload; each non-null id is sent with the
	 * card.
	 */
	private String frontImageId;
	private String backImageId;
	private String hintImageId;

	/**
	 * Transient so the bitmaps are left out when the job is persisted; they are decoded on each
	 * run and recycled in the finally block of onRun.
	 */
	private transient Bitmap frontBitmap;
	private transient Bitmap backBitmap;
	private transient Bitmap hintBitmap;

	private String frontStr;
	private String backStr;
	private String hintStr;

	private String setId;

	public AddEditJob(String cardKeyId, String groupId) {
		// Jobs that share a group id are run one after another, and persist() keeps the job queued
		// across restarts.
		super(new Params(PRIORITY).requireNetwork().persist().groupBy(groupId));
		this.cardKeyId = cardKeyId;
	}

	/**
	 * Builds a flat array of alternating names and values; with only a back image id it becomes
	 * html,1,front,f,back,b,hint,h,image_id,id. The back image travels under the plain "image_id"
	 * key.
	 */
	private String getAddCardResponse(String url) {
		List<String> strings = new ArrayList<String>(
				Arrays.asList("html", "1"    ,
						"front", frontStr,
						"back" , backStr ,
						"hint" , hintStr )
		);

		if (frontImageId != null) {
			strings.add("front_image_id");
			strings.add(frontImageId);
		}
		if (backImageId != null) {
			strings.add("image_id");
			strings.add(backImageId);
		}
		if (hintImageId != null) {
			strings.add("hint_image_id");
			strings.add(hintImageId);
		}

		return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, url, strings.toArray(new String[strings.size()]));
	}

	private String getAddOrEditCardResponse(String cardId) {
		// For an add, cardId is the null or empty online id exactly as read in onRun.
		String url = UrlBuilder.getAddOrEditCardToSetUrl(setId, cardId);
		AppLog.d("Add or Edit Request url : "+url);
		if (isAddRequest) {
			return getAddCardResponse(url);
		} else {
			return getEditCardResponse(url);
		}
	}

	/**
	 * Unlike an add, a side with no new id and no stored path at all is sent with the literal
	 * value "null". A side whose stored path does not begin with '/' has no bitmap and no id but a
	 * non-null path, so no key is sent for it.
	 */
	private String getEditCardResponse(String url) {
		List<String> strings = new ArrayList<String>(
				Arrays.asList("html", "1"    ,
						"front", frontStr,
						"back" , backStr ,
						"hint" , hintStr )
		);

		if (frontImageId != null) {
			strings.add("front_image_id");
			strings.add(frontImageId);
		} else if (frontImageUri == null) {
			strings.add("front_image_id");
			strings.add("null");
		}
		if (backImageId != null) {
			strings.add("image_id");
			strings.add(backImageId);
		} else if (backImageUri == null) {
			strings.add("image_id");
			strings.add("null");
		}
		if (hintImageId != null) {
			strings.add("hint_image_id");
			strings.add(hintImageId);
		} else if (hintImageUri == null) {
			strings.add("hint_image_id");
			strings.add("null");
		}

		return HttpConnection.handleHttpRequest(HttpConnection.HTTP_PUT, url, strings.toArray(new String[strings.size()]));
	}

	/**
	 * Each decoded bitmap is compressed to JPEG at quality 100 and added under the same part name,
	 * always in front, back, hint order; setImageIds depends on that order.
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
	 * getString throws JSONException when "card_id" is absent; onRun catches that and sets status
	 * 1. A non-empty id sets status 0 and stores the online id and the three audio URLs.
	 */
	private void handleAddRequestResult(String jsonString) throws JSONException {
		JSONObject object = new JSONObject(jsonString);
		String cardId = object.getString("card_id");
		if (cardId != null && !cardId.isEmpty()) {
			AppLog.dJob("Job Success add: " + cardKeyId);
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 0);
			DatabaseHandler.getInstance().setCardWithOnlineId(cardKeyId, cardId);
			JSONObject audios = object.getJSONObject("audio");
			String front = audios.getString("front");
			String back = audios.getString("back");
			String hint = audios.getString("hint");
			DatabaseHandler.getInstance().setCardWithAudioUrls(cardKeyId, front, back, hint);
		} else {
			AppLog.dJob("Job Fails add: " + cardKeyId);
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
		}
	}

	/**
	 * Only a "status" of 1 counts as success; any other value sets status 2 and leaves the audio
	 * URLs unchanged.
	 */
	private void handleEditRequestResult(String jsonString) throws JSONException {
		JSONObject object = new JSONObject(jsonString);
		if (object.getInt("status") == 1) {
			AppLog.dJob("Job Success edit: "+cardKeyId);
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 0);
			JSONObject audios = object.getJSONObject("audio");
			String front = audios.getString("front");
			String back = audios.getString("back");
			String hint = audios.getString("hint");
			DatabaseHandler.getInstance().setCardWithAudioUrls(cardKeyId, front, back, hint);
		} else {
			AppLog.dJob("Job Fails edit: " + cardKeyId);
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
		}
	}

	/**
	 * Matches uploaded images to sides in upload order; with only back and hint bitmaps, images[0]
	 * goes to back and images[1] to hint.
	 */
	private void setImageIds(UploadPhotoResponse response) {
		int index = 0;
		if (frontBitmap != null) {
			frontImageId = response.images[index].id;
			index++;
		}
		if (backBitmap != null) {
			backImageId = response.images[index].id;
			index++;
		}
		if (hintBitmap != null) {
			hintImageId = response.images[index].id;
		}
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		try {
		// The card is read again on every run, so a retry sends the current text and images.
		CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

		// A missing card or status 6 ends the run normally, with no database change and no retry.
		if (cardData != null && (cardData.getCardStatus() != 6)) {
			frontImageUri = cardData.getImageFrontUrl();
			backImageUri = cardData.getImageBackUrl();
			hintImageUri = cardData.getImageHintUrl();

			frontStr = cardData.getFrontStr();
			backStr = cardData.getBackStr();
			hintStr = cardData.getHintStr();

			// Shared preferences map the card's local set id to the online set id used in the URL.
			setId = SharedPrefs.getInstance().getSetOnlineId(cardData.getSetId());
			cardOnlineId = cardData.getCardOnlineId();
			// onCancel also reads this flag to pick the failure status.
			isAddRequest = (cardOnlineId == null || cardOnlineId.isEmpty());

			// The card is marked 4 before any network work starts.
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 4);

			// BitmapFactory.decodeFile returns null when the file can't be decoded, so that side
			// is then treated as having no image.
			if (frontImageUri != null && !frontImageUri.isEmpty() && (frontImageUri.charAt(0) == '/')) {
				frontBitmap = BitmapFactory.decodeFile(frontImageUri);
			}
			if (backImageUri != null && !backImageUri.isEmpty() && (backImageUri.charAt(0) == '/')) {
				backBitmap  = BitmapFactory.decodeFile(backImageUri );
			}
			if (hintImageUri != null && !hintImageUri.isEmpty() && (hintImageUri.charAt(0) == '/')) {
				hintBitmap  = BitmapFactory.decodeFile(hintImageUri );
			}


			if (frontBitmap == null && backBitmap == null && hintBitmap == null) {
				String responseString = getAddOrEditCardResponse(cardOnlineId);

				if (responseString == null) {
					// connection failed: throw so the job is run again
					AppLog.dJob("Job Connection Fails Retry: " + cardKeyId);
					// shouldReRunOnThrowable always returns true, so this reruns the job until the
					// retry limit of 3 is reached, after which the queue calls onCancel.
					throw new Throwable();
				}

				// A response that is not the expected JSON is a final failure with no retry:
				// status 1 for an add, 2 for an edit.
				if (isAddRequest) {
					try {
						handleAddRequestResult(responseString);
					} catch (JSONException e) {
						AppLog.dJob("Job Fails add: " + cardKeyId);
						DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
					}
				} else {
					try {
						handleEditRequestResult(responseString);
					} catch (JSONException e) {
						AppLog.dJob("Job Fails edit: " + cardKeyId);
						DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
					}
				}

			} else { // if any of the images are set
				// Images go first because the card request has to carry the image ids the server
				// returns.
				String responseString = getUploadPhotoResponse("https://api.cardservice.example/v2/images");

				UploadPhotoResponse uploadResponse = new UploadPhotoResponse(responseString);
				// A retry starts the whole run over and uploads every image again.
				if (uploadResponse.images == null) {
					// upload failed: throw so the job is run again
					throw new Throwable();
				}

				setImageIds(uploadResponse);

				// The id fields are now set for each side that had a bitmap.
				responseString = getAddOrEditCardResponse(cardOnlineId);

				if (responseString == null) {
					// connection failed: throw so the job is run again
					AppLog.dJob("Job Connection Fails Retry: " + cardKeyId);
					throw new Throwable();
				}

				if (isAddRequest) {
					try {
						handleAddRequestResult(responseString);
					} catch (JSONException e) {
						AppLog.dJob("Job Fails add: " + cardKeyId);
						DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
					}
				} else {
					try {
						handleEditRequestResult(responseString);
					} catch (JSONException e) {
						AppLog.dJob("Job Fails edit: " + cardKeyId);
						DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
					}
				}
			}
		} else {
			AppLog.dJob("Job Skipped add/edit: " + cardKeyId);
		}
		} finally {
		// Runs on every exit, including the throws, so each retry decodes fresh bitmaps.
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
		// Uses the same failure statuses as the result handlers: 1 after an add, 2 after an edit.
		if (isAddRequest) {
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
		} else {
			DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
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
