/*
 * Reads screen size, orientation and density from the WindowManager and Resources, converts
 * between dp and px, and looks up a camera JPEG output size. The screen width is cached in
 * Constants.SCREEN_WIDTH after its first positive result, and the camera size in
 * CAMERA_LARGEST_SIZE after its first non-null result; later calls then skip the Context.
 * getSmallestWidthDPi and getVideoItemSize build on getScreenWidth and so use that cache. Width
 * and height are reported as for rotation 0 or 180, by swapping the metrics when the display is
 * turned 90 or 270 degrees.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.altarel.rpplayer.config.Constants;

/**
 * Display utility methods
 */
public class DisplayUtil {
    private static final String TAG = "DisplayUtil";
    /**
     * Set by getCameraLargestSize and shared across all callers for the life of the process.
     */
    private static Size CAMERA_LARGEST_SIZE;

    public static int getScreenWidth(Context context) {
        WindowManager wm = null;
        // Once a positive width is cached, the context and the current rotation are no longer
        // consulted.
        if (Constants.SCREEN_WIDTH > 0)
            return Constants.SCREEN_WIDTH;
        wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dummDm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dummDm);

            int width = dummDm.widthPixels;
            int height = dummDm.heightPixels;
            int densityDpi = dummDm.densityDpi;
            float density = dummDm.density;
            float scaledDensity = dummDm.scaledDensity;
            final int rotation = wm.getDefaultDisplay().getRotation();
            // Example: a display turned 90 degrees whose metrics read 2340x1080 caches 1080, the
            // width at rotation 0.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                width = height;
            }

            return Constants.SCREEN_WIDTH = width;
        }

        // Nothing is cached here, so the next call tries again.
        return 0;
    }

    /**
     * Not cached, unlike the width. At 90 or 270 degrees it returns widthPixels, so 2340x1080
     * gives 2340.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = null;
        wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {

            DisplayMetrics dummDm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dummDm);

            int width = dummDm.widthPixels;
            int height = dummDm.heightPixels;

            final int rotation = wm.getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                return width;
            }

            return height;
        }

        return 0;
    }

    public static float getSmallestWidthDPi(Context context) {
        DisplayMetrics dummDm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(dummDm);

        int h = getScreenHeight(context);
        int w = getScreenWidth(context);

        // Example: 1080 px and 2340 px at density 2.75 give about 392.7 and 850.9, so the result
        // is 392.7.
        float dpiHeight = h / dummDm.density;
        float dpiWidth = w / dummDm.density;
        if (dpiWidth < dpiHeight) {
            return dpiWidth;
        }

        return dpiHeight;
    }

    public static int getVideoItemSize(Context context) {
        // Integer arithmetic. Example: a width of 1080 gives 360 - 48 = 312.
        return getScreenWidth(context) / 3 - 48;
    }

    public static Size getCameraLargestSize(Context context){
        // A null result is not stored, so a failed lookup is retried on the next call.
        if (CAMERA_LARGEST_SIZE == null){
            CAMERA_LARGEST_SIZE = getMatchingSize2(context);
        }
        return CAMERA_LARGEST_SIZE;
    }

    private static Size getMatchingSize2(Context context) {
        try {
            Size largest = null;
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = cameraManager.getCameraIdList();

            if (cameraIdList.length > 0) {
                // Only the first camera id is examined.
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdList[0]);
                Size[] outputSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);

                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height =  displayMetrics.heightPixels;
                Log.i(TAG, "size: "+outputSizes.length);
                // Returns the first JPEG output size in the list, without comparing it against the
                // other sizes.
                largest = outputSizes[0];
                return largest;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reached when no camera is listed or the camera service throws CameraAccessException.
        return null;
    }


    public static int getScreenOrientation(Context context){
        return context.getResources().getConfiguration().orientation;
    }

    public static int getScreenNaturalOrientation(Context context) {
        int result;
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The first branch covers a device whose rotation 0 is portrait: a tall screen at 0 or 180
        // degrees, or a wide one at 90 or 270. Example: rotation 90 with metrics 2340x1080 gives
        // LANDSCAPE.
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("DisplayUtil", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Covers a device whose rotation 0 is landscape, and also a square screen. Example:
            // rotation 90 with metrics 1600x2560 gives PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("DisplayUtil", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return result;
    }

    /**
     * Device independent digital units to screen pixels
     * @param context The application context.
     * @param dpValue Value to be converted.
     * @return Pixel value.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest. Example: 5 dp at
        // density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Convert screen pixels to device independent digital units
     * @param context The application context.
     * @param pxValue Value to be converted.
     * @return  Device independent digital units.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as dip2px. Example: 100 px at density 2.75 gives 36.36 + 0.5, which
        // becomes 36.
        return (int) (pxValue / scale + 0.5f);
    }
}
