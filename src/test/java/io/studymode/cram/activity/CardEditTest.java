/*
 * Robolectric tests of CardEditActivity against the stub server. Each test signs a user in, puts a
 * set on the server with serverSet, opens it in HouseOfCardsActivity with openSet, then adds a
 * card or long-presses an existing one, edits it and presses Done. The local side is checked
 * through db() and fronts(), and the server side through onServer, sides and card, usually after
 * waiting until the set is marked synced. The helpers come from CreateSetTest and EditSetTest, and
 * AppRun.Up is installed as a shadow for every test.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static io.studymode.cram.activity.CreateSetTest.*;
import static io.studymode.cram.activity.EditSetTest.openSet;
import static io.studymode.cram.activity.EditSetTest.sent;
import static io.studymode.cram.activity.EditSetTest.serverSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.prefs.SharedPrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The card editor: add and edit a card with rich text and images, delete a card, the format bar's member check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Up.class)
public class CardEditTest {

    /** Long-presses the card with this front in the Cards tab. */
    static CardEditActivity longPress(HouseOfCardsActivity house, String front) {
        // The list has no child rows until it is laid out, so it is laid out at a fixed 480 by
        // 2000 before the rows are searched.
        ListView list = house.findViewById(R.id.fragment_cards_list);
        until(() -> { list.layout(0, 0, 480, 2000); return true; });
        // Every row whose shown texts include the front is long-pressed; the sets here have
        // distinct fronts, so one editor starts.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shown(list.getChildAt(i)).contains(front)) list.getChildAt(i).performLongClick();
        return next();
    }

    static CardEditActivity addCard(HouseOfCardsActivity house) {
        house.findViewById(R.id.fragment_card_add_btn).performClick();
        return next();
    }

    /** Picks an image for one side as the chooser's answer: a gallery file, or (null) a camera app's picture. */
    static void pick(Activity edit, int button, File gallery) throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the chooser the app builds
        // can carry a camera intent, which the null case reads as the first initial intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        edit.findViewById(button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent answer = null;
        if (gallery == null) {
            // the camera app is handed a content URI (it can't open a file URI of ours) for the file the app reads back
            Intent shoot = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", out.getScheme());
            // The app stores the file it expects the picture in under cram.output.file.uri; the
            // content URI given to the camera must resolve to a file of that same name.
            File shot = new File(Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", "")).getPath());
            try (Cursor c = edit.getContentResolver().query(out, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(shot.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            }
            // The picture is written straight to that file and the result carries no data, so the
            // app must read the file it named.
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        } else {
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", gallery);
            // A gallery answer carries the picked file's URI as its data.
            answer = new Intent().setData(Uri.fromFile(gallery));
        }
        // The result goes to the activity's onActivityResult for the chooser request it started.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
    }

    static void done(Activity edit) {
        edit.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
    }

    static JSONObject card(JSONObject set, String front) throws Exception {
        // Takes the card at the index of the first tag-stripped front equal to the text; an absent
        // front gives -1 and getJSONObject throws.
        return set.getJSONArray("cards").getJSONObject(sides(set, "front").indexOf(front));
    }

    @Test
    public void addCard() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            CardEditActivity edit = addCard(openSet(run, "Birds"));
            type(edit, R.id.front_et, "Jay");
            // a new card's field, never loaded, takes an alignment too
            edit.findViewById(R.id.front_et).requestFocus();
            edit.findViewById(R.id.align_center_iv).performClick();
            type(edit, R.id.back_et, "Blue");
            type(edit, R.id.hint_et, "loud");
            done(edit);
            assertTrue(edit.isFinishing());
            // The new card goes to the set's cards endpoint on the server.
            sent(run, "POST /v2/sets/" + id + "/cards");
            until(() -> db().isSetSynced(id));
            JSONObject set = onServer(id);
            assertEquals(List.of("Robin", "Crow", "Owl", "Jay"), sides(set, "front"));
            assertEquals("loud", sides(set, "hint").get(3));
            // Centring the front wraps its text in a paragraph with an inline text-align style,
            // and the server keeps that markup.
            assertEquals("<p style=\"text-align:center;\">Jay</p>", card(set, "Jay").getString("front"));
            // a card gone from the device while it is edited is added anew
            CardEditActivity gone = longPress(next(), "Owl");
            // The card being edited is deleted from the database by the id the editor stored, so
            // Done finds it gone and adds it again, keeping four cards.
            db().deleteCardData(SharedPrefs.getInstance().getString("cram.current.set.state.edit.card.id", ""));
            done(gone);
            assertTrue(gone.isFinishing());
            assertEquals(4, db().getNumOfCardsBySetId(id));
        }
    }

    /** Edit a card: new back text and a gallery image, uploaded before the card is sent (AddEditJob). */
    @Test
    public void editCardWithAGalleryImage() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            CardEditActivity edit = longPress(openSet(run, "Birds"), "Crow");
            assertEquals("Crow", ((android.widget.TextView) edit.findViewById(R.id.front_et)).getText().toString());
            type(edit, R.id.back_et, "A black bird");
            pick(edit, R.id.back_image_btn, File.createTempFile("gallery", ".jpg"));
            assertEquals(View.VISIBLE, edit.findViewById(R.id.back_iv).getVisibility());
            done(edit);
            // The image upload is awaited before the sync, so the card sent afterwards can carry
            // its URL.
            sent(run, "POST /v2/images");
            until(() -> db().isSetSynced(id));
            JSONObject crow = card(onServer(id), "Crow");
            assertEquals("A black bird", crow.getString("back").replaceAll("<[^>]*>", ""));
            // A back image sets image_url, and image_front stays absent.
            assertTrue(crow.getString("image_url").endsWith(".jpg"));
            assertFalse(crow.has("image_front"));
        }
    }

    /** The camera's answer carries no data: the picture is read from the file the app named, resized in place and sent. */
    @Test
    public void cameraPictureMakesTheFront() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            CardEditActivity edit = addCard(openSet(run, "Birds"));
            pick(edit, R.id.front_image_btn, null);
            type(edit, R.id.back_et, "Heron");
            done(edit);
            until(() -> db().isSetSynced(id) && fronts(id).size() == 4);
            // The added card is last, at index 3 after the set's three cards.
            JSONObject heron = onServer(id).getJSONArray("cards").getJSONObject(3);
            assertTrue(heron.getString("image_front").endsWith(".jpg"));
            // A front with only an image is stored with empty front text.
            assertEquals("", heron.getString("front"));
        }
    }

    /** Delete is offered above three cards: the card leaves the server (DeleteJob); at three it is hidden. */
    @Test
    public void deleteCard() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl", "Wren");
            HouseOfCardsActivity house = openSet(run, "Birds");
            CardEditActivity edit = longPress(house, "Owl");
            edit.findViewById(R.id.action_bar_card_edit_delete_btn).performClick();
            // Delete asks for confirmation; the positive button deletes the card and finishes the
            // editor.
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(edit.isFinishing());
            // The wait also needs the local card rows to match the set's card count, so the local
            // deletion has settled as well.
            until(() -> fronts(id).size() == 3 && db().getAllCardDataBySetId(id).size() == db().getNumOfCardsBySetId(id));
            assertEquals(List.of("Robin", "Crow", "Wren"), sides(onServer(id), "front"));
            // With three cards left, the editor hides delete.
            assertEquals(View.GONE, longPress(next(), "Crow").findViewById(R.id.action_bar_card_edit_delete_btn).getVisibility());
        }
    }

    /** Done refuses a card whose front or back has neither text nor an image (a lone space is no text). */
    @Test
    public void emptyCardIsRefused() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            CardEditActivity edit = addCard(openSet(run, "Birds"));
            String refused = edit.getString(R.string.simple_alert_fill_front_back_str);
            type(edit, R.id.front_et, "Jay");
            done(edit);
            // A front alone is refused with the fill-front-and-back alert.
            assertEquals(refused, message());
            press(AlertDialog.BUTTON_POSITIVE);
            // A back holding only a space counts as empty and is refused the same way.
            type(edit, R.id.back_et, " ");
            done(edit);
            assertEquals(refused, message());
            assertFalse(edit.isFinishing());
            // Neither refusal saved a card: the set still holds three locally.
            assertEquals(3, fronts(id).size());
        }
    }

    /** The format bar's italic, underline, colour, list and alignment buttons are for member type 3 only. */
    @Test
    public void formatBarFollowsTheMemberType() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            serverSet("Birds", "Robin", "Crow", "Owl");
            HouseOfCardsActivity house = openSet(run, "Birds");
            // The signed-in user is not type 3 yet, so italic is hidden.
            assertEquals(View.GONE, addCard(house).findViewById(R.id.italic_btn).getVisibility());
            run.server.user("ann").type = 3;
            // Refreshing from a new main screen reloads the account with the type raised on the
            // server; the wait is for the stored type to reach 3.
            shadowOf(main()).clickMenuItem(R.id.refresh);
            until(() -> SharedPrefs.getInstance().getInt("cram.user.type", 0) == 3);
            // An editor opened after the type changed shows every format button.
            CardEditActivity edit = addCard(house);
            for (int button : new int[]{R.id.italic_btn, R.id.underline_btn, R.id.font_color_btn, R.id.list_btn, R.id.alignment_btn})
                assertEquals(View.VISIBLE, edit.findViewById(button).getVisibility());
        }
    }
}
