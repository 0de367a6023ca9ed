/*
 * Walks external storage on a background thread and reports the files whose extension matches the
 * list a subclass returns from fileTypes. scan() hands a ScanRunnable to AsyncTask's default
 * executor. That runnable recurses from the storage root through listFiles and then calls
 * scanFinished. The optional listener gets logPath for each visited entry and scanned for each
 * match. Every callback runs on the background thread, not the main thread, and reads the listener
 * at that moment, so set it before calling scan().
 */
package com.altarel.rpplayer.library.scan;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * @description: 扫描本地媒体文件
 */
public abstract class ScanEngine{
    private static final File ROOT = Environment.getExternalStorageDirectory();
    private static final String TAG = ScanEngine.class.getSimpleName();
    /**
     * May stay null; each callback site checks it, so a scan without a listener walks the tree and
     * reports nothing.
     */
    private ScanEngine.ScanListener mScanListener;

    public void setScanListener(ScanListener scanListener){
        this.mScanListener = scanListener;
    }

    public void scan(){
        AsyncTask.execute(new ScanRunnable());
    }

    private void listFiles(File file){
        if(file.isDirectory()){
            if(mScanListener != null){
                // A subdirectory is logged twice: once in its parent's loop and again here when
                // the walk enters it.
                mScanListener.logPath(file.getPath());
            }
            // A directory holding a .nomedia file is logged but neither listed nor descended into,
            // so its whole subtree is skipped.
            if(hasNoMedia(file)){
                return;
            }
            File[] childFiles = file.listFiles();
            // File.listFiles gives null when the directory cannot be read; the walk then skips it
            // quietly.
            if(childFiles == null){
                return;
            }
            for(File child : childFiles){
                if(mScanListener != null){
                    mScanListener.logPath(child.getPath());
                }
                String name = child.getName();
                if(child.isDirectory()){
                    // Names starting with a dot are treated as hidden, and their whole subtree is
                    // skipped.
                    if(!name.startsWith(".")){
                        listFiles(child);
                    }
                }else{
                    if(!name.startsWith(".") && name.contains(".")){
                        // The postfix keeps the dot and starts at the last one, e.g. "clip.RMVB"
                        // gives ".RMVB" and "show.part1.rm" gives ".rm".
                        String postfix = name.substring(name.lastIndexOf("."), name.length());
                        if(containsTypes(postfix)){
                            if(mScanListener != null){
                                mScanListener.scanned(child.getPath());
                            }
                        }
                    }
                }
            }
        }else{
            // This branch is reached only when the root itself is not a directory; here a
            // dot-leading name is not excluded.
            if(mScanListener != null){
                mScanListener.logPath(file.getPath());
            }
            String name = file.getName();
            String postfix = null;
            if(name.lastIndexOf(".") > -1){
                postfix = name.substring(name.lastIndexOf("."), name.length());
            }
            if(postfix != null && containsTypes(postfix)){
                if(mScanListener != null){
                    mScanListener.scanned(file.getPath());
                }
            }
        }
    }

    public abstract String[] fileTypes();

    private boolean containsTypes(String postfix){
        // fileTypes() is called again for every candidate file, so a subclass that builds a new
        // array allocates one per check.
        String[] fileTypes = fileTypes();
        for(String type : fileTypes){
            // Matching ignores case, e.g. ".RA" matches ".ra"; a postfix such as ".ram" does not
            // match ".ra".
            if(type.equalsIgnoreCase(postfix)){
                return true;
            }
        }
        return false;
    }

    private boolean hasNoMedia(File dir){
        if(dir.isDirectory()){
            File noMediaFile = new File(dir.getAbsolutePath(), ".nomedia");
            return noMediaFile.exists();
        }
        return false;
    }

    private class ScanRunnable implements Runnable{
        @Override
        public void run(){
            // scanFinished follows only after the whole recursive walk has returned.
            listFiles(ROOT);
            if(mScanListener != null){
                mScanListener.scanFinished();
            }
        }
    }

    public interface ScanListener{

        void scanFinished();

        void logPath(String path);

        void scanned(String path);
    }
}
