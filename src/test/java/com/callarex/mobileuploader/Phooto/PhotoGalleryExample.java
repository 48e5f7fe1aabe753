package com.callarex.mobileuploader.Phooto;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: runs Phooto on a folder of photos and calls every PhotoGallery action
 * through Cordova's bridge, as the app's page does with cordova.exec(). Not part of `mvn test`:
 * mvn test -Dtest=PhotoGalleryExample -Dphotos=<folder>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoGalleryExample {
    private ExposedJsApi bridge;
    private int secret;
    private int callbackCount;

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("photos");
        if (folder == null) {
            System.out.println("Give a folder of photos: mvn test -Dtest=PhotoGalleryExample -Dphotos=<folder>");
            return;
        }
        // The media scanner's part: each image file goes into the media provider, its folder as the album.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (Stream<Path> files = Files.walk(new File(folder).getAbsoluteFile().toPath())) {
            files.map(Path::toFile).filter(f -> f.isFile() && f.getName().matches("(?i).*\\.(jpe?g|png|gif|webp|bmp)")).sorted().forEach(f -> {
                ContentValues values = new ContentValues();
                values.put("_data", f.getPath());
                values.put("_display_name", f.getName());
                values.put("bucket_id", f.getParent().hashCode());
                values.put("bucket_display_name", f.getParentFile().getName());
                values.put("datetaken", f.lastModified());
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            });
        }

        // cordova.js's part: the bridge secret from gap_init, then the exposed _cordovaNative interface.
        SystemWebView webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JsPromptResult prompt = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        String albums = exec("GetAlbums", new JSONArray());
        JSONArray albumList = new JSONArray(albums == null ? "[]" : albums);
        for (int i = 0; i < albumList.length(); i++) {
            String photos = exec("GetAlbumPhotos", new JSONArray().put(albumList.getJSONObject(i).getString("ID")).put(true));
            JSONArray photoList = new JSONArray(photos == null ? "[]" : photos);
            for (int j = 0; j < photoList.length(); j++) {
                int id = photoList.getJSONObject(j).getInt("ID");
                exec("GetThumbnail", new JSONArray().put(id).put(MediaStore.Images.Thumbnails.MICRO_KIND));
                exec("GetSquareMiniDataURI", new JSONArray().put(id));
            }
        }
    }

    /**
     * Calls the plugin as cordova.exec() does and prints the result that reaches the page; gives its
     * payload when the call succeeded, else null, also when no result came in 30 s.
     */
    private String exec(String action, JSONArray args) throws Exception {
        String callbackId = "PhotoGallery" + (++callbackCount);
        System.out.println(action + " " + args);
        String messages = bridge.exec(secret, "PhotoGallery", action, callbackId, args.toString());
        for (int wait = 0; wait < 600; wait++) {
            // Each message is its length, a space and the message; a plugin result is "<status> <callbackId> <payload>".
            for (int i = 0; messages != null && i < messages.length() && messages.charAt(i) != '*'; ) {
                int space = messages.indexOf(' ', i);
                int end = space + 1 + Integer.parseInt(messages.substring(i, space));
                String[] message = messages.substring(space + 1, end).split(" ", 3);
                if (message.length == 3 && message[1].equals(callbackId)) {
                    System.out.println("  " + message[0] + " " + message[2].replaceAll("(base64,.{40})[^\"]*", "$1..."));
                    return message[0].startsWith("S") ? message[2] : null;
                }
                i = end;
            }
            Thread.sleep(50);
            messages = bridge.retrieveJsMessages(secret, false);
        }
        System.out.println("  missing: no result in 30 s");
        return null;
    }
}
