/*
 * Keeps an in-memory copy of the cloud media list and answers lookups, uploaded checks and keyword
 * searches against it. updateVideoList is the only method that replaces the list. It stores the
 * given list as is and rebuilds a map, keyed by source id, of the items whose source equals this
 * app's instance id. isUploaded reads that map and addUploadedVideo adds to it until the next
 * update. searchByKeyword filters the whole list or its favorites subset, then sorts the matches
 * with one of three static comparators; setContext must come before any favorites call.
 */
package com.altarel.rpplayer.library;

import android.content.Context;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CloudLibrary
{
    private static CloudLibrary INST;
    private static Object LOCK = new Object();
    /**
     * Last list passed to updateVideoList, held as the same object the caller passed; null until
     * the first update, and every lookup except getFavoriteItemList treats null as no items.
     */
    private List<CloudMediaInfo.MediaItem> mVideoItemList = null;
    /**
     * Source id to item for entries uploaded from this app instance; access is synchronized on the
     * map itself.
     */
    private HashMap<String, CloudMediaInfo.MediaItem> mUploadedContentMap = new HashMap<>();
    private Context mContext = null;

    /**
     * Orders by title and puts items with a title ahead of those without: ("B", null) gives -1,
     * (null, "B") gives 1, and two missing titles compare equal.
     */
    private static Comparator<CloudMediaInfo.MediaItem> TitleComparator = new Comparator<CloudMediaInfo.MediaItem>() {
        @Override
        public int compare(CloudMediaInfo.MediaItem o1, CloudMediaInfo.MediaItem o2) {
            String title = o1.getTitle();
            String title1 = o2.getTitle();

            if (title != null)
                return title1 != null ? title.compareTo(title1) : -1;

            if (StringUtil.isStringValid(title1))
                return 1;

            return 0;
        }
    };

    /**
     * Newest first: add dates 200 and 100 give Long.compare(100, 200) = -1, so the item added at
     * 200 sorts ahead.
     */
    private static Comparator<CloudMediaInfo.MediaItem> DateComparator = new Comparator<CloudMediaInfo.MediaItem>() {
        @Override
        public int compare(CloudMediaInfo.MediaItem o1, CloudMediaInfo.MediaItem o2) {
            return Long.compare(o2.getAddDate(), o1.getAddDate());
        }
    };

    /**
     * Most recently accessed first, using the same reversed argument order as DateComparator.
     */
    private static Comparator<CloudMediaInfo.MediaItem> VisitComparator = new Comparator<CloudMediaInfo.MediaItem>() {
        @Override
        public int compare(CloudMediaInfo.MediaItem o1, CloudMediaInfo.MediaItem o2) {
            return Long.compare(o2.getAccessDate(), o1.getAccessDate());
        }
    };

    /**
     * Lazily creates the single instance; the null check is repeated under the lock so two callers
     * that both saw null create only one.
     */
    public static CloudLibrary getInstance() {
        if (INST == null) {
            synchronized (LOCK) {
                if (INST == null) {
                    INST = new CloudLibrary();
                }
            }
        }
        return INST;
    }

    private CloudLibrary() {
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public List<CloudMediaInfo.MediaItem> getVideoItemList() {
        return mVideoItemList;
    }

    public void updateVideoList(List<CloudMediaInfo.MediaItem> items) {
        mVideoItemList = items;

        // A null or empty list empties the uploaded map in place, which drops earlier
        // addUploadedVideo entries as well.
        if (items == null || items.size() == 0) {
            synchronized (mUploadedContentMap) {
                mUploadedContentMap.clear();
            }
        }
        else {
            // The new map is filled completely before it replaces the field, so readers never get
            // a partly built map.
            HashMap<String, CloudMediaInfo.MediaItem> map = new HashMap<>();
            String instId = AppProperties.getInstanceId();

            for (CloudMediaInfo.MediaItem item : items) {
                String source = item.getSource();

                // Collect all upload files, check for "source", "instId", and "sourceid".
                if (StringUtil.isStringValid(source) && instId.equalsIgnoreCase(source)) {
                    // Keys are source ids, so isUploaded must be given a source id, not a media
                    // id; a later item with the same source id replaces an earlier one.
                    map.put(item.getSourceId(), item);
                }
            }

            synchronized (mUploadedContentMap) {
                mUploadedContentMap = map;
            }
        }
    }

    public boolean isUploaded(String id) {
        synchronized (mUploadedContentMap) {
            return mUploadedContentMap.containsKey(id);
        }
    }

    /**
     * Linear scan by media id; a null list or an id that fails the validity check gives false.
     */
    public boolean isExist(String id) {
        if (mVideoItemList != null && StringUtil.isStringValid(id)) {
            for (CloudMediaInfo.MediaItem item : mVideoItemList) {
                if (id.equals(item.getMediaId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as isExist, but returns the first item with that media id, or null.
     */
    public CloudMediaInfo.MediaItem getMediaItem(String id) {
        if (mVideoItemList != null && StringUtil.isStringValid(id)) {
            for (CloudMediaInfo.MediaItem item : mVideoItemList) {
                if (id.equals(item.getMediaId())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Adds only to the current uploaded map; the next updateVideoList rebuilds the map from its
     * list, which drops this entry unless that list has a matching item.
     */
    public void addUploadedVideo(CloudMediaInfo.MediaItem item) {
        synchronized (mUploadedContentMap) {
            mUploadedContentMap.put(item.getSourceId(), item);
        }
    }

    public List<CloudMediaInfo.MediaItem> searchByKeyword(String[] keywords) {
        return searchByKeyword(keywords, RPSortType.DATE, false);
    }

    /**
     * Returns null, never an empty list, when there are no usable keywords, no stored items or no
     * matches.
     */
    public List<CloudMediaInfo.MediaItem> searchByKeyword(String[] keywords, RPSortType sortType, boolean favoriteOnly) {
        if (keywords == null || keywords.length == 0)
            return null;

        if (mVideoItemList == null || mVideoItemList.isEmpty())
            return null;

        ArrayList<String> keywordList = new ArrayList<>();

        for (String keyword : keywords) {
            if (StringUtil.isStringValid(keyword)) {
                // Commas, tabs and line breaks are stripped, and a keyword made only of such
                // characters is then skipped.
                keyword = keyword.replaceAll("[,\t\n\r\f]", "");
                if (StringUtil.isStringValid(keyword)) {
                    // String.matches needs the whole string to match, hence the leading and
                    // trailing (.*); (?i) makes the keyword part case-insensitive.
                    String pattern = "(.*)(?i)(" + StringUtil.makeQueryStringAllRegExp(keyword) + ")(.*)";
                    keywordList.add(pattern);
                }
            }
        }

        if (keywordList.isEmpty())
            return null;

        List<CloudMediaInfo.MediaItem> items = favoriteOnly ? getFavoriteItemList() : mVideoItemList;
        List<CloudMediaInfo.MediaItem> resultList = new LinkedList<>();
        boolean anyResult;

        // Each keyword may match either the title or the file name, but every keyword must match:
        // for cat and dog, title "Cat clip" with file "dog.mp4" is kept, while title "Cat clip"
        // with file "cat.mp4" fails at dog.
        for (CloudMediaInfo.MediaItem item : items) {
            anyResult = true;
            String title = item.getTitle();
            String fileName = item.getFileName();

            if (!StringUtil.isStringValid(title)) {
                // A missing title becomes an empty string so that matches can still be called on
                // it; only the file name can then match.
                title = "";
            }

            for (String keyword : keywordList) {
                anyResult = title.matches(keyword) || fileName.matches(keyword);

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

        Comparator comparator = null;

        switch (sortType) {
            // Any sort type without its own case falls through to date order.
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

        Collections.sort(resultList, comparator);

        return resultList;
    }

    /**
     * Needs a non-null stored list and a prior setContext. Items are kept in list order when
     * FavoriteProvider reports their media id as a cloud favorite.
     */
    public List<CloudMediaInfo.MediaItem> getFavoriteItemList() {
        List<CloudMediaInfo.MediaItem> favoriteItemList = new ArrayList<>();
        FavoriteProvider favoriteProvider = FavoriteProvider.getInstance(mContext);

        for (CloudMediaInfo.MediaItem mediaItem : mVideoItemList) {
            if (favoriteProvider.checkCloudFavorite(mediaItem.getMediaId())) {
                favoriteItemList.add(mediaItem);
            }
        }

        return favoriteItemList;
    }
}
