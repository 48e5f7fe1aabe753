package com.callarex.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin over the MediaStore image tables: albums are image buckets, photos are image
 * rows. Every recognised action replies later from a pool thread, not from execute().
 */
public class photogallery extends CordovaPlugin { 

	
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_PNG  = "image/png";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean retValue = true;
		// The callback is copied into a final so the anonymous Runnables below can capture it.
		final CallbackContext CallbackContextCopy = callbackContext;
		
		try {
		    if (action.equals("GetAlbums")) {
			    cordova.getThreadPool().execute(new Runnable() {
			        public void run() {
			          try {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.OK, GetAlbums()));
			          } catch (JSONException e) {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			          }
			        }
			      });

		    } else if (action.equals("GetAlbumPhotos")) {

		    	final JSONArray args_final = args;

		    	cordova.getThreadPool().execute(new Runnable() {
			        public void run() {
			          try {
			            // Integer.MAX_VALUE means no limit on the number of photos returned.
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.OK, GetAlbumPhotos(args_final, Integer.MAX_VALUE)));
			          } catch (JSONException e) {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			          }
		    	}});

		    } else if (action.equals("GetThumbnail")) {
		    	// arguments = id, kind
		    	final JSONArray args_final = args;

		    	cordova.getThreadPool().execute(new Runnable() {
			        public void run() {
			          try {
				          	// Arguments are [imageID, thumbnail kind]; a missing or non-numeric
				          	// entry makes getInt throw, and the client gets JSON_EXCEPTION.
				          	int imageID = args_final.getInt(0);
				          	int whichSize = args_final.getInt(1);
				          	Boolean generateThumbnailIfMissing = true;

				          	// Null here means no thumbnail row was found even after asking
				          	// MediaStore to generate one.
				          	JSONObject retVal = GetThumbnail(imageID, whichSize, generateThumbnailIfMissing);

				            if (retVal != null) {
				            	CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.OK, retVal));
				            }
				            else {
				            	CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not get thumbnail for imageID: " + Integer.toString(imageID)));
				            }
			          } catch (JSONException e) {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			          }
			        }
			      });
		    } else if (action.equals("GetSquareMiniDataURI")) {
		    	final JSONArray args_final = args;
		    	
		    	cordova.getThreadPool().execute(new Runnable() {
			        public void run() {
			          try {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.OK, GetSquareMiniDataURI(args_final)));
			          } catch (JSONException e) {
			            CallbackContextCopy.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			          }
		    	}});
		    }
		    else {
		    	// Returning false together with INVALID_ACTION tells Cordova the action name is
		    	// unknown.
		    	retValue = false;
		    	// did not find the method called
		    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		    }
		    
		    // True only means the action was accepted; its result is sent afterwards by the pool
		    // thread.
		    return retValue;
		}
		catch (Exception ex) {
			// Only exceptions thrown while dispatching land here; the work on the pool reports its
			// own JSONExceptions.
			retValue = false;
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage()));
		    
		    return retValue;
		}
	}
	
    /**
     * Diagnostic only: logs the authority of every content provider in installed packages when a
     * MediaStore query returns null.
     */
    private void DumpPackageManagerInfo(Activity a) {
    	int flags = PackageManager.GET_PROVIDERS;
    	// get a list of installed apps.
        List<PackageInfo> packages = a.getPackageManager().getInstalledPackages(flags);

        for (PackageInfo pack : packages) {
            ProviderInfo[] providers = pack.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    Log.d("Example", "provider: " + provider.authority);
                }
            }
        }

    }

    private JSONArray GetAlbums() throws JSONException {
    	/* Purpose:
    	 * 1) Return an array of albums.
    	 * 
    	 * Each entry is a JSONObject like this:
    	 * {
    	 * 		ID: "bla bla",					//read-only - the unique albumID
    	 * 		Name: "albums' name"			//read-only- name of the album
    	 * 		CoverPhoto: {Photo Object}		// same object as returned in the GetAlbumPhotos call.
    	 * }
    	 */
        Cursor c = null;

    	JSONArray ret = new JSONArray();
    	try {
	        // get a unique list of album names from the device:
            Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // columns to return in our cursor
            String[] projection = new String[] { 
                    android.provider.MediaStore.Images.ImageColumns.BUCKET_ID, 
                    android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
            // An empty selection applies no filter, so the cursor has one row per image, not per
            // album.
            String selection = "";						// where classes, with '?'-embedded vars
            String[] selectionArgs = null;				// values to embedd into the '?'s
            String sortOrder = null;					// ORDER BY

            // The query repeats each bucket once per image, so seen bucket IDs are kept here.
            // Hashtable rejects null keys and values, so a null bucket ID throws, and the catch
            // below turns that into a JSONException; a null name is stored as "".
            Hashtable<String, String> unique = new Hashtable<String, String>();		// hashtable to find distinct bucketID's

            Activity a = this.cordova.getActivity();
            if (a != null) {
	            ContentResolver resolver = a.getContentResolver();
	            if (resolver != null) {
	            	Log.d("resolver", "Start  - query for bucket id and displayname");
		            c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		            Log.d("resolver", "Finish - query for bucket id and displayname");
		            if (c != null) {
		                int numFound = 0;
	            		while (c.moveToNext()) {
	                		// columns: 0 = bucket_id, 1 = bucket_display_name
	                		String bucketID = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
	                		Log.d("GetAlbums", "Found BucketID " + bucketID);
	                		if (!unique.containsKey(bucketID)) {
		                		// we haven't yet seen this bucket
	                			numFound++;
	                			
		                		String bucketName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		                		// add this bucketID to the hashtable
		                		unique.put(bucketID, bucketName == null ? "" : bucketName);
		                		// new JSONObject to return as a result for this ALbum
		                		JSONObject currentAlbum = new JSONObject();
		                		// return the albumID (BUCKET_ID) and album Name (BUCKET_DISPLAY_NAME)
		                		currentAlbum.put("ID", bucketID);
		                		currentAlbum.put("Name", bucketName);
			                	JSONObject coverPhoto = null;
		                		
		                		// get the 'cover' picture for this bucket
		                		JSONArray arrCover = GetAlbumPhotos(bucketID, false, 1);
		                		if (arrCover.length() > 0)
		                			coverPhoto = arrCover.getJSONObject(0);

		                		// Android's JSONObject.put with a null value removes the key, so
		                		// an album with no cover has no CoverPhoto key at all.
		                		currentAlbum.put("CoverPhoto", coverPhoto);

		                		// all done - add it to our list!
		                		ret.put(currentAlbum);
	                		}
	                	}
	            		Log.d("GetAlbums", "Found # " + numFound);
	                }
	            	else {
	            		DumpPackageManagerInfo(a);
	            		String msg = "resolver.query(); returned null; URI:" + uri;
	                    if (projection != null && projection.length > 0) {
	                    	for (int i=0; i< projection.length; i++)
	                    	msg += "; Column: " + projection[i];
	                    }
                        // The message lists the URI and every projected column for logging.
                        throw new JSONException(msg);
	                }
	            }
	            else {
	            	throw new JSONException("a.getContentResolver(); returned null");
	            }
            }
            else {
            	throw new JSONException("cordova.getActivity() returned null");
            }
        }
    	catch (JSONException js) {
    		// just re-throw this
    		throw js;
    	}
    	catch (Exception e) {
    		Log.d("GetAlbumNames", "Exception " + e.getMessage());
			// Any other failure is converted so callers only ever handle JSONException; the
			// JSONException catch above keeps them from being wrapped twice.
			throw new JSONException(e.toString());
    	}
        finally {
	    	// Runs on every path, including the throws above, so the cursor is never left open.
	    	if (c != null)
	    		c.close();
        }
        
        // all done - return JSONArray to caller 
    	return ret;
    }

    /**
     * Arguments are [albumID, generateThumbnailsIfMissing]; getBoolean throws if index 1 is
     * missing or not boolean.
     */
    private JSONArray GetAlbumPhotos(JSONArray args, int maximumToReturn) throws JSONException {
    	String albumID = args.getString(0);
    	Boolean generateThumbnailsIfMissing = args.getBoolean(1);

    	return GetAlbumPhotos(albumID, generateThumbnailsIfMissing, maximumToReturn);

    }
    private JSONArray GetAlbumPhotos(String albumID, Boolean generateThumbnailsIfMissing, int maximumToReturn) throws JSONException {
    	/* 
    	 * 1) Return an array of photos which are in the specified album
    	 * {
    	 * 		ID: "bla bla",					//read-only - the unique photoID
    	 * 		AlbumID: "bla-bla",				//Parent album's unique identifier
    	 * 		DisplayName: "fileName",		//read-only - display name of the file
    	 * 		Thumbnail: {photoObject},		// JSONObject, containing: {Kind, Height, Width, Url}
    	 * 		MicroThumbnail: null,
    	 * 		ANDROID_BUCKET_DISPLAY_NAME: "album name",
    	 * 		Original: {photoObject}			// path of the original photo
    	 * }
    	 */
	    Cursor c = null;
	
	    JSONArray ret = new JSONArray();
		try {
	        	// Android: _id, _display_name, _size ,_data, date_added, date_modified, title, description, picasa_id, isprivate, latitude, longitude, datetaken,
	            //          orientation, mini_thumb_magic, bucket_id, bucket_display_name;    	
		    String[] projection = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
		    // The album ID is bound through selectionArgs instead of being concatenated.
		    String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
	
		    Activity a = this.cordova.getActivity();
	        if (a != null) {
	            ContentResolver resolver = a.getContentResolver();
	            if (resolver != null) {
	            	Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			        c = resolver.query(uri, 
			                        projection, 
			                        selection, 
			                        new String[] { albumID }, 
			                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
	                if (c != null) {
	                	// columns are: 0 = bucket_id, 1 = display_name, 2 = _id, 3 = bucket_display_name, 4 = _data,
		                int numFound = 0;
		            	// A maximumToReturn of 0 or less yields an empty array.
		            	while (c.moveToNext() && numFound < maximumToReturn) {
		            		numFound++;
		                	JSONObject curPic = new JSONObject();
		                	String id = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		                	curPic.put("ID", id);									// internal ID
		    			    curPic.put("AlbumID", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));
		                	curPic.put("DisplayName", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
		                	int intID = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		                	// A null thumbnail drops the Thumbnail key, the same put-null rule as
		                	// the cover photo.
		                	curPic.put("Thumbnail", GetThumbnail(intID, MediaStore.Images.Thumbnails.MINI_KIND, generateThumbnailsIfMissing));
		                	// This put always removes the key, so MicroThumbnail never appears in
		                	// the output.
		                	curPic.put("MicroThumbnail", null);
		                	curPic.put("ANDROID_BUCKET_DISPLAY_NAME", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
		                	String data = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		                	// -1 for kind, width and height marks them as unknown; Url holds the
		                	// file path from the DATA column.
		                	curPic.put("Original", CreatePhotoVersion(-1, -1, -1, data));
		                	ret.put(curPic);
		                }
		            }
		            else {
	            		DumpPackageManagerInfo(a);
	            		String msg = "resolver.query(); returned null; URI:" + uri;
	                    if (projection != null && projection.length > 0) {
	                    	for (int i=0; i< projection.length; i++)
	                    	msg += "; Column: " + projection[i];
	                    }
                        throw new JSONException(msg);
		            }
	            }
	            else {
	            	throw new JSONException("a.getContentResolver(); returned null");
	            }
	        }
	        else {
	        	throw new JSONException("cordova.getActivity() returned null");
	        }
		}
		catch (JSONException js) {
			// just re-throw this
			throw js;
		}
		catch (Exception e) {
			Log.d("GetAlbumPhotos", "Exception " + e.getMessage());
			throw new JSONException(e.toString());
		}
	    finally {
	    	if (c != null)
	    		c.close();
	    }
	        		
		return ret;
    }

    private JSONObject GetSquareMiniDataURI(JSONArray args) throws JSONException {
    	JSONObject ret = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int imageID = args.getInt(0);

			ContentResolver resolver = this.cordova.getActivity().getContentResolver();

			// Generate thumbnails if they don't exist - inflate the thumbnail table from the actual image.
			Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			if (b != null) {
				// JPEG at quality 70. Base64.DEFAULT wraps the encoded text with newlines, so the
				// data URL keeps them.
				b.compress(Bitmap.CompressFormat.JPEG, 70, out);
				byte[] bytes = out.toByteArray();
				// Gives "data:image/jpeg;base64,<encoded bytes>".
				String dataURL = "data:" + MIME_JPEG + ";base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
				
				ret = new JSONObject();
				
				ret.put("id", imageID);
				ret.put("height", b.getHeight());
				ret.put("width", b.getWidth());
				ret.put("data", dataURL);
				
				// Dimensions and bytes are read before the bitmap is recycled.
				b.recycle();
			}
			else {
				Log.d("GetSquareMiniDataURI", "Was not alble to get MICRO_KIND thumbnail for image ID " + imageID);
				throw new JSONException("Was not able to get MICRO_KIND thumbnail for image ID " + imageID);
			}
		}
		catch (RuntimeException e) {
			throw new JSONException(e.toString());
		}

		return ret;
    }
    
    private JSONObject GetThumbnail(int imageID, int whichSize, Boolean generateThumbnailIfMissing) throws JSONException {
    	JSONObject ret = null;

	    Cursor c = null;
		try {
			Uri uri = android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
			
	        // columns to return in our cursor
	        String[] projection = new String[] { 
	                android.provider.MediaStore.Images.Thumbnails.DATA, 
	                android.provider.MediaStore.Images.Thumbnails.WIDTH, 
	                android.provider.MediaStore.Images.Thumbnails.HEIGHT };
	        // Both values are ints, so they are concatenated into the selection without quoting.
	        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + imageID + " AND " + MediaStore.Images.Thumbnails.KIND + " = " + whichSize;
	        String[] selectionArgs = null;				// values to embedd into the '?'s
	        String sortOrder = null;					// ORDER BY
				
			ContentResolver resolver = this.cordova.getActivity().getContentResolver();
			
		    c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		    
		    // Only the first matching row is used; null if there is none. Setting c to null
		    // afterwards keeps the finally block from closing it a second time.
		    ret = CreatePhotoVersion(c, whichSize);
		    c.close(); c = null;
	
			if (ret == null) {
				if (generateThumbnailIfMissing) {
					Log.d("Generate Thumbnail", "start " + new Date());
					
					// Generate thumbnails if they don't exist - inflate the thumbnail table from the actual image.
					Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageID, whichSize, null);
					Log.d("Generate Thumbnail", "stop " + new Date());

					if (b != null)
						b.recycle();
					else
						Log.d("GetThumbnail", "Was not able to create thumbnail for image ID " + imageID + " , size : " + whichSize);
							
					// Same query again, now that a thumbnail row may exist.
					c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			            
					ret = CreatePhotoVersion(c, whichSize);
					c.close(); c = null;

					// STILL - try to get the thumbnail
					if (ret == null)
						Log.d("GetThumbnail", "STILL did not get a thumbnail for image ID " + imageID + " , size : " + whichSize);
				}
			}
    	}
    	catch (RuntimeException e) {
    		throw new JSONException(e.toString());
    	}
    	finally {
    		if (c != null)
    			c.close();
    	}
    	
    	return ret;
    }

    /**
     * Advances from before-first to the first row; any further rows are ignored.
     */
    private JSONObject CreatePhotoVersion(Cursor c, int whichSize) throws JSONException {
		JSONObject ret = null;
		
    	if (c.moveToNext()) {
    		// I found a thumbnail!
    		int h = c.getInt(c.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT));
    		int w = c.getInt(c.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH));
    		String data = c.getString(c.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
    		
    		ret = CreatePhotoVersion(whichSize, w, h, data);
    	}
    	
    	return ret;
    }
    
    /**
     * Kind is the MediaStore thumbnail kind passed by the caller, or -1 for the original photo.
     */
    private JSONObject CreatePhotoVersion(int whichSize, int width, int height, String url) throws JSONException {
    	JSONObject ret = new JSONObject();
    	
		// create thumbnail object
		ret.put("Kind", whichSize);
		ret.put("Height", height);
		ret.put("Width", width);
		ret.put("Url", url);
		
    	return ret;
    }
}
