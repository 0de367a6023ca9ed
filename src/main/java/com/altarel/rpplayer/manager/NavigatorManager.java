/*
 * Routes tab clicks to the listener registered for that tab id, one listener per id, with a later
 * registration replacing an earlier one. clear drops every listener and the singleton, so the next
 * getInstance starts with an empty map; the Context is not kept.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NavigatorManager{
    private static final String TAG = NavigatorManager.class.getSimpleName();
    private static NavigatorManager mInstance;
    private Map<Integer, NavigatorListener> mNaviNotifyMap = new HashMap<>();

    private NavigatorManager(Context context){

    }

    public static NavigatorManager getInstance(Context c){
        if(mInstance == null){
            mInstance = new NavigatorManager(c);
        }
        return mInstance;
    }

    public void setNavigateListener(int tabId, NavigatorListener l){
        // -1 means no tab
        if(tabId == -1){
            return;
        }
        mNaviNotifyMap.put(tabId, l);
    }

    public void clickNav(int tabId){
        // A click on an id with no listener is only logged.
        NavigatorListener l = mNaviNotifyMap.get(tabId);
        if(l != null){
            l.navClicked(tabId);
        }else{
            Log.i(TAG, tabId + " cannot find listener");
        }
    }

    public void clear(){
        mNaviNotifyMap.clear();
        // A reference kept from before clear must not be used again, since its map is now null.
        mNaviNotifyMap = null;
        mInstance = null;
    }

    public interface NavigatorListener{

        void navClicked(int tabId);

    }
}
