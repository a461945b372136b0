/*
 * Gathers images from the camera or the gallery, turns them into resized local JPEG copies and
 * uploads them to the server. startProcess shows a chooser dialog and starts a camera or picker
 * activity with ACTION_REQUEST_CAMERA or ACTION_SELECT_FILE. For the camera, the output URI is
 * handed to PreUploadCallBack first, so the caller can find the photo when the result comes back.
 * extractSingleUriFromIntent and getSortableEnhancedUriFromUri read picker results, and
 * createTmpFileInfoFromUri decodes an image with its longest side capped at 2500 px and writes it
 * to the cache directory. uploadFile posts a file to "media/index:put" and reports through
 * UploaderCallBack; bitmap loading goes through the ImageLoader singleton.
 */
package com.renratix.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHelper {
    public static final String LOG_TAG = "PhotoHelper";

    /**
     * Request codes given to startActivityForResult; the calling activity compares the returned
     * requestCode with these to tell a camera result from a gallery result.
     */
    public static final int ACTION_REQUEST_CAMERA = 5000;
    public static final int ACTION_SELECT_FILE = 5001;

    /**
     * Only shows the dialog and starts the chosen activity; the picked or captured image arrives
     * later in the activity's onActivityResult. multiplePictures only affects the gallery path.
     */
    public static void startProcess(final Activity activity, final boolean multiplePictures, final PreUploadCallBack preUploadCallBack) {
        // List available options: [cam] [gallery] [cancel],
        // if no camera only [gallery] [cancel] in list
        final boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // The order of entries matters: onClick maps the tapped index to an action by position,
        // assuming camera, gallery, cancel.
        final CharSequence[] items;
        if (hasCamera) {
            items = new CharSequence[]{
                    activity.getString(R.string.editor_menu_item_label_take_photo),
                    activity.getString(R.string.editor_menu_item_label_choose_from_lib),
                    activity.getString(R.string.editor_menu_item_label_cancel)
            };
        } else {
            items = new CharSequence[]{
                    activity.getString(R.string.editor_menu_item_label_choose_from_lib),
                    activity.getString(R.string.editor_menu_item_label_cancel)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item){

                // Shift item choice if no camera
                // (takes pic) -> 1 (from gallery), 2 (cancel)
                // (no pic)    -> 0 (from gallery), 1 (cancel)
                if (!hasCamera) {
                    // Without a camera the list lacks its first entry, so indexes are shifted to
                    // the camera layout: tapping the gallery entry gives 0, which becomes 1 and
                    // reaches the gallery case; cancel gives 1, which becomes 2 and falls to
                    // default.
                    item += 1;
                }

                switch (item) {
                    case 0:
                        // Take photo by camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Instead of returning data, which is quite slow to load, the camera app
                        // is instructed to save the file... somewhere, and we should receive the
                        // file to that place, in order to load it.
                        try {
                            // The empty file must exist before the camera starts, because the
                            // camera app writes the captured photo into it through EXTRA_OUTPUT.
                            File tmpFile = createEmptyImageFile(activity);

                            // TMPFILE URI
                            Uri photoURI;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photoURI = GenericFileProvider.getUriForFile(
                                        activity.getApplicationContext(),
                                        activity.getApplicationContext().getPackageName() + ".helpers.GenericFileProvider",
                                        tmpFile);
                            } else {
                                photoURI = Uri.fromFile(tmpFile);
                            }

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                            // Saving the file URI to retrieve it later
                            preUploadCallBack.savePhotoFileUri(photoURI);

                            activity.startActivityForResult(intent, ACTION_REQUEST_CAMERA);
                        } catch (IOException e) {
                            // If the file can't be created, the camera is not started,
                            // savePhotoFileUri is not called and the dialog closes.
                            ErrorHelper.warning(e);
                            dialog.dismiss();
                        }
                        break;

                    case 1:
                        // Choose from Library
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");

                        // EXTRA_ALLOW_MULTIPLE exists from API 18; with several picks the URIs
                        // come back in the result's ClipData, which extractSingleUriFromIntent
                        // reads first.
                        if (multiplePictures && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }

                        // Wrapping in a chooser lets the user pick which app supplies the image;
                        // its title reuses the gallery label.
                        intent = Intent.createChooser(intent, activity.getString(R.string.editor_menu_item_label_choose_from_lib));
                        activity.startActivityForResult(intent, ACTION_SELECT_FILE);
                        break;

                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * The prefix joins the app name, the current time in milliseconds and a random int; the int
     * may be negative, giving a double dash.
     */
    private static String createTmpFileName(Context context) {
        Random rand = new Random();
        return context.getString(R.string.common_app_name) + "-" + System.currentTimeMillis() + "-" + rand.nextInt();
    }

    /**
     * createTempFile adds its own random characters between prefix and suffix and creates the file
     * only if the name is unused, so each call yields a new empty file in the public DCIM folder.
     * It throws IOException when the file can't be created there.
     */
    public static File createEmptyImageFile(Context context) throws IOException {
        // External directory path
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return File.createTempFile(
                createTmpFileName(context),  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * UPLOAD FILE
     **/

    public static void uploadFile(Context context, String filePath, boolean displayErrorIfNoFile, final UploaderCallBack uploaderCallBack, Object uploadTag) {
        // The file is sent as the multipart field "file" with type image/jpeg, and the caller adds
        // any other fields through fillRequestParams. Progress goes to onProgress; the outcome
        // goes to onSuccess, onUploadCancelledByError or onUploadCancelledByNoNetwork.
        Log.d(LOG_TAG, "Start uploadFile " + filePath);

        try {
            // An IOException here or from params.put, for instance a missing file, skips the
            // request entirely and lands in the catch below.
            File file = FileNameHelper.checkFileExist(filePath);

            RequestParams params = new RequestParams();
            params.put("file", file, "image/jpeg");

            uploaderCallBack.fillRequestParams(params, filePath);

            CommonResponseHandler handler = new CommonResponseHandler(true) {
                @Override
                protected void handleSuccessCall(JSONObject response) throws JSONException {
                    int weight = response.getInt("height");
                    int height = response.getInt("width");
                    String dominantColor = response.getString("color");
                    String hash = response.getString("hash");
                    String version = response.getString("version");
                    JSONObject urlsResult = response.getJSONObject("urls");
                    String url;
                    // The largest URL offered is taken, in the order large, big, medium, small,
                    // preview; with only "medium" and "small" present, "medium" is used. If none
                    // of them is present, getString("preview") throws JSONException.
                    if (urlsResult.has("large")) {
                        url = urlsResult.getString("large");
                    } else if (urlsResult.has("big")) {
                        url = urlsResult.getString("big");
                    } else if (urlsResult.has("medium")) {
                        url = urlsResult.getString("medium");
                    } else if (urlsResult.has("small")) {
                        url = urlsResult.getString("small");
                    } else {
                        url = urlsResult.getString("preview");
                    }

                    uploaderCallBack.onSuccess(weight, height, dominantColor, hash, url, version);
                }

                @Override
                protected void handleTechnicalError(int statusCode) {
                    // The base handling runs first, then the caller learns that the upload ended
                    // with an error.
                    super.handleTechnicalError(statusCode);
                    uploaderCallBack.onUploadCancelledByError();
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    // A 400 is logged as a notice with the file path and calling activity and
                    // reported as an error; any other status here is reported as a lost network.
                    // commonActivity may be null, hence the "unknown" fallback.
                    if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        String originatingActivity = "unknown";
                        if (commonActivity != null) {
                            originatingActivity = commonActivity.getLocalClassName();
                        }
                        ErrorHelper.notice("media/index:put returned code 400. filepath[" + filePath + "]" +
                                " original filepath[" + filePath + "] calling activity[" + originatingActivity + "]");

                        uploaderCallBack.onUploadCancelledByError();
                    } else {
                        uploaderCallBack.onUploadCancelledByNoNetwork();
                    }
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] errors) {
                    super.handleFunctionalError(errors);
                    uploaderCallBack.onUploadCancelledByError();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Progress is forwarded after the base handler has seen it, as raw byte
                    // counts.
                    super.onProgress(bytesWritten, totalSize);
                    uploaderCallBack.onProgress(bytesWritten, totalSize);
                }

                @Override
                public void onCancel() {
                    // A cancelled request is reported to the caller the same way as a network
                    // loss.
                    uploaderCallBack.onUploadCancelledByNoNetwork();
                }
            };

            // The tag is set only when one is given, so the request can later be matched by that
            // tag.
            if (uploadTag != null) {
                handler.setTag(uploadTag);
            }

            AsyncRestClient.getInstance().postLongTimeOut(context, "media/index:put", params, false, handler);
        } catch (IOException e) {
            // displayErrorIfNoFile only decides whether the warning is shown; the caller is told
            // of the failure through onUploadCancelledByError either way.
            if (displayErrorIfNoFile) {
                ErrorHelper.warning(e);
            }
            uploaderCallBack.onUploadCancelledByError();
        }
    }

    /**
     * Returns, as a JSON string in percent of the image, the largest centred square crop. For 200
     * by 100: topDelta = (200-100)/2 = 50, left = round(50/200*100) = 25, width =
     * round(100/200*100) = 50, giving {"top":0,"left":25,"width":50,"height":100}; 100 by 200
     * gives top 25, height 50 and full width.
     */
    public static String determineViewBoundsFromFilePath(int weight, int height) {
        // A zero dimension would make the ratios below divide by zero, so the whole frame is
        // returned instead.
        if (weight == 0 || height == 0) {
            return "{\"top\":0,\"left\":0,\"width\":100,\"height\":100}";
        }

        if (weight > height) {
            // (weight - height) / 2 is integer division, so Math.round gets an already whole
            // number.
            float topDelta = Math.round((weight - height) / 2);

            int topResult = 0;
            int leftResult = Math.round((float) topDelta / (float) weight * 100);
            int widthResult = Math.round((float) height / (float) weight * 100);
            int heightResult = 100;

            return "{" +
                    "\"top\":" + topResult + "," +
                    "\"left\":" + leftResult + "," +
                    "\"width\":" + widthResult + "," +
                    "\"height\":" + heightResult +
                    "}";
        } else {
            float leftDelta = Math.round((height - weight) / 2);

            int topResult = Math.round((float) leftDelta / (float) height * 100);
            int leftResult = 0;
            int widthResult = 100;
            int heightResult = Math.round((float) weight / (float) height * 100);

            return "{" +
                    "\"top\":" + topResult + "," +
                    "\"left\":" + leftResult + "," +
                    "\"width\":" + widthResult + "," +
                    "\"height\":" + heightResult +
                    "}";
        }
    }


    /**
     * Pairs a picked URI with its EXIF DateTime so a list of picks can be sorted. EXIF stores that
     * value as "YYYY:MM:DD HH:MM:SS", so comparing the strings orders them by time.
     */
    public static class EnhancedUri implements Comparable<EnhancedUri> {
        private static final String BACKCHAR = "\n";
        private static final String COLUMN_MARKER = "| ";

        String creationDate;
        String originalUriAsString;
        public Uri originalUri;

        EnhancedUri(String creationDate, String originalUriAsString, Uri originalUri) {
            this.creationDate = creationDate;
            this.originalUriAsString = originalUriAsString;
            this.originalUri = originalUri;
        }

        @Override
        public String toString() {
            String result = "+- TmpFileInfo -" + BACKCHAR;

            result += COLUMN_MARKER + "creationDate        :" + creationDate + BACKCHAR;
            result += COLUMN_MARKER + "originalUriAsString :" + originalUriAsString + BACKCHAR;

            result += "+---";

            return result;
        }

        @Override
        public int compareTo(@NonNull EnhancedUri o) {
            // Dated entries come first in ascending date order and undated ones after them; only
            // when both are undated does the URI string decide.
            if (this.creationDate != null) {
                if (o.creationDate != null) {
                    return this.creationDate.compareToIgnoreCase(o.creationDate);
                } else {
                    return -1;
                }
            } else {
                if (o.creationDate != null) {
                    return 1;
                } else {
                    // If neither has a creation date, compare by URI
                    return compareByUri(o);
                }
            }
        }

        /**
         * Same rule for URI strings: a null sorts after a non-null, and two nulls compare equal.
         */
        private int compareByUri(@NonNull EnhancedUri o) {
            if (this.originalUriAsString != null) {
                if (o.originalUriAsString != null) {
                    return this.originalUriAsString.compareToIgnoreCase(o.originalUriAsString);
                } else {
                    return -1;
                }
            } else {
                if (o.originalUriAsString != null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Runs synchronously: loadImageSync blocks until the image is decoded and written, and the
     * callback is invoked on the calling thread before this method returns.
     */
    public static void createTmpFileInfoFromUri(Context context, Uri imageUri, AfterTmpFileInfoCreated afterTmpFileInfoCreated) {
        int loadWidth = 0;
        int loadHeight = 0;

        try {
            // * SIZE *//
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the dimensions are read and no pixels are allocated; if
            // decoding fails, outWidth and outHeight are -1.
            options.inJustDecodeBounds = true;

            // Just here for reading the size metadata of the image.
            InputStream input = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }

            int width = options.outWidth;
            int height = options.outHeight;

            // Cap the longest side at 2500 px, keeping the ratio
            int newWidth;
            int newHeight;

            // For 4000 by 3000, the width becomes 2500 and the height round(3000 / (4000/2500)) =
            // round(3000/1.6) = 1875. A failed size read (-1, -1) passes through unchanged, and
            // the load below then ignores it.
            if (Math.max(width, height) > 2500) {
                if (width > height) {
                    newWidth = 2500;
                    newHeight = Math.round((float) height / ((float) width / 2500));
                } else {
                    newHeight = 2500;
                    newWidth = Math.round((float) width / ((float) height / 2500));
                }
            } else {
                newWidth = width;
                newHeight = height;
            }

            loadWidth = newWidth;
            loadHeight = newHeight;
        } catch (IOException e) {
            Log.e("RenraTix", ErrorHelper.exceptionToString(e));
        }

        // formatting the image, will check for resizing and applying
        // previously determined information
        Bitmap bitmap = getBitmapFromUriSync(imageUri.toString(), loadWidth, loadHeight);

        // Both a bitmap that could not be loaded and a file that could not be written end in
        // failed().
        if (bitmap != null) {
            TmpFileInfo tmpFileInfo = createTmpFileInfoFromBitmap(context, bitmap);
            if (tmpFileInfo != null) {
                afterTmpFileInfoCreated.succeeded(tmpFileInfo);
            } else {
                afterTmpFileInfoCreated.failed();
            }
        } else {
            afterTmpFileInfoCreated.failed();
        }

    }

    /**
     * creationDate stays null when the stream can't be opened, the image has no EXIF DateTime or
     * reading fails; an EnhancedUri is returned in every case, and such entries sort after dated
     * ones.
     */
    public static EnhancedUri getSortableEnhancedUriFromUri(Context context, Uri uri) {
        String creationDate = null;
        try {

            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input != null) {
                try {
                    // The stream is closed in finally, whether or not the EXIF read succeeds.
                    ExifInterface exifInterface = new ExifInterface(input);
                    creationDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                } finally {
                    input.close();
                }
            }
        } catch (IOException e) {
            Log.e("RenraTix", ErrorHelper.exceptionToString(e));
        }

        return new EnhancedUri(creationDate, uri.toString(), uri);
    }

    /**
     * EXACTLY scales the decoded image down to the target size, and considerExifParams applies the
     * EXIF orientation, so the bitmap comes out upright.
     */
    private static Bitmap getBitmapFromUriSync(String imageUriAsString, int loadWidth, int loadHeight) {
        // Load the image from the original uri.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .build();


        Bitmap loadedImage;

        String decodedUriAsString = Misc.fileUriDecode(imageUriAsString);

        // A target size is used only when both sides are positive, so 0 or -1 from a failed size
        // read selects the unsized load.
        if (loadWidth > 0 && loadHeight > 0) {
            loadedImage = imageLoader.loadImageSync(decodedUriAsString, new ImageSize(loadWidth, loadHeight), options);
        } else {
            loadedImage = imageLoader.loadImageSync(decodedUriAsString, options);
        }

        return loadedImage;
    }

    /**
     * Unlike the synchronous variant, NONE asks for no downscaling while decoding, and the bitmap
     * or failure is delivered to the listener instead of returned.
     */
    public static void getBitmapFromUriAsync(String imageUriAsString, int loadWidth, int loadHeight, ImageLoadingListener imageLoadingListener) {
        // Load the image from the original uri.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .build();

        String decodedUriAsString = Misc.fileUriDecode(imageUriAsString);


        if (loadWidth > 0 && loadHeight > 0) {
            imageLoader.loadImage(decodedUriAsString, new ImageSize(loadWidth, loadHeight), options, imageLoadingListener);
        } else {
            imageLoader.loadImage(decodedUriAsString, options, imageLoadingListener);
        }
    }

    /**
     * Width and height are read before writing, because writeBitmapToFileAndGetPath recycles the
     * bitmap. Returns null if the JPEG can't be written to the cache directory.
     */
    public static TmpFileInfo createTmpFileInfoFromBitmap(Context context, Bitmap bitmap) {
        int width;
        int height;

        String filePath = context.getCacheDir() + "/" + createTmpFileName(context) + ".jpg";
        String newFilePath;

        try {
            width = bitmap.getWidth();
            height = bitmap.getHeight();

            // Write bitmap in file at filePath
            newFilePath = writeBitmapToFileAndGetPath(bitmap, filePath);

            return new TmpFileInfo(width, height, newFilePath);
        } catch (IOException e) {
            ErrorHelper.warning(e);
            ErrorHelper.warning("Can't put bitmap to file (" + filePath + ")");
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 and then recycles it; the caller must not touch the
     * bitmap after this returns.
     */
    private static String writeBitmapToFileAndGetPath(Bitmap bitmap, String filePath) throws IOException {
        File file = new File(filePath);
        FileOutputStream fOutput = new FileOutputStream(file);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutput);
        fOutput.flush();
        fOutput.close();

        bitmap.recycle();

        return file.getAbsolutePath();
    }

    /**
     * The first non-null URI in ClipData wins, so a multi-select result yields only its first
     * image; otherwise getData is used. Returns null for a null intent or when neither holds a
     * URI.
     */
    public static Uri extractSingleUriFromIntent(Context context, Intent data) {
        if (data != null) {
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {

                    Uri uri = clipData.getItemAt(i).getUri();

                    if (uri != null) {
                        // Always get only first element
                        return uri;
                    }
                }
            }

            // If didn't find the Uri in clipData, try in rawData
            if (data.getData() != null) {
                return data.getData();
            }
        }

        return null;
    }

    /**
     * Receives the camera output URI before the camera starts, so the caller can keep it until the
     * activity result arrives.
     */
    public interface PreUploadCallBack {
        void savePhotoFileUri(Uri uri);
    }

    /**
     * Lets the caller add request fields and follow an upload's progress and outcome.
     */
    public interface UploaderCallBack {
        void fillRequestParams(RequestParams params, String filePath);

        void onProgress(long bytesWritten, long totalSize);

        void onSuccess(int weight, int width, String dominantColor, String hash, String url, String version);

        void onUploadCancelledByError();

        void onUploadCancelledByNoNetwork();
    }

    /**
     * Describes a JPEG written to the cache directory: width and height are the written bitmap's
     * pixels after any downscaling, and filePath is absolute.
     */
    public static class TmpFileInfo {
        private static final String BACKCHAR = "\n";
        private static final String COLUMN_MARKER = "| ";

        public int width;
        public int height;
        public String filePath;

        TmpFileInfo(int width, int height, String filePath) {
            this.width = width;
            this.height = height;
            this.filePath = filePath;
        }

        @Override
        public String toString() {
            String result = "+- TmpFileInfo -" + BACKCHAR;

            result += COLUMN_MARKER + "width        :" + width + BACKCHAR;
            result += COLUMN_MARKER + "height       :" + height + BACKCHAR;
            result += COLUMN_MARKER + "filePath     :" + filePath + BACKCHAR;

            result += "+---";

            return result;
        }
    }

    /**
     * Called once per createTmpFileInfoFromUri call, on the calling thread.
     */
    public interface AfterTmpFileInfoCreated {
        void succeeded(TmpFileInfo tmpFileInfo);

        void failed();
    }
}
