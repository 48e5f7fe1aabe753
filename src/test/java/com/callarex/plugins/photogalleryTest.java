/*
 * Runs each PhotoGallery action on the plugin instance that the started MainActivity's plugin
 * manager holds, over a fresh media provider and three solid-colour photos per test. Each test
 * goes through call, which hands the action and JSON arguments to execute and blocks until the
 * callback gets one result, then checks the status ordinal and the JSON message. The expected
 * album order, cover photos, thumbnail sizes and error statuses follow from the dates, colours and
 * image size set up in startApp and addPhoto.
 */
package com.callarex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;
import com.callarex.mobileuploader.Phooto.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The plugin's actions as the started app's PluginManager hands them on, over three photos in two
 * buckets that the media stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class photogalleryTest {
	private MainActivity activity;
	private CordovaPlugin plugin;
	/**
	 * Return value of the latest execute call, kept so a test can check it after call has returned
	 * the result.
	 */
	private boolean accepted;
	/**
	 * Row IDs the provider gave the three photos; tests compare them with the plugin's ID fields
	 * as strings or longs.
	 */
	private long beachOld, beachNew, cat;

	@Before
	public void startApp() throws Exception {
		// The provider has to be registered under the media authority before the activity starts,
		// so queries from the app and the plugin reach it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dates order the Beach photos: new.jpg at 3000 is newer than old.png at 1000, so it
		// is expected first and as the cover. The colours let a decoded thumbnail be told apart.
		beachOld = addPhoto("Beach", 11, "old.png", 1000, Color.RED);
		beachNew = addPhoto("Beach", 11, "new.jpg", 3000, Color.BLUE);
		cat = addPhoto("Cats", 22, "cat.jpg", 2000, Color.GREEN);
		SystemWebView webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Taking the plugin from the plugin manager tests the instance registered under
		// PhotoGallery, not one built here.
		plugin = webView.getCordovaWebView().getPluginManager().getPlugin("PhotoGallery");
	}

	private long addPhoto(String bucket, int bucketID, String name, long dateTaken, int color) throws Exception {
		// Each photo sits in a folder named after its bucket under the cache directory; the album
		// photos test rebuilds this path to check the Original Url.
		File file = new File(activity.getCacheDir(), bucket + "/" + name);
		file.getParentFile().mkdirs();
		// A 160 by 120 image fixes the thumbnail sizes: for micro, the centre square of side 120
		// is scaled by 96/120 = 0.8 to 96 by 96.
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("_display_name", name);
		values.put("bucket_id", bucketID);
		values.put("bucket_display_name", bucket);
		values.put("datetaken", dateTaken);
		// The provider returns the insert URI with the new row ID appended, and parseId reads it
		// back as the photo's ID.
		return ContentUris.parseId(activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	}

	private PluginResult call(String action, String args) throws Exception {
		// The latch and the one-slot array let the test wait up to 20 seconds for a result that
		// may be sent from another thread.
		CountDownLatch done = new CountDownLatch(1);
		PluginResult[] result = new PluginResult[1];
		// The callback context has no web view; overriding sendPluginResult captures the result
		// instead of passing it on.
		accepted = plugin.execute(action, new JSONArray(args), new CallbackContext("test", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
				done.countDown();
			}
		});
		// Fails the test when no result arrives, refused actions included, so every action must
		// answer through the callback.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result[0];
	}

	@Test
	public void getAlbumsGivesEachBucketWithItsNewestPhotoAsCover() throws Exception {
		// A photo at the storage root has no bucket display name.
		ContentValues rootPhoto = new ContentValues();
		// Only bucket_id is set, so the row has no file path, name or date, and it is the only
		// photo, and so the cover, of bucket 33.
		rootPhoto.put("bucket_id", 33);
		long root = ContentUris.parseId(activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rootPhoto));
		PluginResult result = call("GetAlbums", "[]");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONArray albums = new JSONArray(result.getMessage());
		// Beach (11), Cats (22) and the root bucket (33) are expected in that order.
		assertEquals(3, albums.length());
		assertEquals(Long.toString(root), albums.getJSONObject(2).getJSONObject("CoverPhoto").getString("ID"));
		assertEquals("11", albums.getJSONObject(0).getString("ID"));
		assertEquals("Beach", albums.getJSONObject(0).getString("Name"));
		assertEquals(Long.toString(beachNew), albums.getJSONObject(0).getJSONObject("CoverPhoto").getString("ID"));
		assertEquals("Cats", albums.getJSONObject(1).getString("Name"));
		assertEquals(Long.toString(cat), albums.getJSONObject(1).getJSONObject("CoverPhoto").getString("ID"));
	}

	@Test
	public void getAlbumPhotosListsTheAlbumNewestFirstWithMiniThumbnails() throws Exception {
		PluginResult result = call("GetAlbumPhotos", "[\"11\", true]");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONArray photos = new JSONArray(result.getMessage());
		assertEquals(2, photos.length());
		assertEquals(Long.toString(beachNew), photos.getJSONObject(0).getString("ID"));
		assertEquals(Long.toString(beachOld), photos.getJSONObject(1).getString("ID"));
		for (int i = 0; i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			assertEquals("11", photo.getString("AlbumID"));
			assertEquals("Beach", photo.getString("ANDROID_BUCKET_DISPLAY_NAME"));
			JSONObject thumbnail = photo.getJSONObject("Thumbnail");
			assertEquals(MediaStore.Images.Thumbnails.MINI_KIND, thumbnail.getInt("Kind"));
			// Checks only that a mini thumbnail fits within 512 by 384, not its exact size.
			assertTrue(thumbnail.getInt("Width") <= 512 && thumbnail.getInt("Height") <= 384);
			assertTrue(new File(thumbnail.getString("Url")).isFile());
			String path = new File(activity.getCacheDir(), "Beach/" + photo.getString("DisplayName")).getPath();
			assertEquals(path, photo.getJSONObject("Original").getString("Url"));
		}
	}

	@Test
	public void getThumbnailGeneratesAMissingOneThenFindsItAndFailsForAnUnknownImage() throws Exception {
		// The arguments are the image ID and the kind; 3 is MICRO_KIND, so the first call makes a
		// 96 by 96 centre crop of cat.jpg.
		PluginResult first = call("GetThumbnail", "[" + cat + ", 3]");
		assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
		JSONObject thumbnail = new JSONObject(first.getMessage());
		assertEquals(MediaStore.Images.Thumbnails.MICRO_KIND, thumbnail.getInt("Kind"));
		assertEquals(96, thumbnail.getInt("Width"));
		assertEquals(96, thumbnail.getInt("Height"));
		// The second call must give the same JSON, this time from the thumbnail row that the first
		// call wrote.
		assertEquals(first.getMessage(), call("GetThumbnail", "[" + cat + ", 3]").getMessage());

		// No image row has ID 999, so no thumbnail can be made and the plugin reports ERROR with
		// the ID in its message.
		PluginResult unknown = call("GetThumbnail", "[999, 1]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
		assertEquals("Could not get thumbnail for imageID: 999", unknown.getStrMessage());

		// Without the media provider the thumbnail query returns null.
		ShadowContentResolver.registerProviderInternal("media", null);
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("GetThumbnail", "[" + cat + ", 3]").getStatus());
	}

	@Test
	public void getSquareMiniDataURIGivesTheMicroThumbnailAsJpeg() throws Exception {
		// beachOld is the red PNG, so the centre pixel of the decoded JPEG must be close to pure
		// red; JPEG loss is why thresholds are used instead of equality.
		PluginResult result = call("GetSquareMiniDataURI", "[" + beachOld + "]");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONObject mini = new JSONObject(result.getMessage());
		assertEquals(beachOld, mini.getLong("id"));
		assertEquals(96, mini.getInt("width"));
		assertEquals(96, mini.getInt("height"));
		String data = mini.getString("data");
		String prefix = "data:image/jpeg;base64,";
		assertTrue(data.startsWith(prefix));
		byte[] jpeg = Base64.decode(data.substring(prefix.length()), Base64.DEFAULT);
		int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(48, 48);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);

		// Here an unknown image gives JSON_EXCEPTION, not the ERROR that GetThumbnail gives.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("GetSquareMiniDataURI", "[999]").getStatus());
	}

	@Test
	public void unknownActionsAndBadArgumentsAreRefused() throws Exception {
		// An unknown action still sends INVALID_ACTION through the callback, and execute returns
		// false.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("GetVideos", "[]").getStatus());
		assertFalse(accepted);
		// A known action missing its second argument is accepted, so execute returns true, but its
		// result is JSON_EXCEPTION.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("GetAlbumPhotos", "[\"11\"]").getStatus());
		assertTrue(accepted);
	}
}
