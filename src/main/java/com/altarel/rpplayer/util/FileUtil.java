/*
 * Static helpers for Android file handling: they build the app's download folder path, split and
 * clean file names, measure and format file sizes, and pick the next free numeric suffix in a
 * directory. They can also check that a folder exists or create it, and report free space on the
 * data partition. After a file is written, sendFileBroadcast asks the media scanner to index it,
 * using the application instance from MyApplication. The class keeps no state, so its methods can
 * be called in any order.
 */
package com.altarel.rpplayer.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.altarel.rpplayer.MyApplication;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {
    public static String getAPPDefaultLocation(){
        // Appends "/RealPlayer/" to the public Downloads directory; the trailing slash lets a file
        // name be added directly.
        return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/RealPlayer/";
    }

    /**
     * 获取文件的扩展名
     *
     * @param fileName 输入文件名
     * @return 扩展名
     */
    public static String getExtension(String fileName) {
        // Input that StringUtil rejects yields an empty string rather than null.
        if (!StringUtil.isStringValid(fileName)) {
            return "";
        }
        // Returns the text from the last dot onward, dot included: "clip.mp4" gives ".mp4". A name
        // with no dot has no extension.
        int dot = fileName.lastIndexOf(".");
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * 获取文件长度
     *
     * @param filePath 文件路径
     * @return 文件长度
     */
    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        // File.length gives 0 when the file does not exist, so a missing file and an empty file
        // look the same here.
        return file.length();
    }

    /**
     * 将文件的长度由long转换为String
     */
    public static String formatFileSize(long length) {
        // Zero and negative sizes return "0" with no unit; this also keeps log10 away from zero,
        // where it is negative infinity.
        if (length <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the whole part of log base 1024 of the size. For example, 1536 gives
        // about 1.06, so index 1 and 1536/1024 = 1.5, shown as "1.5 KB"; 1023 gives index 0, shown
        // as "1,023 B".
        int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
        // The pattern adds thousands separators and keeps at most one decimal digit.
        return new DecimalFormat("#,##0.#").format(length / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups];
    }

    /**
     * 获取指定目录下的文件当前编号
     *
     * @param baseName 所查询前缀
     * @param dir      指定目录
     * @return 当前编号
     */
    public static int findUniqueSufix(String baseName, File dir) {
        // listFiles returns null when dir is not a readable directory; that case returns 0, not 1.
        File[] imagedirs = dir.listFiles();
        if (imagedirs == null) {
            return 0;
        }
        int maxfilenum = 0;

        for (File f : imagedirs) {
            String s = f.getName();
            if (!s.startsWith(baseName)) {
                continue;
            }
            int i;
            int curnum = 0;
            // Reads the run of digits right after the prefix. With baseName "img" and files
            // "img7.jpg" and "img12.png", the values are 7 and 12, so the method returns 13; a
            // match with no digits counts as 0.
            for (i = baseName.length(); i < s.length() && Character.isDigit(s.charAt(i)); i++) {
                curnum = curnum * 10 + s.charAt(i) - '0';
            }
            maxfilenum = Math.max(maxfilenum, curnum);
        }
        return maxfilenum + 1;
    }

    /**
     * 检测指定目录是否存在
     *
     * @param path 指定目录
     * @return 是否存在
     */
    public static boolean folderIsExist(String path) {

        File file = new File(path);
        // Creates the directory tree when the path is missing; true means the path already existed
        // (even as a plain file) or mkdirs succeeded.
        if (file.exists()) {
            return true;
        }

        return file.mkdirs();
    }

    /**
     * 检测指定文件是否存在
     *
     * @param path 文件路径
     * @return 是否存在
     */
    public static boolean fileIsExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * @return 返回可用字节
     */
    public static long getAvailBytesforLocalStorage() {
            // Measures the internal data partition, not the external storage used by
            // getAPPDefaultLocation; block size times available blocks gives the free bytes.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

    }

    /**
     * 刷新filepath对应的文件
     *
     * @param filepath 文件路径
     */
    public static void sendFileBroadcast(String filepath) {
        // Asks the media scanner to index this one file so media queries can find it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filepath)));
        MyApplication.getInstance().sendBroadcast(intent);
    }

    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Cuts at the last dot, so "a.b.mp4" gives "a.b"; a name with no dot, null, or empty
            // is returned unchanged.
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }
    /**
     * 去除非法字符
     *
     * @param name 输入字符串
     */
    public static String removeIllegalString(String name) {
        // Input that StringUtil rejects is returned unchanged.
        if (!StringUtil.isStringValid(name)) {
            return name;
        }

        String newString = name;

        // Each of \ / : * ? " < > | is deleted outright, not replaced; for example "a:b?.mp4"
        // becomes "ab.mp4".
        if (newString.contains("\\"))
            newString = newString.replace("\\", "");

        if (newString.contains("/"))
            newString = newString.replace("/", "");

        if (newString.contains(":"))
            newString = newString.replace(":", "");

        if (newString.contains("*"))
            newString = newString.replace("*", "");

        if (newString.contains("?"))
            newString = newString.replace("?", "");

        if (newString.contains("\""))
            newString = newString.replace("\"", "");

        if (newString.contains("<"))
            newString = newString.replace("<", "");

        if (newString.contains(">"))
            newString = newString.replace(">", "");

        if (newString.contains("|"))
            newString = newString.replace("|", "");

        return newString;
    }
}
