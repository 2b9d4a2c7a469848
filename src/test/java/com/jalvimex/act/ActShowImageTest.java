/*
 * Robolectric tests of the photo, video and description viewers of the open survey. Before each
 * test the stub server is reset and given media on the open survey, and a login and sync downloads
 * those files. The tests then open the viewers from the cover and from an item's detail pane.
 * Deleting a photo has to remove its files and clear the item's photo both in the CURRENT-SURVEY
 * preference and in the local database.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.util.file.UtilStoredFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.server.StubServer;

/** The photo, video and description viewers, opened from the screens of the open survey. */
@RunWith(RobolectricTestRunner.class)
public class ActShowImageTest {

    /**
     * Set by homeWithMedia, which each test calls first, and null before that.
     */
    private ActHome home;
    private File photo;

    /** Logs in on a server where the open survey has media, and waits for the sync to fetch them. */
    private ActHome homeWithMedia() throws Exception {
        // The media are added before login, so the following sync downloads them.
        AppFlow.mediaOnOpenSurvey();
        home = AppFlow.loginAndSync();
        photo = new File(home.getFilesDir(), "1/1/images_archive/" + AppFlow.PHOTO + ".jpg");
        File video = new File(home.getFilesDir(), "1/1/videos_archive/" + AppFlow.VIDEO + ".mp4");
        // Waits until both downloaded files have content before any viewer is opened.
        AppFlow.until(() -> photo.length() > 0 && video.length() > 0);
        return home;
    }

    /** The first item of the open survey, answered: its detail pane. */
    private static View itemDetail(ActChecklistStep2 items) {
        ExpandableListView list = (ExpandableListView) items.findViewById(R.id.list_view_videos);
        // Flat position 1 is the first child, since position 0 is its group header. Waiting until
        // the Detail fragment has a view lets the pane be searched.
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), 1, 0);
        AppFlow.until(() -> {
            Fragment detail = items.getSupportFragmentManager().findFragmentByTag("Detail");
            return detail != null && detail.getView() != null;
        });
        return items.getSupportFragmentManager().findFragmentByTag("Detail").getView();
    }

    private static Item openItem(String json) {
        // Rebuilds the survey from JSON and returns the open item, passing null for the other two
        // lookup arguments.
        return new Gson().fromJson(json, CheckList.class).getItem(null, null, AppFlow.OPEN_ITEM);
    }

    @Test
    public void photosShowFromTheDeviceOrTheServerAndADeletedOneLeavesTheSurvey() throws Exception {
        homeWithMedia();
        ListView archive = (ListView) home.findViewById(R.id.listview);
        AppFlow.tapRow(archive, "Verifica merce");
        ActStartSurvey cover = AppFlow.next(home, ActStartSurvey.class);
        ((ViewGroup) cover.findViewById(R.id.fbl_item_cover_foto)).getChildAt(0).performClick();
        ActShowImage fromServer = AppFlow.next(cover, ActShowImage.class);
        ImageView shown = (ImageView) fromServer.findViewById(R.id.iv_foto);
        AppFlow.until(() -> shown.getDrawable() != null);
        // once on this device, a long press deletes the cover photo's files
        UtilStoredFiles.savePhoto(cover, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), AppFlow.COVER_PHOTO);
        ((ViewGroup) cover.findViewById(R.id.fbl_item_cover_foto)).getChildAt(0).performLongClick();
        AppFlow.alert(cover.getString(R.string.dialog_label_delete1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the deletion finish before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the images and the images_archive copies have to be gone.
        for (String dir : new String[]{"images", "images_archive"})
            assertFalse(new File(home.getFilesDir(), "1/1/" + dir + "/" + AppFlow.COVER_PHOTO + ".jpg").exists());

        ActChecklistStep2 items = AppFlow.openSurveyItems(home);
        View detail = itemDetail(items);
        ((ViewGroup) detail.findViewById(R.id.ll_foto)).getChildAt(0).performClick();
        ActShowImage stored = AppFlow.next(items, ActShowImage.class);
        assertNotNull(((ImageView) stored.findViewById(R.id.iv_foto)).getDrawable());
        stored.findViewById(R.id.b_elimina).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The viewer closes once the deletion is done, and only then is the file checked.
        AppFlow.until(stored::isFinishing);
        assertFalse(photo.exists());
        // The item's photo becomes empty both in the current survey preference and in the
        // database.
        assertEquals("", openItem(PreferenceManager.getDefaultSharedPreferences(items).getString("CURRENT-SURVEY", "")).getS_FOTO());
        CheckList saved = items.dbMan.SURVEYLISTS_getByGuid(AppFlow.OPEN_SURVEY);
        // Sub-items are loaded on demand, so they must be loaded before getItem can find the item.
        saved.loadSubItemsOnDemand(items.dbMan);
        assertEquals("", saved.getItem(null, null, AppFlow.OPEN_ITEM).getS_FOTO());
    }

    @Test
    public void videoOfAnItemAndDescriptionOfAnotherOpenInTheirViewers() throws Exception {
        homeWithMedia();
        ActChecklistStep2 items = AppFlow.openSurveyItems(home);
        ExpandableListView list = (ExpandableListView) items.findViewById(R.id.list_view_videos);
        // The info icon on the group's second child opens that item's description.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.iv_info).performClick();
        ActShowDescriptionItem description = AppFlow.next(items, ActShowDescriptionItem.class);
        assertEquals("Colli danneggiati", ((TextView) description.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Massimo 2", ((TextView) description.findViewById(R.id.tv_description)).getText().toString());
        // The button closes the description viewer.
        description.findViewById(R.id.button1).performClick();
        assertTrue(description.isFinishing());

        View detail = itemDetail(items);
        ((ViewGroup) detail.findViewById(R.id.ll_video)).getChildAt(0).performClick();
        ActShowVideo video = AppFlow.next(items, ActShowVideo.class);
        // The video viewer plays the file downloaded into videos_archive.
        assertEquals(new File(home.getFilesDir(), "1/1/videos_archive/" + AppFlow.VIDEO + ".mp4").getPath(),
                shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
    }

    /** The data set as shipped, before and after: the media these tests add stay out of other tests. */
    @Before
    @After
    public void freshServer() throws Exception {
        StubServer.stop();
    }
}
