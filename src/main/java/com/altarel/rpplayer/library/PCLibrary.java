/*
 * Holds video lists per PC id in memory and answers existence, lookup, uploaded and keyword-search
 * queries for a given PC. updateVideoList stores or removes a PC's list and rebuilds that PC's
 * map, keyed by source id, of items uploaded from this app instance. isUploaded reads that map and
 * addUploadedVideo extends it. Searches filter the stored list or its favorites, then sortContents
 * orders the matches; parseKeywords and sortContents are static and work on any list. setContext
 * must precede favorites calls, and mHasUpdated changes how lookups answer before the first list
 * arrives.
 */
package com.altarel.rpplayer.library;

import android.content.Context;
import android.util.Log;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PCLibrary
{
    private static final String TAG = "PCLibrary";
    private static PCLibrary INST;
    private static Object LOCK = new Object();
    /**
     * Only stored and returned here; no query in this class reads it.
     */
    private String mCurrentPcId = null;
    /**
     * PC id to the last list stored for it, held as the same list object the caller passed.
     */
    private HashMap<String, List<DeviceMediaInfo.MediaInfo>> mDevice2VideoListMap = new HashMap<>();
    /**
     * PC id to a map from source id to the items uploaded from this app instance for that PC.
     */
    private HashMap< String, HashMap<String, DeviceMediaInfo.MediaInfo>> mUploadedContentMap = new HashMap<>();
    private Context mContext = null;
    /**
     * False until the first non-empty updateVideoList; removing lists later does not reset it.
     */
    private boolean mHasUpdated = false;

    private static Comparator<DeviceMediaInfo.MediaInfo> DateComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo o1, DeviceMediaInfo.MediaInfo o2) {
            return Long.compare(o2.getAddDate(), o1.getAddDate());
        }
    };

    /**
     * Used for LAST_PLAYED: most recent modification date first.
     */
    private static Comparator<DeviceMediaInfo.MediaInfo> VisitComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo o1, DeviceMediaInfo.MediaInfo o2) {
            return Long.compare(o2.getModDate(), o1.getModDate());
        }
    };

    /**
     * Falls back to the file name when the title fails the validity check, then uses
     * case-sensitive compareTo: an untitled "a.mp4" against title "Zoo" is positive, since 'a'
     * (97) follows 'Z' (90), so Zoo sorts first.
     */
    private static Comparator<DeviceMediaInfo.MediaInfo> TitleComparator = new Comparator<DeviceMediaInfo.MediaInfo>() {
        @Override
        public int compare(DeviceMediaInfo.MediaInfo o1, DeviceMediaInfo.MediaInfo o2) {
            String title1 = (StringUtil.isStringValid(o1.getTitle())?o1.getTitle():o1.getFileName());
            String title2 = (StringUtil.isStringValid(o2.getTitle())?o2.getTitle():o2.getFileName());

            return title1.compareTo(title2);
        }
    };

    /**
     * Lazily creates the single instance; the null check is repeated under the lock so two racing
     * callers create only one.
     */
    public static PCLibrary getInstance() {
        if (INST == null) {
            synchronized (LOCK) {
                if (INST == null) {
                    INST = new PCLibrary();
                }
            }
        }

        return INST;
    }

    private PCLibrary() {

    }

    public String getCurrentComputerId() {
        return mCurrentPcId;
    }

    public void setCurrentComputerId(String pcId) {
        mCurrentPcId = pcId;
    }

    public boolean isExist(String pcId, String id) {
        if (StringUtil.isStringValid(pcId) && StringUtil.isStringValid(id)) {

            // Before any list has been stored, every pair of valid ids is reported as existing;
            // after that, an unknown PC gives false.
            if (!mHasUpdated)
                return true;

            List<DeviceMediaInfo.MediaInfo> videoList;

            // Only the map read is locked; the list itself is scanned outside the lock.
            synchronized (mDevice2VideoListMap) {
                videoList = mDevice2VideoListMap.get(pcId);
            }

            if (videoList == null)
                return false;

            for (DeviceMediaInfo.MediaInfo mediaInfo : videoList) {
                if (id.equals(mediaInfo.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public DeviceMediaInfo.MediaInfo getMediaInfo(String pcId, String id) {
        if (StringUtil.isStringValid(pcId) && StringUtil.isStringValid(id)) {

            // Unlike isExist, nothing is found before the first update.
            if (!mHasUpdated)
                return null;

            List<DeviceMediaInfo.MediaInfo> videoList;

            synchronized (mDevice2VideoListMap) {
                videoList = mDevice2VideoListMap.get(pcId);
            }

            if (videoList == null)
                return null;

            for (DeviceMediaInfo.MediaInfo mediaInfo : videoList) {
                if (id.equals(mediaInfo.getId())) {
                    return mediaInfo;
                }
            }
        }

        return null;
    }

    public void updateVideoList(String pcId, List<DeviceMediaInfo.MediaInfo> videoList) {
        if (!StringUtil.isStringValid(pcId))
            return;

        // A null or empty list drops the PC entirely, including uploaded entries from
        // addUploadedVideo, and leaves mHasUpdated unchanged.
        if (videoList == null || videoList.isEmpty()) {
            synchronized (mDevice2VideoListMap) {
                mDevice2VideoListMap.remove(pcId);
            }

            synchronized (mUploadedContentMap) {
                mUploadedContentMap.remove(pcId);
            }

            Log.d(TAG, "remove pc videolist " + pcId);
        }
        else {
            synchronized (mDevice2VideoListMap) {
                mDevice2VideoListMap.put(pcId, videoList);
            }

            mHasUpdated = true;

            Log.d(TAG, "add pc videolist " + pcId);

            // The uploaded map for this PC is rebuilt from scratch, so earlier addUploadedVideo
            // entries remain only if the new list has an item with that source id.
            HashMap<String, DeviceMediaInfo.MediaInfo> map = new HashMap<>();
            String instId = AppProperties.getInstanceId();

            for (DeviceMediaInfo.MediaInfo item : videoList) {
                String source = item.getSource();

                // An item counts as uploaded when its source equals this app's instance id,
                // ignoring case; a later item with the same source id replaces an earlier one.
                if (StringUtil.isStringValid(source) && instId.equalsIgnoreCase(source)) {
                    map.put(item.getSourceId(), item);
                }
            }

            synchronized (mUploadedContentMap) {
                mUploadedContentMap.put(pcId, map);
            }
        }
    }

    /**
     * Looks up a source id within this PC's map; an unknown PC or an invalid id gives false.
     */
    public boolean isUploaded(String pcId , String id) {
        if (StringUtil.isStringValid(pcId) && StringUtil.isStringValid(id)) {
            synchronized (mUploadedContentMap) {
                HashMap<String, DeviceMediaInfo.MediaInfo> map = mUploadedContentMap.get(pcId);
                if (map != null) {
                    return map.containsKey(id);
                }
            }
        }

        return false;
    }

    /**
     * Creates the PC's map on first use, so an upload can be recorded before any list for that PC
     * exists.
     */
    public void addUploadedVideo(String pcId, DeviceMediaInfo.MediaInfo videoItem) {
        if (StringUtil.isStringValid(pcId) && videoItem != null) {
            synchronized (mUploadedContentMap) {
                HashMap<String, DeviceMediaInfo.MediaInfo> map = mUploadedContentMap.get(pcId);
                if (map != null) {
                    map.put(videoItem.getSourceId(), videoItem);
                }
                else {
                    map = new HashMap<>();
                    map.put(videoItem.getSourceId(), videoItem);
                    mUploadedContentMap.put(pcId, map);
                }
            }
        }
    }

    public List<DeviceMediaInfo.MediaInfo> searchByKeyword(String pcId, String[] keywords) {
        return searchByKeyword(pcId, keywords, RPSortType.DATE, false);
    }

    /**
     * Returns null when keywords are missing, the PC id is invalid or the PC has no stored list;
     * favoriteOnly swaps in that PC's favorites.
     */
    public List<DeviceMediaInfo.MediaInfo> searchByKeyword(String pcId, String[] keywords, RPSortType sortType, boolean favoriteOnly) {
        if (keywords == null || keywords.length == 0 || !StringUtil.isStringValid(pcId))
            return null;

        List<DeviceMediaInfo.MediaInfo> videos = null;

        if (!favoriteOnly) {
            synchronized (mDevice2VideoListMap) {
                videos = mDevice2VideoListMap.get(pcId);
            }
        }
        else {
            videos = getFavoriteMediaList(pcId);
        }

        if (videos == null)
            return null;

        return searchListByKeyword(keywords, sortType, videos);
    }

    /**
     * Each parsed keyword must match the title or the file name. A missing title becomes empty, so
     * only the file name can match. Matches go into a new list, which is then sorted; null rather
     * than an empty list means no match.
     */
    public List<DeviceMediaInfo.MediaInfo> searchListByKeyword(String[] keywords, RPSortType sortType, List<DeviceMediaInfo.MediaInfo> videos) {
        if (keywords == null || keywords.length == 0 || videos == null || videos.isEmpty())
            return null;

        List keywordList = parseKeywords(keywords);

        if (keywordList.isEmpty())
            return null;

        List<DeviceMediaInfo.MediaInfo> resultList = new LinkedList<>();
        boolean anyResult;

        for (DeviceMediaInfo.MediaInfo item : videos) {
            anyResult = true;
            String title = item.getTitle();
            String fileName = item.getFileName();

            if (!StringUtil.isStringValid(title)) {
                title = "";
            }

            for (Object keyword : keywordList) {
                anyResult = title.matches(keyword.toString()) || fileName.matches(keyword.toString());

                if (!anyResult) {
                    break;
                }
            }

            if (anyResult) {
                resultList.add(item);
            }
        }

        if (resultList.isEmpty())
            return null;

        sortContents(sortType, resultList);

        return resultList;
    }

    /**
     * Strips commas, tabs and line breaks from each keyword and skips any that are left empty.
     * Wraps the rest as (.*)(?i)(...)(.*), because String.matches needs a whole-string match; the
     * keyword can then appear anywhere, ignoring case.
     */
    public static ArrayList<String> parseKeywords(String[] keywords) {
        ArrayList keywordList = new ArrayList();

        for (String keyword : keywords) {
            if (StringUtil.isStringValid(keyword)) {
                keyword = keyword.replaceAll("[,\t\n\r\f]", "");
                if (StringUtil.isStringValid(keyword)) {
                    String pattern = "(.*)(?i)(" + StringUtil.makeQueryStringAllRegExp(keyword) + ")(.*)";
                    keywordList.add(pattern);
                }
            }
        }
        return keywordList;
    }

    /**
     * Sorts the given list in place; sort types without their own case fall through to date order,
     * newest first.
     */
    public static void sortContents(RPSortType sortType, List<DeviceMediaInfo.MediaInfo> videos) {
        Comparator comparator = null;

        switch (sortType) {
            default:
            case DATE:
                comparator = DateComparator;
                break;
            case NAME:
                comparator = TitleComparator;
                break;
            case LAST_PLAYED:
                comparator = VisitComparator;
                break;
        }

        Collections.sort(videos, comparator);
    }

    /**
     * Reads the map without the lock and returns the stored list object itself, so sorting the
     * result also changes the stored order.
     */
    public List<DeviceMediaInfo.MediaInfo> getMediaList(String pcId) {
        return mDevice2VideoListMap.get(pcId);
    }

    /**
     * Keeps, in input order, each item that FavoriteProvider reports as a favorite for its id and
     * this PC; setContext must have been called first.
     */
    public List<DeviceMediaInfo.MediaInfo> getFavoriteFromMediaList(String pcId, List<DeviceMediaInfo.MediaInfo> videos) {
        List<DeviceMediaInfo.MediaInfo> favoriteItemList = new ArrayList<>();
        FavoriteProvider favoriteProvider = FavoriteProvider.getInstance(mContext);

        for (DeviceMediaInfo.MediaInfo mediaInfo : videos) {
            if (favoriteProvider.checkPCFavorite(mediaInfo.getId(), pcId)) {
                favoriteItemList.add(mediaInfo);
            }
        }

        return favoriteItemList;
    }

    /**
     * Reads the map without the lock and passes the result straight through; an unknown pc id
     * returns null.
     */
    public List<DeviceMediaInfo.MediaInfo> getFavoriteMediaList(String pcId) {
        List<DeviceMediaInfo.MediaInfo> videos = mDevice2VideoListMap.get(pcId);
        if (videos == null)
            return null;
        return getFavoriteFromMediaList(pcId, videos);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
