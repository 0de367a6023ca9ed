/*
 * Returns the activity set by callers, falling back to ActivityUtil's current activity when none
 * is stored or the stored one is finishing; returns null if neither is available.
 */
package com.altarel.rpplayer.manager;

import android.app.Activity;

import com.altarel.rpplayer.util.ActivityUtil;

public class RPActivityManager {

    private Activity mCurrentActivity;
    private static RPActivityManager mInstance;

    private RPActivityManager(){
    }

    public static RPActivityManager getInstance(){
        if (mInstance == null){
            mInstance = new RPActivityManager();
        }
        return mInstance;
    }

    public void setCurrentActivity(Activity a){
        mCurrentActivity = a;
    }


    public Activity getActivity(){
        // isFinishing is checked on each call, so a stored activity that is finishing is passed
        // over without being cleared.
        if (mCurrentActivity != null && !mCurrentActivity.isFinishing()){
            return mCurrentActivity;
        }else{
            Activity c = ActivityUtil.getCurrentActivity();
            if (c != null){
                return c;
            }
        }
        return null;
    }
}
