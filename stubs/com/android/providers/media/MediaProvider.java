/*
 * Stand-in for Android's media provider (authority "media"), the device component behind
 * MediaStore that Robolectric lacks. It keeps the images and thumbnails tables in SQLite and
 * makes a thumbnail from the image file when MediaStore.Images.Thumbnails.getThumbnail asks for
 * one. It holds only what the PhotoGallery plugin and MediaStore reach.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
		return true;
	}

	/** content://media/external/images/media and content://media/external/images/thumbnails. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : "images";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Adds an image, as the media scanner does for a new file. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	/**
	 * The thumbnail of content://media/external/images/media/ID at the size in EXTRA_SIZE: the one in
	 * the thumbnails table, else one made from the image (micro: a square from the centre), written
	 * to a file and added to the table.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
		int kind = size.x == 96 ? MediaStore.Images.Thumbnails.MICRO_KIND
				: size.x == 512 ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
		String imageID = uri.getLastPathSegment();
		File thumb = null;
		try (Cursor c = db.rawQuery("SELECT _data FROM thumbnails WHERE image_id = ? AND kind = ?", new String[] { imageID, Integer.toString(kind) })) {
			if (c.moveToNext())
				thumb = new File(c.getString(0));
		}
		if (thumb == null) {
			Bitmap image = null;
			try (Cursor c = db.rawQuery("SELECT _data FROM images WHERE _id = ?", new String[] { imageID })) {
				if (c.moveToNext())
					image = BitmapFactory.decodeFile(c.getString(0));
			}
			if (image == null)
				throw new FileNotFoundException("No image for " + uri);
			if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
				int side = Math.min(image.getWidth(), image.getHeight());
				image = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
			}
			float scale = Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
			thumb = new File(getContext().getCacheDir(), "thumb_" + imageID + "_" + kind + ".jpg");
			try (FileOutputStream out = new FileOutputStream(thumb)) {
				scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			ContentValues row = new ContentValues();
			row.put("image_id", imageID);
			row.put("kind", kind);
			row.put("_data", thumb.getPath());
			row.put("width", scaled.getWidth());
			row.put("height", scaled.getHeight());
			db.insert("thumbnails", null, row);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
