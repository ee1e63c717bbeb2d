/*
 * Robolectric tests that run the app's tasks and jobs against a stub server started on a free port
 * before each test. startServer clears the shared prefs and points the cram.api.url property at
 * the server; stopServer undoes both. Helpers build state the way the app does: signUp stores
 * login tokens, newSet creates an offline set and sends it with AddSetJob, and onlineSet reads a
 * set back through the server by its online id. Jobs are run by calling onRun directly on the test
 * thread. AsyncTasks go through run, which waits for the background part and then drains the main
 * looper so the result reaches Screen.
 */
package io.studymode.cram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.job.AddEditJob;
import io.studymode.cram.job.AddSetJob;
import io.studymode.cram.job.DeleteJob;
import io.studymode.cram.job.DeleteSetJob;
import io.studymode.cram.job.GetMemberTypeJob;
import io.studymode.cram.job.ReorderJob;
import io.studymode.cram.job.UpdateSetJob;
import io.studymode.cram.model.RetrieveSetsResponse;
import io.studymode.cram.model.Set;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpLoginTask;
import io.studymode.cram.task.HttpSearchNoTokenTask;
import io.studymode.cram.task.HttpSearchTask;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.UrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The app's tasks and jobs against the stub API server, reached through cram.api.url. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private StubServer server;
    /**
     * Shared singletons, so what one helper stores (tokens, set id mappings, cards) is what the
     * next job reads.
     */
    private final SharedPrefs prefs = SharedPrefs.getInstance();
    private final DatabaseHandler db = DatabaseHandler.getInstance();

    /**
     * An activity that records the last task result, so assertions can read it after run returns.
     */
    public static class Screen extends Activity implements HttpLoginTask.OnListener, HttpSearchTask.OnListener {
        String response;
        /**
         * Set only by the add-page callback.
         */
        int page;

        public void onFinishHttpLoginTask(String response) {
            this.response = response;
        }

        public void onFinishSearchTask(String json, String query) {
            response = json;
        }

        public void onFinishSearchAddPageTask(String json, int page) {
            response = json;
            this.page = page;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port.
        server = StubServer.start(0);
        // Clears tokens and ids left by an earlier test, so each test starts signed out.
        prefs.clear();
        System.setProperty("cram.api.url", server.url());
    }

    @After
    public void stopServer() {
        // Cleared so later code does not keep pointing at a stopped server.
        System.clearProperty("cram.api.url");
        server.stop();
    }

    private static void run(AsyncTask<String, ?, ?> task, String url) throws Exception {
        // get() blocks until the background work is done. The main looper is then idled so the
        // task's result reaches the Screen listener.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up as JoinActivity does and keeps the tokens as the app does. */
    private void signUp(String name) {
        String resp = HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, UrlBuilder.SIGN_UP_URL,
                "username", name, "password", "secret1", "email", name + "@mail.test", "client_id", "YOUR_CLIENT_ID");
        // Parses the sign-up reply as a login reply, so the jobs below run as this user.
        prefs.setAuthLoginResponse(Parser.getInstance().getAuthLoginResponse(resp));
    }

    /** A set made on the device with three filled cards, sent by AddSetJob as the queue would. */
    private String newSet(String title) throws Throwable {
        SetData set = new SetData();
        set.setTitle(title);
        set.setAccess("public");
        // The set exists only on the device at first, under a local id.
        String setId = db.createNewOffLineSet(set);
        // The assertions later expect three cards to come back for a new set.
        List<CardData> cards = db.getAllCardDataFromNewSet(setId, 10);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setFrontStr("front " + i);
            cards.get(i).setBackStr("back " + i);
            // Each card is marked with status 3 before sending; after AddSetJob the tests expect
            // status 0.
            cards.get(i).setCardStatus(3);
            db.updateCardData(cards.get(i));
        }
        // onRun is called directly, so the send happens on this thread before newSet returns.
        new AddSetJob(setId).onRun();
        return setId;
    }

    private Set onlineSet(String setId) {
        // The local id is mapped to the id the server gave, which is the one its URLs take.
        return Parser.getInstance().getSet(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET,
                UrlBuilder.getViewSetByIdUrl(prefs.getSetOnlineId(setId))));
    }

    private static String[] fronts(Set set) {
        // Card fronts in server order, for comparing whole sets at once.
        return Arrays.stream(set.cards).map(c -> c.front).toArray(String[]::new);
    }

    @Test
    public void signedOutSearchFindsPublicSetsPageByPage() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Page 1 of the search, run without a stored token since prefs were cleared.
        run(new HttpSearchNoTokenTask(screen, 0, "solar planets"), UrlBuilder.getSearchForSetByTermUrl("solar planets", 1));
        RetrieveSetsResponse found = Parser.getInstance().getRetrieveSetsResponse(screen.response);
        assertEquals(1, found.total_matches);
        assertEquals("3534460", found.results[0].set_id);
        assertEquals("The planets", found.results[0].title);

        // The two-argument task reports through onFinishSearchAddPageTask, which sets screen.page.
        run(new HttpSearchNoTokenTask(screen, 0), UrlBuilder.getSearchForSetByTermUrl("solar planets", 2));
        assertEquals(2, screen.page);
        // Past the last page the parsed reply has no results array.
        assertNull(Parser.getInstance().getRetrieveSetsResponse(screen.response).results);
    }

    @Test
    public void loginErrorReachesTheCaller() throws Exception {
        signUp("ann");
        // Clearing after sign-up leaves the account on the server but the app signed out.
        prefs.clear();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // A wrong password comes back as an error body that the task still hands to the caller.
        run(new HttpLoginTask(screen, "ann", "wrong1"), UrlBuilder.LOGIN_URL);
        assertEquals("Incorrect username or password", Parser.getInstance().getErrorLoginResponse(screen.response).error);

        run(new HttpLoginTask(screen, "ann", "secret1"), UrlBuilder.LOGIN_URL);
        assertEquals("ann", Parser.getInstance().getAuthLoginResponse(screen.response).user_name);
    }

    @Test
    public void addSetJobCreatesTheSetAndKeepsItsOnlineIds() throws Throwable {
        signUp("ann");
        // Sends the set, so it has an online id before the card is added.
        String setId = newSet("Cell biology");
        String onlineId = prefs.getSetOnlineId(setId);
        // The server's id differs from the local one, and both directions of the mapping are kept.
        assertNotEquals(setId, onlineId);
        assertEquals(setId, prefs.getSetLocalId(onlineId));

        Set online = onlineSet(setId);
        assertEquals("Cell biology", online.title);
        assertArrayEquals(new String[]{"front 0", "front 1", "front 2"}, fronts(online));
        List<CardData> cards = db.getAllCardDataBySetId(setId);
        for (int i = 0; i < 3; i++) {
            // After the job each card is back to status 0, with its online id and audio URL copied
            // from the server.
            assertEquals(0, cards.get(i).getCardStatus());
            assertEquals(online.cards[i].card_id, cards.get(i).getCardOnlineId());
            assertEquals(online.cards[i].audio_back, cards.get(i).getAudioBackUrl());
        }
    }

    @Test
    public void addEditJobAddsACardWithItsImageThenEditsIt() throws Throwable {
        signUp("ann");
        String setId = newSet("Cells");
        File image = File.createTempFile("front", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x4 JPEG written to a temp file, so the upload can be checked by its decoded
            // width.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The card key comes from the set id and the card's own id.
        String key = DbHelper.getCardKeyId(setId, "c9");
        // A fourth card with status 3 and a local front image path, added after the three from
        // newSet.
        db.addCardData(new CardData(key, "c9", "nucleus", "core", "", image.getPath(), null, null, "", 3, setId,
                null, 9, null, null, null, null, null, null, null, 0, 0, 0));
        new AddEditJob(key, setId).onRun();

        CardData card = db.getCardData(key);
        assertEquals(0, card.getCardStatus());
        Set online = onlineSet(setId);
        // The new card is fourth online (index 3) and its server id was stored locally.
        assertEquals(card.getCardOnlineId(), online.cards[3].card_id);
        assertEquals("nucleus", online.cards[3].front);
        // The image URL the server returns serves the uploaded file.
        try (InputStream in = new URL(online.cards[3].image_front).openStream()) {
            assertEquals(4, BitmapFactory.decodeStream(in).getWidth());
        }

        card.setFrontStr("nucleus (edited)");
        // Clearing the image locally and running the job again removes it online too.
        card.setImageFrontUrl(null);
        db.updateCardData(card);
        new AddEditJob(key, setId).onRun();
        online = onlineSet(setId);
        assertEquals("nucleus (edited)", online.cards[3].front);
        assertNull(online.cards[3].image_front);
    }

    @Test
    public void setEditJobsReachTheServer() throws Throwable {
        signUp("ann");
        String setId = newSet("Cells");
        SetData set = db.getSetData(setId);
        set.setTitle("Cell parts");
        db.updateSetData(set);
        // Sends the title change before the reorder, so both show in one read.
        new UpdateSetJob(setId).onRun();
        List<CardData> cards = db.getAllCardDataBySetId(setId);
        // Giving the first card order 5, above the others, moves it to the end: fronts 1, 2, 0.
        db.updateCardOrder(cards.get(0).getCardKeyId(), 5);
        new ReorderJob(setId).onRun();
        Set online = onlineSet(setId);
        assertEquals("Cell parts", online.title);
        assertArrayEquals(new String[]{"front 1", "front 2", "front 0"}, fronts(online));

        // Deleting the second card removes it locally and on the server.
        new DeleteJob(cards.get(1).getCardKeyId(), setId).onRun();
        assertNull(db.getCardData(cards.get(1).getCardKeyId()));
        assertArrayEquals(new String[]{"front 2", "front 0"}, fronts(onlineSet(setId)));

        String onlineId = prefs.getSetOnlineId(setId);
        // The online id is read before the delete, since it is needed afterward to look the set
        // up.
        new DeleteSetJob(setId).onRun();
        assertNull(db.getSetData(setId));
        // The server answers a removed set with a not_found body.
        assertTrue(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(onlineId))
                .contains("not_found"));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        // Sign-up issues a token with a tiny server-side lifetime. The value is then restored so
        // the refreshed token lasts.
        server.accessTtl = 1;
        signUp("ann");
        server.accessTtl = 3600_000;
        // the app still holds the token as valid, the server has expired it
        prefs.putLong(SharedPrefs.ACCESS_TOKEN_EXPIRED_TIME, System.currentTimeMillis() + 3600_000);
        String expired = prefs.getString(SharedPrefs.ACCESS_TOKEN, "");
        // The pause makes sure the server has expired the first token.
        Thread.sleep(5);
        // Only the job's own requests are compared.
        server.requests.clear();
        new GetMemberTypeJob().onRun();
        String profile = "GET /v2/users/" + prefs.getUserId();
        // The failed profile request and a request for /crm/pixel.gif come first, then exactly one
        // token refresh and one retry of the profile request.
        assertEquals(Arrays.asList(profile, "GET /crm/pixel.gif", "POST /oauth2/token", profile), server.requests);
        // The refreshed token replaced the old one in prefs.
        assertNotEquals(expired, prefs.getString(SharedPrefs.ACCESS_TOKEN, ""));
        assertEquals(1, prefs.getInt(SharedPrefs.USER_TYPE, 0));

        // a token the app knows to be expired is refreshed before the request
        prefs.putLong(SharedPrefs.ACCESS_TOKEN_EXPIRED_TIME, 1);
        // With the stored expiry time already past, the job refreshes first and makes no failing
        // request.
        server.requests.clear();
        new GetMemberTypeJob().onRun();
        assertEquals(Arrays.asList("POST /oauth2/token", profile), server.requests);
    }

    @Test
    public void memberTypeJobKeepsWhatTheServerSays() {
        signUp("ann");
        // A fresh account is read back as type 1.
        new GetMemberTypeJob().onRun();
        assertEquals(1, prefs.getInt(SharedPrefs.USER_TYPE, 0));
        // premium only by a test's hand: the server offers no way to it
        server.user("ann").type = 3;
        // The job copies both the type and the period end from the server into prefs.
        server.user("ann").periodEnds = 1893456000L;
        new GetMemberTypeJob().onRun();
        assertEquals(3, prefs.getInt(SharedPrefs.USER_TYPE, 0));
        assertEquals(1893456000L, prefs.getLong(SharedPrefs.CURRENT_PERIOD_ENDS, 0));
    }
}
