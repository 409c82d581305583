/*
 * Runs one download per call on the caller's executor. It picks the media collection from the
 * suffix's mime type, inserts a MediaStore row, streams the HTTP body into it, then posts the
 * outcome to the page. A failure after the row exists deletes that row, so a partial file is
 * removed from the gallery.
 */
package com.samsung.connectime.app.utils.savefiles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.samsung.connectime.app.utils.CommWithJS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Saves files from the web into the gallery.
 */
public class SaveUtils {
    private static final String TAG = SaveUtils.class.getSimpleName();

    /**
     * Downloads url on downloadThread into the gallery as filenameWithNoSuffix.suffix (videos to the
     * video collection, anything else to images), then reports the result to the page on the
     * WebView's thread.
     */
    public static void downloadAndSaveFileToAlbum(String url, Context context, WebView webView, String filenameWithNoSuffix,
                                                  String suffix, ExecutorService downloadThread) {
        downloadThread.execute(() -> {
            boolean success = false;
            // Example: suffix "MP4" lowercases to mp4, maps to a video/ type and goes to the video
            // collection. An unknown suffix gives a null mime type and falls back to images.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase());
            Uri collection = mimeType != null && mimeType.startsWith("video/")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            Uri item = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Any final status other than 200 counts as a failure, before a row is created.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filenameWithNoSuffix + "." + suffix);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                // The row is created only after the server answers OK, so an HTTP error leaves
                // nothing to delete.
                item = resolver.insert(collection, values);
                // Both streams close before success is set. An error while copying jumps to the
                // catch with item already set, so the row is deleted.
                try (InputStream in = conn.getInputStream(); OutputStream out = resolver.openOutputStream(item)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                success = true;
                Log.i(TAG, "downloadAndSaveFileToAlbum: saved " + item);
            } catch (Exception e) {
                Log.e(TAG, "downloadAndSaveFileToAlbum: " + e);
                if (item != null) {
                    resolver.delete(item, null, null);
                }
            }
            // success is reassigned above, so the lambda needs this final copy.
            final boolean result = success;
            // Posting moves the page call onto the WebView's thread, since WebView methods must
            // not be called from the executor thread.
            webView.post(() -> CommWithJS.onDownloadFileEnd(webView, filenameWithNoSuffix, result));
        });
    }
}
