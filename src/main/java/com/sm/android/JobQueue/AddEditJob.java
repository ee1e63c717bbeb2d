/*
 * Persistent, network-requiring job that pushes one local card to the server and writes the
 * outcome back as the card's status. onRun first uploads any images stored as local files in one
 * multipart request and keeps the returned ids. It then sends the card text with a POST for a new
 * card or a PUT for an existing one. The request helpers read fields that onRun sets, so they work
 * only after those fields are filled. Connection failures throw so the queue reruns the job up to
 * the retry limit, and onCancel records a failure status.
 */
package com.sm.android.JobQueue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.GsonWrapper.UploadPhotoResponse;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditJob extends Job {

    private String cardKeyId;
    private String setId;
    /**
     * Set only in onRun. If the job is cancelled before that, it stays false and onCancel marks
     * the card with status 2.
     */
    private boolean isAddRequest;

    public static final int PRIORITY = 1;

    /**
     * Decoded only for image paths starting with '/'. They are recycled and nulled at the end of a
     * run that finishes without throwing.
     */
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private Bitmap hintBitmap;
    /**
     * Filled by setImageIds from the upload reply. A null id means no new image was uploaded for
     * that side.
     */
    private String frontImageId;
    private String backImageId;
    private String hintImageId;
    private String frontImageUri;
    private String backImageUri;
    private String hintImageUri;
    private String frontStr;
    private String backStr;
    private String hintStr;
    private String cardOnlineId;


    /**
     * Only cardKeyId is stored. setId serves here just as the queue group key, and the field is
     * set in onRun from the card's own set.
     */
    public AddEditJob(String cardKeyId, String setId) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.cardKeyId = cardKeyId ;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        CardData card = DatabaseHandler.getInstance().getCardData(cardKeyId);
        // A missing card or a card with status 6 is skipped and only logged.
        if (card != null && card.getCardStatus() != 6) {

            // Runs before any helper reads the access token from SharedPrefs.
            HttpTask.getNewAccessTokenIfNeeded();

            frontImageUri = card.getImageFrontUrl();
            backImageUri = card.getImageBackUrl();
            hintImageUri = card.getImageHintUrl();
            frontStr = card.getFrontStr();
            backStr = card.getBackStr();
            hintStr = card.getHintStr();
            // The field now holds the online id mapped from the card's local set id, and the card
            // URL is built from it.
            setId = SharedPrefs.getInstance().getSetOnlineId(card.getSetId());
            cardOnlineId = card.getCardOnlineId();

            // A null or empty online id means add (POST); any other value means edit (PUT). For
            // example, "" gives an add.
            isAddRequest = (cardOnlineId == null) || (cardOnlineId.isEmpty()) ;

            // Status 4 holds during the run and is replaced by 0, 1 or 2 on a parsed outcome. A
            // connection failure leaves it at 4 until a rerun or onCancel.
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 4);

            // Values that do not start with '/' are not decoded or uploaded. decodeFile returns
            // null for an unreadable file, which counts as no image.
            if( !(frontImageUri == null || frontImageUri.isEmpty()) && frontImageUri.charAt(0) == '/'){
                frontBitmap = BitmapFactory.decodeFile(frontImageUri);
            }

            if( !(backImageUri == null || backImageUri.isEmpty()) && backImageUri.charAt(0) == '/'){
                backBitmap = BitmapFactory.decodeFile(backImageUri);
            }

            if( !(hintImageUri == null || hintImageUri.isEmpty()) && hintImageUri.charAt(0) == '/'){
                hintBitmap = BitmapFactory.decodeFile(hintImageUri);
            }

            // With no local image, the card request is sent directly without an upload.
            if (frontBitmap == null && backBitmap == null && hintBitmap == null) {

                String addOrEditCardResponse ;
                try {
                    addOrEditCardResponse = getAddOrEditCardResponse(cardOnlineId);

                    if (isAddRequest) {
                        try { handleAddRequestResult(addOrEditCardResponse); }
                        catch (JSONException e){
                            AppLog.dJob("Job Fails add: " + cardKeyId);
                            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1); }
                    } else {
                        try { handleEditRequestResult(addOrEditCardResponse); }
                        catch (JSONException e){
                            AppLog.dJob("Job Fails edit: " + cardKeyId);
                            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2); }
                    }
                }
                catch (IOException e){
                    AppLog.dJob("Job Connection Fails Retry: " + cardKeyId);
                    // A bare Throwable makes the queue rerun the job, since shouldReRunOnThrowable
                    // always returns true.
                    throw new Throwable();
                }
            }
            else {

                String uploadPhotoResponse ;
                try {

                    // One request carries every decoded image, in front, back, hint order.
                    uploadPhotoResponse = getUploadPhotoResponse("https://api.flashcards.example/v2/images");
                }
                catch (IOException e){
                    AppLog.dJob("Job Connection Fails Retry: " + cardKeyId);
                    throw new Throwable();
                }

                UploadPhotoResponse uploadPhotoResponseObj = new UploadPhotoResponse(uploadPhotoResponse);

                // A reply without an images array is also thrown, so the queue retries it the same
                // way as a connection failure.
                if (uploadPhotoResponseObj.images == null) {
                    throw new Throwable();
                }
                else {

                    // Must run before the card request, because the add and edit helpers read the
                    // image id fields.
                    setImageIds(uploadPhotoResponseObj);

                    String addOrEditCardResponse ;
                    try {
                        addOrEditCardResponse = getAddOrEditCardResponse(cardOnlineId);

                        if (isAddRequest) {
                            try { handleAddRequestResult(addOrEditCardResponse); }
                            catch (JSONException e){
                                AppLog.dJob("Job Fails add: " + cardKeyId);
                                DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1); }
                        } else {
                            try { handleEditRequestResult(addOrEditCardResponse); }
                            catch (JSONException e){
                                AppLog.dJob("Job Fails edit: " + cardKeyId);
                                DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2); }
                        }
                    }
                    catch (IOException e){
                        AppLog.dJob("Job Connection Fails Retry: " + cardKeyId);
                        throw new Throwable();
                    }
                }

            }
        }
        else {
            AppLog.dJob("Job Skipped add/edit: " + cardKeyId);
        }

        // Frees the pixel memory. Nulling the fields keeps a later run from touching recycled
        // bitmaps.
        if (frontBitmap != null) { frontBitmap.recycle(); frontBitmap = null ; }
        if (backBitmap != null) { backBitmap.recycle(); backBitmap = null ; }
        if (hintBitmap  != null) { hintBitmap.recycle(); hintBitmap = null ; }
    }

    /**
     * Success needs a non-empty card_id. Status goes to 0 and the online id is saved, so a later
     * job for this card takes the edit path. A missing audio key then throws after status is
     * already 0, and the caller sets status 1.
     */
    private void handleAddRequestResult(String addOrEditCardResponse) throws JSONException {

        JSONObject addCardResponseObj = new JSONObject(addOrEditCardResponse) ;
        String cardOnlineId = addCardResponseObj.getString("card_id") ;

        if (cardOnlineId != null && !cardOnlineId.isEmpty()) {

            AppLog.dJob("Job Success add: " + cardKeyId);
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 0);
            DatabaseHandler.getInstance().setCardWithOnlineId(cardKeyId, cardOnlineId);

            JSONObject audioObj = addCardResponseObj.getJSONObject("audio");
            String audioUrlFront = audioObj.getString("front");
            String audioUrlBack = audioObj.getString("back");
            String audioUrlHint = audioObj.getString("hint");

            DatabaseHandler.getInstance().setCardWithAudioUrls(cardKeyId, audioUrlFront, audioUrlBack, audioUrlHint);
        }
        else {
            AppLog.dJob("Job Fails add: " + cardKeyId);
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
        }
    }

    /**
     * Only a status field equal to 1 counts as success. Any other value marks the card with status
     * 2, as a failed edit.
     */
    private void handleEditRequestResult(String addOrEditCardResponse) throws JSONException {

        JSONObject editCardResponseObj = new JSONObject(addOrEditCardResponse) ;
        int status = editCardResponseObj.getInt("status") ;

        if (status == 1) {
            AppLog.dJob("Job Success edit: "+cardKeyId);
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 0);

            JSONObject audioObj = editCardResponseObj.getJSONObject("audio");
            String audioUrlFront = audioObj.getString("front");
            String audioUrlBack = audioObj.getString("back");
            String audioUrlHint = audioObj.getString("hint");

            DatabaseHandler.getInstance().setCardWithAudioUrls(cardKeyId, audioUrlFront, audioUrlBack, audioUrlHint);
        }
        else {
            AppLog.dJob("Job Fails edit: " + cardKeyId);
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
        }
    }

    @Override
    protected void onCancel() {

        // Records a failure status that depends on the request kind: 1 for a failed add, 2 for a
        // failed edit.
        if (isAddRequest) {
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 1);
        } else {
            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 2);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every throwable reruns the job, including an upload reply without images and an index
        // error in setImageIds.
        return true ;
    }

    @Override
    protected int getRetryLimit() {

        return 3 ;
    }

    /**
     * Assumes the reply lists one image per uploaded part in upload order, so the index walks only
     * over bitmaps that exist. For example, with no front but a back and a hint, back takes
     * images[0] and hint takes images[1]. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void setImageIds(UploadPhotoResponse uploadPhotoResponseObj) {
        int currentCheck = 0 ;
        if (frontBitmap != null) {
            frontImageId = uploadPhotoResponseObj.images[currentCheck++].id;
        }
        if (backBitmap != null) {
            backImageId = uploadPhotoResponseObj.images[currentCheck++].id;
        }
        if (hintBitmap != null) {
            hintImageId = uploadPhotoResponseObj.images[currentCheck].id;
        }
    }

    private String getAddOrEditCardResponse(String cardOnlineId) throws IOException {

        // For an add, cardOnlineId is null or empty here.
        String url = UrlBuilder.getAddOrEditCardToSetUrl(setId, cardOnlineId);
        AppLog.d("Add or Edit Request url : "+url);

        return (isAddRequest) ? getAddCardResponse(url) : getEditCardResponse(url);
    }

    private String getAddCardResponse(String url) throws IOException {

        // An empty token is used if none is stored.
        String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
        HttpClient httpClient = new DefaultHttpClient(HttpTask.getHttpParams());
        HttpPost httpPost = new HttpPost(url);

        // Capacity 6 fits the three texts plus up to three image ids. The back image is sent under
        // the key image_id.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(6);
        nameValuePair.add(new BasicNameValuePair("front", frontStr));
        nameValuePair.add(new BasicNameValuePair("back", backStr));
        nameValuePair.add(new BasicNameValuePair("hint", hintStr));

        // An add sends only the ids returned by this run's upload.
        if (frontImageId != null) {
            nameValuePair.add(new BasicNameValuePair("front_image_id", frontImageId));
        }
        if (backImageId != null) {
            nameValuePair.add(new BasicNameValuePair("image_id", backImageId));
        }
        if (hintImageId != null) {
            nameValuePair.add(new BasicNameValuePair("hint_image_id", hintImageId));
        }

        httpPost.setHeader("Authorization","Bearer "+ accessToken);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
        HttpResponse postResponse = httpClient.execute(httpPost);

        return HttpTask.handleServerResponse(postResponse, url);
    }

    private String getEditCardResponse(String url) throws IOException {

        String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
        HttpClient httpClient = new DefaultHttpClient(HttpTask.getHttpParams());
        HttpPut httpPut = new HttpPut(url);

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(6);
        nameValuePair.add(new BasicNameValuePair("front", frontStr));
        nameValuePair.add(new BasicNameValuePair("back", backStr));
        nameValuePair.add(new BasicNameValuePair("hint", hintStr));

        // a "null" image id is sent when the card no longer has that image
        if (frontImageId != null) {
            nameValuePair.add(new BasicNameValuePair("front_image_id", frontImageId));
        }
        else if(frontImageUri == null){
            nameValuePair.add(new BasicNameValuePair("front_image_id", "null"));
        }

        if (backImageId != null) {
            nameValuePair.add(new BasicNameValuePair("image_id", backImageId));
        }
        else if(backImageUri == null){
            nameValuePair.add(new BasicNameValuePair("image_id", "null"));
        }

        if (hintImageId != null) {
            nameValuePair.add(new BasicNameValuePair("hint_image_id", hintImageId));
        }
        else if(hintImageUri == null){
            nameValuePair.add(new BasicNameValuePair("hint_image_id", "null"));
        }

        httpPut.setHeader("Authorization", "Bearer "+ accessToken);
        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
        HttpResponse postResponse = httpClient.execute(httpPut);

        return HttpTask.handleServerResponse(postResponse, url);
    }

    private String getUploadPhotoResponse(String url) throws IOException {

        HttpClient httpClient = new DefaultHttpClient(HttpTask.getHttpParams());
        HttpPost httpPost = new HttpPost(url);
        // All parts share the name image_data[] and are added in front, back, hint order, which
        // setImageIds relies on.
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        if(frontBitmap != null) {
            ByteArrayOutputStream bos0 = new ByteArrayOutputStream();
            // JPEG at quality 100, built fully in memory before sending.
            frontBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos0);

            ByteArrayBody frontBab = new ByteArrayBody(bos0.toByteArray(), "front.jpg");
            reqEntity.addPart("image_data[]", frontBab);
        }

        if(backBitmap != null) {
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            backBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos1);

            ByteArrayBody backBab = new ByteArrayBody(bos1.toByteArray(), "back.jpg");
            reqEntity.addPart("image_data[]", backBab);

        }

        if(hintBitmap != null) {
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            hintBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos2);

            ByteArrayBody hintBab = new ByteArrayBody(bos2.toByteArray(), "hint.jpg");
            reqEntity.addPart("image_data[]", hintBab);
        }

        httpPost.setEntity(reqEntity);
        String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
        httpPost.setHeader("Authorization", "Bearer "+ accessToken);
        HttpResponse response = httpClient.execute(httpPost);

        return HttpTask.handleServerResponse(response, url);
    }
}
