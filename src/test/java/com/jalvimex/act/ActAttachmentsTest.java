/*
 * Checks that each attachment opens in the viewer for its type: a PDF in PDFView from the survey
 * cover, and a PNG in a WebView from an item's clip icon. Both files are downloaded during sync
 * into attachments/ under the app's files dir. The test waits until both are non-empty before it
 * opens any screen. tapFirst() selects the only file listed and waits for the "Attachments"
 * fragment.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PDFView;
import com.jalvimex.AppFlow;
import com.jalvimex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActAttachmentsTest {

    /** The data set as shipped, whatever earlier tests sent to the server. */
    @Before
    public void freshServer() throws Exception {
        // Stopping the server before each test means the shipped data set is served, whatever
        // earlier tests sent.
        StubServer.stop();
    }

    private static void tapFirst(ActAttachments screen) {
        ListView files = (ListView) screen.findViewById(R.id.item_list);
        // Each screen here must list exactly one file.
        assertEquals(1, files.getAdapter().getCount());
        // getView with a null convertView builds a row to pass as the clicked view.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        AppFlow.until(() -> screen.getSupportFragmentManager().findFragmentByTag("Attachments") != null);
    }

    /** The checklist's manual (a PDF) from the cover, the picture of an item (a PNG) from its clip icon. */
    @Test
    public void checklistPdfAndItemImageOpenInTheirViewers() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        File manual = new File(home.getFilesDir(), "attachments/f0000000-0000-4000-8000-000000000003.pdf");
        File picture = new File(home.getFilesDir(), "attachments/f0000000-0000-4000-8000-000000000002.png");
        // Polls because the downloads can finish after loginAndSync() returns.
        AppFlow.until(() -> manual.length() > 0 && picture.length() > 0);

        ActStartSurvey cover = AppFlow.startSurvey(home, "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.b_attachments).performClick();
        ActAttachments pdf = AppFlow.next(cover, ActAttachments.class);
        tapFirst(pdf);
        PDFView page = (PDFView) pdf.findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The viewer's content description starts with the file name followed by " - ".
        assertTrue(String.valueOf(page.getContentDescription()).startsWith(manual.getName() + " - "));

        ActChecklistStep2 items = AppFlow.openSurveyItems(home);
        ExpandableListView list = (ExpandableListView) items.findViewById(R.id.list_view_videos);
        // Child 3 of group 0 is the item row that has the picture attached.
        View row = list.getExpandableListAdapter().getChildView(0, 3, true, null, list);
        row.findViewById(R.id.iv_attach).performClick();
        ActAttachments image = AppFlow.next(items, ActAttachments.class);
        tapFirst(image);
        WebView web = (WebView) image.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The HTML loaded into the WebView must point an img src at the downloaded file's absolute
        // path.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"" + picture.getPath() + "\""));
    }
}
