package com.cybetia.kacylove.tools.Divers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: preferences, dialogs, sizes, dates and bitmaps.
 */
public class MyFunctions {

    /**
     * Every value of the app is kept in this one preferences file.
     */
    private static String PREFERENCES_NAME = "kacylove_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //region PREFERENCES
    //------------------------------------------------------------------------------------------------

    /**
     * Whole numbers are all stored as long, so an int written here reads back with the long
     * getValue. Booleans and Strings keep their type.
     */
    public static void setObjectSharedPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            editor.putLong(key, ((Number) value).longValue());
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    public static long getValue(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static boolean getValue(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    //endregion

    //region DIALOGS
    //------------------------------------------------------------------------------------------------

    /**
     * Alert with a single OK button that only closes it.
     */
    public static void myAlertMessage(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void mypopMessage(Context context, String message, String title, DialogInterface.OnClickListener okListener) {
        mypopMessage(context, message, title, "OK", "Annuler", okListener, null);
    }

    public static void mypopMessage(Context context, String message, String title, String okText, String cancelText,
                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        mypopMessage(context, message, title, okText, cancelText, okListener, cancelListener, true);
    }

    /**
     * Confirm dialog. A null cancelListener only closes the dialog. When cancelable is false, back
     * and a touch outside do not close it.
     */
    public static void mypopMessage(Context context, String message, String title, String okText, String cancelText,
                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
                                    boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .setCancelable(cancelable)
                .show();
    }

    //endregion

    //region SIZES, DATES, IDS
    //------------------------------------------------------------------------------------------------

    public static int convertDpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Formats epoch seconds with a SimpleDateFormat pattern, e.g. "dd/MM/yyyy".
     */
    public static String convertDateSecondsToString(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
    }

    /**
     * Great-circle distance in km between two points given in degrees (haversine).
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Looks up a string resource by its name. A name with no resource throws
     * Resources.NotFoundException.
     */
    public static String getLocalizedString(Context context, String key) {
        int stringId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return context.getResources().getString(stringId);
    }

    //endregion

    //region BITMAPS
    //------------------------------------------------------------------------------------------------

    /**
     * Shrinks a video frame before it is uploaded as a thumbnail.
     */
    public static Bitmap getBitmabCompressed(Bitmap bitmap) {
        return getBitmabCompressed(bitmap, -1, 700);
    }

    /**
     * Rotates by orientation (degrees from the media store, -1 when unknown) and scales down so
     * the longest side is at most maxSize.
     */
    public static Bitmap getBitmabCompressed(Bitmap bitmap, int orientation, int maxSize) {
        if (orientation > 0) {
            bitmap = rotate(bitmap, orientation);
        }
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            bitmap = getResizedBitmap(bitmap, maxSize);
        }
        return bitmap;
    }

    /**
     * Scales so the longest side is maxSize, keeping the aspect ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            height = Math.max(1, height * maxSize / width);
            width = maxSize;
        } else {
            width = Math.max(1, width * maxSize / height);
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap to cover newWidth x newHeight and crops the overflow around the center.
     * Always returns a new bitmap.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    /**
     * Center-crops the bitmap to width x height and rounds its corners by radius dp.
     */
    public static RoundedBitmapDrawable getRoundedDrawable(Context context, Bitmap bitmap, int width, int height, int radius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), scaleCenterCrop(bitmap, height, width));
        drawable.setCornerRadius(convertDpToPixel(radius, context));
        return drawable;
    }

    //endregion
}
