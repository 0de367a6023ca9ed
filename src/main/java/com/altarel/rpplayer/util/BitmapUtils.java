package com.altarel.rpplayer.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Writes the bitmap as a JPEG file named fileName in dirPath, creating the folder if needed.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName, String dirPath) {
        if (bitmap == null || !StringUtil.isStringValid(fileName) || !StringUtil.isStringValid(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "cannot create " + dirPath);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "save " + fileName + " failed: " + e);
            return false;
        }
    }
}
