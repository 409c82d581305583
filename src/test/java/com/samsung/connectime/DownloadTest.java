/*
 * Checks that the page's downloadAndSaveFileToAlbum call fetches a file over HTTP, inserts it into
 * the MediaStore collection that matches the given extension, and reports each outcome back to the
 * page as an onDownloadFileEnd message. Each test builds a signed-in AppHost and launches the
 * viewer first. It reads the page's replies from the CommWithJS log and the gallery writes from
 * the shadow content resolver, then stops the host.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** The REST stand-in serves the file on loopback; the gallery is Robolectric's content resolver. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(true);
        // page() reads the interface off the WebView that the launched activity creates, so launch
        // must come before any call the tests make on the page.
        host.launch();
        // Android's MIME table (Robolectric's starts empty)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    @After
    public void tearDown() {
        // Ends the activity and the loopback server so the next test's AppHost starts from new
        // ones.
        host.stop();
    }

    @Test
    public void pageSavesAServedFileIntoTheGallery() throws Exception {
        String url = host.rest.baseUrl() + "avatars/" + AppHost.PEER + ".png";
        host.page().downloadAndSaveFileToAlbum(url, "mail-1", "png");
        AppHost.idleUntil("download reported", () -> AppHost.pageGot("onDownloadFileEnd"));
        // The launch already logged one page message, so the download's report is the second; the
        // next test likewise expects four messages for three downloads.
        assertTrue(AppHost.pageMessages().get(1).contains("{\"mailId\":\"mail-1\",\"succeed\":true}"));

        ContentResolver resolver = host.app.getContentResolver();
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("mail-1.png", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The app logs the inserted item's URI after this prefix, and stripping the prefix leaves
        // the URI to read the gallery copy from.
        String saved = ShadowLog.getLogsForTag("SaveUtils").get(0).msg.replace("downloadAndSaveFileToAlbum: saved ", "");
        try (InputStream served = new URL(url).openStream(); InputStream gallery = resolver.openInputStream(Uri.parse(saved))) {
            assertArrayEquals(served.readAllBytes(), gallery.readAllBytes());
        }
    }

    @Test
    public void videosGoToTheVideoCollectionAndBadUrlsReportFailure() throws Exception {
        // The extension argument, not the URL's .png, picks the collection: mp4 maps to video/mp4
        // and so to the video collection.
        host.page().downloadAndSaveFileToAlbum(host.rest.baseUrl() + "avatars/clip.png", "mail-2", "mp4");
        host.page().downloadAndSaveFileToAlbum(host.rest.baseUrl() + "files/missing.png", "mail-3", "png");
        host.page().downloadAndSaveFileToAlbum("not a url", "mail-4", "png");
        // The assertions below expect the reports in call order, after the launch's message at
        // index 0.
        AppHost.idleUntil("three downloads reported", () -> AppHost.pageMessages().size() == 4);
        List<String> page = AppHost.pageMessages();
        assertTrue(page.get(1).contains("{\"mailId\":\"mail-2\",\"succeed\":true}"));
        assertTrue(page.get(2).contains("{\"mailId\":\"mail-3\",\"succeed\":false}"));
        assertTrue(page.get(3).contains("{\"mailId\":\"mail-4\",\"succeed\":false}"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // The missing file and the unparsable URL insert nothing, so the only insert is the
        // video's.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
    }
}
