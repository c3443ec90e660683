/*
 * Static helpers for the app's screens: formatting dates, counts and labels from resources,
 * building progress and alert dialogs, sizing dialog windows, reading screen density, size and
 * orientation, and showing, hiding or watching the soft keyboard. Bitmap decoding works in two
 * steps. createBitmapOptions with justDecodeBounds set gives options for a bounds-only decode, and
 * requiresInSampleSize reports that state. calculateInSampleSize then turns outWidth and outHeight
 * into a sample size and clears the bounds flag, so the same options serve the full decode.
 * getBitmapRotateMatrix maps an EXIF orientation to a rotation or mirror matrix, and the only
 * state kept is the shared date format.
 */
package com.allero.privatebrowser.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.toolbox.DownloadManager;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class UiUtils {
    public static final String TAG = UiUtils.class.getName();

    public enum MediaType{
        IMAGE, VIDEO
    }

    /**
     * The pattern gives an abbreviated month name, a two-digit day, a four-digit year and a
     * 12-hour time with an AM/PM marker, in the device's default locale.
     */
    public static final DateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy h:mm aa");
    public static String formatDisplayDate(long time){
        return DISPLAY_DATE_FORMAT.format(new Date(time));
    }

    /**
     * Replaces whatever sits in the R.id.container view with the fragment, sliding it in from the
     * right. The last two animators play only when a back-stack pop reverses the transaction, and
     * this call adds nothing to the back stack.
     */
    public static void fragmentTransition(FragmentManager fm, Fragment fragment) {

        fm.beginTransaction()
                .setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left,
                        R.animator.enter_from_left, R.animator.exit_to_right)
                .replace(R.id.container, fragment, null)
                .commit();
    }

    /**
     * Returns null when there is no preferred config and no bounds-only pass is wanted, so callers
     * can hand the result straight to BitmapFactory, which decodes with defaults for null options.
     */
    public static BitmapFactory.Options createBitmapOptions(Bitmap.Config preferredConfig, boolean justDecodeBounds){
        boolean hasConfig = preferredConfig != null;
        BitmapFactory.Options options = null;
        if(justDecodeBounds || hasConfig) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justDecodeBounds;
            if(hasConfig){
                options.inPreferredConfig = preferredConfig;
            }
        }
        return options;
    }

    /**
     * Maps an ExifInterface orientation tag to the matrix that undoes it. Plain rotations become
     * setRotate, and mirrored cases combine a rotation with postScale(-1, 1), which applies the
     * horizontal mirror after the rotation. Values not listed, including ORIENTATION_UNDEFINED,
     * fall through and leave the identity matrix.
     */
    public static Matrix getBitmapRotateMatrix(int orientationEnum){
        Matrix matrix = new Matrix();
        switch(orientationEnum){
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // -90 degrees is the same turn as 270.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Rotating 180 and then mirroring horizontally leaves a vertical mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
        }
        return matrix;
    }

    /**
     * Example: "/a/photo.png" at 200 by 100 gives "photo-200x100.jpeg". getBaseName drops both the
     * directory and the extension, so the result is a bare name, not a path.
     */
    public static String getThumbFilenameFromDimens(String filename, int width, int height){
        return FilenameUtils.getBaseName(filename)
                + "-" + width + "x" + height+ ".jpeg";
    }


    /**
     * Unlike the dimension variant, this returns an absolute path inside parent with only the
     * extension swapped: "clip.mp4" under /x becomes /x/clip.jpeg.
     */
    public static String getFullThumbFilenameFromOrigFilname(String origFilename, File parent){
        return new File(parent, FilenameUtils.getBaseName(origFilename)
                + ".jpeg")
                .getAbsolutePath();
    }

    /**
     * Non-cancelable by default.
     */
    public static ProgressDialog createProgressDialog(Context context, String message){
        return createProgressDialog(context, message, false);
    }

    /**
     * Builds a determinate horizontal bar running from 0 to 100. The empty number format hides the
     * numeric counter text beside the bar.
     */
    public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressNumberFormat("");
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // The listener returns true for every back key event, down and up, so back never closes
        // the dialog. Even when cancelable is true, only a touch outside can cancel it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean needsSuper = true;
                // consume the back key
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    needsSuper = false;
                    Timber.v("overriding onBackPress");
                }
                return !needsSuper;
            }
        });

        return dialog;
    }

    /**
     * Converts a mime type to compress format if possible
     * @param mimeType input mime type
     * @return compress format or null
     */
    public static Bitmap.CompressFormat compressFormatFromMimeType(String mimeType){

        // Only the exact lowercase strings image/jpeg and image/png match; anything else, such as
        // image/webp or IMAGE/JPEG, yields null.
        if(mimeType != null && !TextUtils.isEmpty(mimeType)){
            if(mimeType.equals("image/jpeg")){
                return Bitmap.CompressFormat.JPEG;
            } else if(mimeType.equals("image/png")) {
                return Bitmap.CompressFormat.PNG;
            }
        }
        return null;
    }

    /**
     * Size the dialog to the screen minus the activity margins
     * @param res resources
     * @param window activity window
     */
    public static void setupDialogActivityWindow(Resources res, Window window){
        // heightPixels and widthPixels are the current display size in pixels, so the layout
        // follows the current orientation.
        DisplayMetrics dm = res.getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        int dialogMargin = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // Width loses one margin while height loses two: a 1080 by 1920 screen with a 32 px margin
        // gives a 1048 by 1856 window.
        screenWidth -= dialogMargin;
        screenHeight -=  (2 * dialogMargin);

        window.setLayout(screenWidth, screenHeight);
    }

    public static void showDiskFullDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.unable_to_import))
                .setMessage(context.getString(R.string.no_free_space_message))
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Buckets the density scale by its lower bound: 2.625 lands in xhdpi and 0.75 in ldpi. The
     * checks run from the highest value down, so each return is the first threshold reached.
     */
    public static String getDensityName(Context mContext) {
        float density = mContext.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static String getSizeName(Context context){
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // screenLayout packs several fields. Masking keeps just the size bits, so the long/short
        // or layout-direction flags do not change the match.
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (size){
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static String getSelectedQuantityString(Resources res,
                                                   int selectedItems) {
        // The quantity string is chosen by the plural category of the count and then used as a
        // MessageFormat pattern, so its placeholder receives the count. Any single quote in the
        // resource text is read as MessageFormat quoting.
        String itemsText = res.getQuantityString(R.plurals.items_selected, selectedItems);
        return MessageFormat.format(itemsText, selectedItems);
    }

    @NonNull
    public static String getGalleryActionBarTitle(Resources res, int selectionCount) {
        String displayText;
        // Zero gets its own string instead of the plural resource, which handles every other
        // count.
        if(selectionCount == 0){
            displayText = res.getString(R.string.no_items);
        } else {
            String itemsText = res.getQuantityString(R.plurals.selected_title, selectionCount);
            displayText = MessageFormat.format(itemsText, selectionCount);
        }
        return displayText;
    }

    @Nullable
    public static MediaType getMediaTypeFromFileName(String fileName){
        // getFileExtensionFromUrl accepts plain file names as well as URLs. A name whose extension
        // has no known MIME type gives a null result.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String fileMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        return getMediaTypeFromMime(fileMime);
    }

    @Nullable
    public static MediaType getMediaTypeFromMime(String mediaMime){
        if(mediaMime == null){
            return null;
        }
        // These are substring checks, so any MIME containing image, such as image/png, counts as
        // IMAGE. Image is tested before video, and text/html yields null.
        if(mediaMime.contains("image")){
            return MediaType.IMAGE;
        }
        if(mediaMime.contains("video")){
            return MediaType.VIDEO;
        }
        return null;
    }

    public static String getMimeTypeFromFilePath(String filePath){
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

    public static GridLayoutManager getGridLayoutManager(Context context){

        // The column count comes from a resource integer, so it can differ per screen
        // configuration. The grid scrolls vertically and is not reversed.
        return new GridLayoutManager(context,
                context.getResources().getInteger(R.integer.gallery_span_count), LinearLayoutManager.VERTICAL, false);
    }

    public static int getScreenWidth(Context context){
        return getScreenPoint(context).x;
    }

    /**
     * Reads the size of the default display through the window service into a new Point.
     */
    public static Point getScreenPoint(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void unlockScreenOrientation(Activity activity) {
        // Hands the orientation choice back to the system, undoing lockToCurrentOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void lockToCurrentOrientation(Activity activity) {
        // Any orientation other than landscape, including undefined, locks to portrait. The sensor
        // variants still allow the 180-degree flip within the chosen orientation.
        final int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public interface KeyboardListener{
        void onShowKeyboard(int keyboardSize);

        void onHideKeyboard();
    }

    /**
     * Attaches a global layout listener to contentView. It runs on every layout pass, so the
     * listener may hear onHideKeyboard or onShowKeyboard many times in a row with the same state.
     */
    public static void registerKeyboardListener(final Activity activity,
                                                final ViewGroup contentView,
                                                final KeyboardListener keyboardListener){
        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // determine keyboard visibility
                int nbHeightId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                // getIdentifier returns 0 when the platform has no such dimen, so a missing bar
                // counts as zero height.
                int navigationBarHeight = 0;
                if (nbHeightId > 0) {
                    navigationBarHeight = activity.getResources().getDimensionPixelSize(nbHeightId);
                }

                int sbHeightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = 0;
                if (sbHeightId > 0) {
                    statusBarHeight = activity.getResources().getDimensionPixelSize(sbHeightId);
                }

                Rect r = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(r);

                // Whatever the visible frame lacks beyond the two bars is taken as keyboard. With
                // a root of 2000 and bars of 50 and 100, a visible height of 1850 gives 0 and a
                // hide; a visible height of 1000 gives 850 and a show.
                int keyboardSize = contentView.getRootView().getHeight() - (statusBarHeight + navigationBarHeight)
                        - r.height();

                if (keyboardSize <= 0) {
                    keyboardListener.onHideKeyboard();
                } else {
                    keyboardListener.onShowKeyboard(keyboardSize);
                }
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown; the window token ties the request to
        // the EditText's window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(View v, Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Surface rotations are named as orientations: 0 as portrait, 90 as landscape, and 180 and 270
     * as their reverse forms. Any other value reads as unknown, and the results are only labels.
     */
    public static String rotationToString(int rotation) {
        switch(rotation){
            case Surface.ROTATION_0:
                return "SCREEN_ORIENTATION_PORTRAIT";
            case Surface.ROTATION_90:
                return "SCREEN_ORIENTATION_LANDSCAPE";
            case Surface.ROTATION_180:
                return "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
            case Surface.ROTATION_270:
                return "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
            default:
                return "SCREEN_ORIENTATION_UNKNOWN";
        }
    }

    public static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options, boolean useExactBound) {
        // Uses the outWidth and outHeight left by a bounds-only decode, so it must run after that
        // decode.
        calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, useExactBound);
    }

    /**
     * Calculates the inSampleSize needed to scale an image down to the requested bounds
     * and stores it in the options.
     */
    public static void calculateInSampleSize(
            int reqWidth, int reqHeight, int width, int height, BitmapFactory.Options options, boolean useExactBound) {
        // The sample size stays 1 when the image already fits both bounds, and a zero bound means
        // only the other ratio counts. Example: 4000 by 3000 into 1000 by 1000 gives ratios 4 and
        // 3. The default takes the smaller, 3, so one side may still exceed its bound, while
        // useExactBound takes 4. Ratios are floored, and a result below 1 makes BitmapFactory
        // decode at full size.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if(reqHeight == 0){
                inSampleSize =(int) Math.floor((float)width / (float)reqWidth);
            } else if(reqWidth == 0){
                inSampleSize = (int) Math.floor((float)height / (float)reqHeight);
            } else {
                // Calculate ratios of height and width to requested height and width
                int widthRatio = (int)Math.floor((float)width / (float)reqWidth);
                int heightRatio = (int)Math.floor((float)height / (float)reqHeight);

                if(!useExactBound) {
                    inSampleSize = Math.min(widthRatio, heightRatio);
                } else {
                    inSampleSize = Math.max(widthRatio, heightRatio);
                }
            }
        }
        options.inSampleSize = inSampleSize;
        // Clears the bounds flag so the same options object now drives the real decode.
        options.inJustDecodeBounds = false;
    }

    public static boolean requiresInSampleSize(BitmapFactory.Options options){
        // True only for options still set up for a bounds-only pass, which is the state
        // calculateInSampleSize expects and then resets.
        return options != null && options.inJustDecodeBounds;
    }

    @NonNull
    public static String getQueueSizeLabel(int queueSize, Resources res) {
        // Downloads beyond DownloadManager.N_THREADS are reported as waiting. With a limit of 3
        // and a queue of 5, the label reads 3, the plural word, then "and 2 waiting to start." A
        // queue of 0 shows 0 with no waiting part.
        int visibleDloads = Math.min(queueSize, DownloadManager.N_THREADS);
        int hiddenDloads = Math.max(0, queueSize - DownloadManager.N_THREADS);

        String text = visibleDloads + " " + res.getQuantityString(R.plurals.downloads, visibleDloads);

        if(hiddenDloads > 0){
            text += " and " + hiddenDloads + " waiting to start.";
        }
        return text;
    }
}
