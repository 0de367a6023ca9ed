/*
 * Groups a PC device's media items into folders, keyed by the full parent path split on
 * backslashes, and offers sorted, searched and favorite-filtered views of those folders. The
 * constructor runs parse once. parse fills mFileMap through addItem and then builds two snapshot
 * lists of FolderInfo, one ordered by name and one by item count; nothing rebuilds them later.
 * Search and favorite queries only filter those snapshots, and favorite checks pass the folder
 * path and mDevice to FavoriteProvider. Folder content queries return the stored per-folder item
 * lists after handing them to PCLibrary for sorting.
 */
package com.altarel.rpplayer.ui.common;

import android.content.Context;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FolderParser {

    /**
     * Per-folder record holding the display name from getFolderName and the media items whose
     * parent path is the map key; addItem creates the list with one item, so it is never empty.
     */
    private class FolderMeta {
        public FolderMeta(String _name, List<DeviceMediaInfo.MediaInfo> _list) {
            name = _name;
            list = _list;
        }

        String name = null;
        List<DeviceMediaInfo.MediaInfo> list = null;
    }

    private Context mContext = null;

    private String mDevice = "";
    /**
     * Source list as given; parse reads it once, and the folder lists keep references to its
     * items.
     */
    private List<DeviceMediaInfo.MediaInfo> mOrgMediaList;
    // key = full path, content = folder name and its media items
    private HashMap<String, FolderMeta> mFileMap = new HashMap<>();

    /**
     * Both stay null when the source list is null or empty, because parse returns before sorting;
     * the getters then return null.
     */
    private List<FolderInfo> mNameSortedFolders = null;
    private List<FolderInfo> mCountSortedFolders = null;


    public FolderParser(List<DeviceMediaInfo.MediaInfo> list, Context context, String device) {
        mOrgMediaList = list;
        mContext = context;
        mDevice = device;
        parse();
    }

    // API to get all folder paths
    // Folder path is the full path
    public Set<String> getAllFolders() {
        // Returns the map's key view, which is backed by mFileMap rather than copied.
        return mFileMap.keySet();
    }

    // API to get all folders, sorted by name
    public List<FolderInfo> getSortedFoldersByName() {
        return mNameSortedFolders;
    }

    // API to get all folders sorted by video count
    public List<FolderInfo> getSortedFoldersByCount() {
        return mCountSortedFolders;
    }

    /**
     * Keeps the folders, in their given order, whose path FavoriteProvider marks as a favorite for
     * mDevice. A null input yields an empty list rather than null.
     */
    private List<FolderInfo> GetFavorite(List<FolderInfo> folders) {
        ArrayList<FolderInfo> favoriteFolders = new ArrayList<FolderInfo>();
        if(folders == null) {
            return favoriteFolders;
        }
        FavoriteProvider helper = FavoriteProvider.getInstance(mContext);
        for(FolderInfo folder : folders) {
            boolean isFavorite = helper.checkPCFolderFavorite(folder.path, mDevice);
            if(isFavorite) {
                favoriteFolders.add(folder);
            }
        }
        return favoriteFolders;
    }

    /**
     * Any type other than NAME, such as DATE or LAST_PLAYED, uses the count-sorted order.
     */
    public List<FolderInfo> getSortedFavoriteFolders(RPSortType type) {
        if(type == RPSortType.NAME) {
            return GetFavorite(mNameSortedFolders);
        } else {
            return GetFavorite(mCountSortedFolders);
        }
    }

    public List<FolderInfo> getFavoriteFolders(List<FolderInfo> folders){
        return GetFavorite(folders);
    }

    // API to search folders by name, name sorted
    public List<FolderInfo> searchFolderByName(String[] tokens) {
        return doFolderSearch(tokens, mNameSortedFolders);
    }

    // API to search folders by name, count sorted
    public List<FolderInfo> searchFolderByCount(String[] tokens) {
        return doFolderSearch(tokens, mCountSortedFolders);
    }

    /**
     * Returns null for missing tokens, no folders or no parsed keywords, but an empty list when
     * keywords exist and nothing matches. Each keyword goes to String.matches, so it is a regular
     * expression that must cover the whole name, and every keyword must match. For example,
     * keywords a.* and .*b accept "ab" but reject "ba".
     */
    private List<FolderInfo> doFolderSearch(String[] tokens, List<FolderInfo> folders) {
        // Parse the tokens
        if ((tokens == null) || (tokens.length == 0) || (folders == null) || folders.isEmpty()) {
            return null;
        }

        ArrayList<String> keywords = PCLibrary.parseKeywords(tokens);

        if (keywords.isEmpty()) {
            return null;
        }

        List<FolderInfo> matchingFolders
                = new ArrayList<FolderInfo>();

        boolean matchFound = false;
        for (FolderInfo folderInfo : folders) {

            String folderName = folderInfo.name;

            // Skip empty names
            if (!StringUtil.isStringValid(folderName)) {
                continue;
            }

            // Reset for each folder so that a failure on one folder does not carry into the next.
            matchFound = true;
            for(String keyword : keywords) {
                matchFound &= folderName.matches(keyword);

                if (!matchFound) {
                    break;
                }
            }

            if (matchFound) {
                matchingFolders.add(folderInfo);
            }
        }

        return matchingFolders;
    }

    // get folder content
    public List<DeviceMediaInfo.MediaInfo> getFolderContent(String folder, RPSortType type) {
        // The key must be the exact full path built in parse, with no trailing backslash; an
        // unknown path gives null.
        FolderMeta meta = mFileMap.get(folder);
        if(meta == null) {
            return null;
        }

        // The stored list itself is sorted and returned, not a copy, so its new order persists for
        // later callers.
        PCLibrary.sortContents(type, meta.list);
        return meta.list;
    }

    // get folder content
    public List<DeviceMediaInfo.MediaInfo> getFolderFavoriteContent(String folder, RPSortType type) {
        FolderMeta meta = mFileMap.get(folder);
        if(meta == null) {
            return null;
        }

        // Same lookup and sort as getFolderContent, returning the same stored list for that path.
        PCLibrary.sortContents(type, meta.list);
        return meta.list;
    }

    /**
     * Snapshot of one folder: its name, its full path, its number of items and the first item's
     * image URL as a thumbnail.
     */
    public static class FolderInfo {

        public FolderInfo(String _name, String _path, int _count, String _thumbnail) {
            name = _name;
            count = _count;
            path = _path;
            thumbnail = _thumbnail;
        }

        public String name;
        public int count;
        public String path;
        public String thumbnail;
    }

    /**
     * Takes the text after the last backslash. It returns null for an invalid path, a path with no
     * backslash, or a path ending in a backslash. Example: C:\Videos\Trip gives Trip, while C:
     * gives null.
     */
    public static String getFolderName(String folder) {
        String name = null;

        // Invalid folder path
        if (!StringUtil.isStringValid(folder)) {
            return name;
        }

        int index = folder.lastIndexOf("\\");
        if (-1 == index) {
            return name;
        }

        // Folder name is the part after the last separator
        String temp = folder.substring(index + 1);

        // Invalid folder name
        if (!StringUtil.isStringValid(temp)) {
            return name;
        }
        name = temp;

        return name;
    }

    private void parse() {

        // With no items the method returns before sorting, so both sorted lists stay null.
        if ((mOrgMediaList == null) || mOrgMediaList.isEmpty()) {
            return;
        }

        for (DeviceMediaInfo.MediaInfo item : mOrgMediaList) {
            String file = item.getFilePath();
            if (!StringUtil.isStringValid(file)) {
                continue;
            }

            // The parent folder is everything before the last backslash: C:\Videos\Trip\a.mp4
            // gives C:\Videos\Trip. Paths without a backslash are skipped.
            int index = file.lastIndexOf("\\");
            // Invalid video file
            if (-1 == index) {
                continue;
            }

            String folder = file.substring(0, index);
            // invalid file path
            if (!StringUtil.isStringValid(folder)) {
                continue;
            }
            addItem(folder, item);
        }

        // Sorting must come after the loop so that the snapshots include every folder; each sort
        // builds its own FolderInfo list.
        mNameSortedFolders = sortFoldersByName();
        mCountSortedFolders = sortFoldersByCount();
    }

    /**
     * Appends the item to an existing folder entry or creates a new entry. A folder whose name is
     * invalid, such as C: from C:\a.mp4, is never stored, so its files are dropped each time.
     */
    private void addItem(String folder, DeviceMediaInfo.MediaInfo videoInfo) {

        // Get the existing meta from map
        FolderMeta fileMeta = mFileMap.get(folder);

        // If already existing
        if (fileMeta != null) {
            // Add video info to the folder entry in the map
            fileMeta.list.add(videoInfo);
            return;
        }

        // Get folder name
        String name = getFolderName(folder);
        if (!StringUtil.isStringValid(name)) {
            return;
        }

        List<DeviceMediaInfo.MediaInfo> list = new LinkedList<DeviceMediaInfo.MediaInfo>();
        list.add(videoInfo);
        FolderMeta meta = new FolderMeta(name, list);

        // Add to map
        mFileMap.put(folder, meta);
    }

    /**
     * Sorts ascending by name, ignoring case; names are never null here because addItem rejects
     * invalid ones.
     */
    private List<FolderInfo> sortFoldersByName() {

        List<FolderInfo> list = getFolderInfos();
        Collections.sort(list, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo lhs, FolderInfo rhs) {
                return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
            }
        });
        return list;
    }

    /**
     * HashMap iteration order is unspecified, so only the sorts that follow give these lists a
     * defined order.
     */
    private List<FolderInfo> getFolderInfos() {
        List<FolderInfo> list = new ArrayList<FolderInfo>();
        // Iterate over the map
        Set<Map.Entry<String, FolderMeta>> entrySet = mFileMap.entrySet();
        Iterator<Map.Entry<String, FolderMeta>> iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, FolderMeta> mapEntry = iterator.next();
            FolderMeta meta = mapEntry.getValue();

            // get(0) always succeeds because every folder list starts with one item; that item's
            // image URL becomes the folder thumbnail.
            FolderInfo info = new FolderInfo(meta.name, mapEntry.getKey(), meta.list.size(), meta.list.get(0).getImageUrl());
            list.add(info);
        }

        return list;
    }

    private List<FolderInfo> sortFoldersByCount() {
        List<FolderInfo> list = getFolderInfos();
        Collections.sort(list, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo lhs, FolderInfo rhs) {
                // The arguments are swapped to sort in descending order, so counts 3, 7, 5 become
                // 7, 5, 3. Collections.sort is stable, so equal counts keep their prior relative
                // order.
                return Integer.compare(rhs.count, lhs.count);
            }
        });
        return list;
    }

}
