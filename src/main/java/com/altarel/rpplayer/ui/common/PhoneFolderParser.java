/*
 * Groups the rows of a video cursor into folders, keyed by the parent directory of each row's
 * _PATH split on forward slashes, and records cursor positions rather than copies of the rows. The
 * constructor runs parse once. parse walks the cursor, fills mFileMap through addItem and builds
 * name-sorted and count-sorted FolderInfo snapshots. Building those snapshots moves the cursor to
 * each folder's first row to read a thumbnail. Search and favorite queries filter the snapshots,
 * and favorites are checked by local path alone. Callers read rows by combining getCursor with the
 * positions from getFolderContent.
 */
package com.altarel.rpplayer.ui.common;

import android.content.Context;
import android.database.Cursor;

import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.ui.common.FolderParser.FolderInfo;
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

public class PhoneFolderParser {

	/**
	 * Holds the display name and the cursor positions of the folder's rows in cursor order; a
	 * stored entry is never empty.
	 */
	private class FolderMeta {
		public FolderMeta( String _name, List<Integer> _list ) {
			name = _name;
			list = _list;
		}
		
		String name = null;
		List<Integer> list = null;
	}
	
	/**
	 * Returned to callers by getCursor; parse and getFolderInfos move its position, so its current
	 * row after construction is the last one getFolderInfos visited.
	 */
	private Cursor mSourceCursor;
	
	// key = full path, content = folder name and cursor positions of its videos
	private HashMap<String, FolderMeta> mFileMap = new HashMap<String, FolderMeta>();
	
	private List<FolderInfo> mNameSortedFolders = null;
	private List<FolderInfo> mCountSortedFolders = null;
    private Context mContext = null;

	
	public PhoneFolderParser( Cursor cursor, Context context ) {
		mSourceCursor = cursor;
		mContext = context;
		parse();
	}
	
	public Cursor getCursor() {
		return mSourceCursor;
	}
	
	// API to get all folder paths
	// Folder path is the full path
	public Set<String> getAllFolders() {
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
	 * Keeps the folders, in their given order, whose path FavoriteProvider marks as a local
	 * favorite; a null input gives an empty list.
	 */
	private List<FolderInfo> GetFavorite(List<FolderInfo> folders){
		ArrayList<FolderInfo> favoriteFolders = new ArrayList<FolderInfo>();
		if(folders == null) {
			return favoriteFolders;
		}
		FavoriteProvider helper = FavoriteProvider.getInstance(mContext);
		for(FolderInfo folder : folders) {
			boolean isFavorite = helper.checkLocalFolderFavorite(folder.path);
			if(isFavorite) {
				favoriteFolders.add(folder);
			}
		}
		return favoriteFolders;
	}

	public List<FolderInfo> getSortedFavoriteFolders(RPSortType type) {
		if(type == RPSortType.NAME) {
			return GetFavorite(mNameSortedFolders);
		} else {
			return GetFavorite(mCountSortedFolders);
		}
	}
    // API to search folders by name, name sorted
	public List<FolderInfo> searchFolderByName( String [] tokens ) {
		return doFolderSearch( tokens, mNameSortedFolders );
	}
	
	// API to search folders by name, count sorted
	public List<FolderInfo> searchFolderByCount( String [] tokens ) {
		return doFolderSearch( tokens, mCountSortedFolders );
	}
	
	/**
	 * Returns null for no tokens, no folders or no keywords. Otherwise a folder is kept only if
	 * every keyword, as a regular expression, matches its whole name.
	 */
	private List<FolderInfo> doFolderSearch( String[] tokens, List<FolderInfo> folders ) {
		// Parse the tokens
		if( ( tokens == null ) || ( tokens.length == 0 ) || ( folders == null ) || folders.isEmpty() ) {
			return null;
		}
		
		ArrayList<String> keywords = PCLibrary.parseKeywords( tokens );
		
		if( keywords.isEmpty() ) {
			return null;
		}
		
		List<FolderInfo> matchingFolders 
		 = new ArrayList<FolderInfo>();
		
		boolean matchFound = false;
		for( FolderInfo folderInfo : folders ) {
			
			String folderName = folderInfo.name;
			
			// Skip empty names
			if( !StringUtil.isStringValid( folderName) ) {
				continue;
			}
			
			matchFound = true;
			for(String keyword : keywords) {
				matchFound &= folderName.matches( keyword );
			
				if( !matchFound ) {
					break;	
				}
			}
			
			if( matchFound ) {
				matchingFolders.add( folderInfo );
			}
		}
		
		return matchingFolders;
	}
	
	// get folder content
	public List<Integer> getFolderContent( String folder, RPSortType type ) {
		// Returns the stored list of cursor positions itself, in the order parse met the rows; an
		// unknown path gives null.
		FolderMeta meta = mFileMap.get( folder );
		if( meta == null ) {
			return null;
		}
		
		// TODO: sort
		
		return meta.list;
	}
	
	/**
	 * Takes the text after the last forward slash: /sdcard/Movies gives Movies. A path ending in a
	 * slash, or a path with no slash, gives null.
	 */
	public static String getFolderName( String folder ) {
		String name = null;
		
		// Invalid folder path
		if( !StringUtil.isStringValid(folder ) ) {
			return name;
		}
		
		int index = folder.lastIndexOf( "/" );
		if( -1 == index ) {
			return name;
		}
		
		// Folder name is the part after the last separator
		String temp = folder.substring(index+1);
		
		// Invalid folder name
		if( !StringUtil.isStringValid( temp ) ) {
			return name;
		}
		
		name = temp;
		
		return name;
	}

	private void parse() {
			
		if( mSourceCursor == null || mSourceCursor.isClosed() ) {
			return;
		}

        // A RuntimeException from getCount is swallowed and leaves count at 0. No rows are then
        // read, but both sorted lists are still built, empty.
        int count = 0;
        try {
            count = mSourceCursor.getCount();
        } catch(RuntimeException ex){
        }
		// Only walk the cursor when it has rows
		if( count > 0 ) {
			mSourceCursor.moveToFirst();
	    	
	    	int name_index = 0;
	    	do {
	        	// The column index is looked up again on every row.
	        	name_index = mSourceCursor.getColumnIndex( "_PATH" );
	        	String file = mSourceCursor.getString(name_index);
	        	
	        	if( !StringUtil.isStringValid(file) ) {
	        		// In a do-while, continue jumps to the moveToNext condition, so skipped rows
	        		// still advance the cursor.
	        		continue;
	        	}
	        	
	        	int index = file.lastIndexOf("/");
	        	// Invalid video file
	        	if( -1 == index ){
	        		continue;
	        	}
	        	
	        	// The parent directory is everything before the last slash: /sdcard/Movies/a.mp4
	        	// gives /sdcard/Movies.
	        	String folder = file.substring(0, index);
	        	
	        	// invalid file path
	        	if( !StringUtil.isStringValid(folder) ) {
	        		continue;
	        	}
	        	
	    		// Stores the row's position, not its data, so the positions only stay meaningful
	    		// while this cursor stays open and unchanged.
	    		addItem( folder, mSourceCursor.getPosition() );

	        } while( mSourceCursor.moveToNext() );
		}

    	// Runs even when the cursor had no rows, which gives empty lists rather than null; only a
    	// null or closed cursor leaves them null.
    	mNameSortedFolders = sortFoldersByName();
		mCountSortedFolders = sortFoldersByCount();

	}
	
	/**
	 * Appends the position to an existing folder or creates a new folder. A folder with no valid
	 * name is never stored, so its rows are dropped.
	 */
	private void addItem( String folder, int position ) {
		// Get the existing meta from map
		FolderMeta fileMeta =  mFileMap.get( folder );

		// If already existing 
		if( fileMeta != null ) {
			// Add the cursor position to the folder entry in the map
			fileMeta.list.add( position );
			return;
		}
		
		// Get folder name
		String name = getFolderName( folder );
		if( !StringUtil.isStringValid( name ) ) {
			return;
		}
		
		List<Integer> list = new LinkedList<Integer>();
		list.add( position );
		FolderMeta meta = new FolderMeta( name, list );
		
		// Add to map
		mFileMap.put( folder, meta );
		
	}
	
	private List<FolderInfo> sortFoldersByName() {
		
		List<FolderInfo> list = getFolderInfos();
		Collections.sort(list, new Comparator<FolderInfo>() {
		    @Override
		    public int compare(FolderInfo lhs, FolderInfo rhs) {
		         // Sorts ascending by name, ignoring case; names are never null because addItem
		         // rejects invalid ones.
		         return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
		    }
		});
		return list;
	}
	private List<FolderInfo> getFolderInfos() {
		List<FolderInfo> list = new ArrayList<FolderInfo>();
		// Iterate over the map
		Set<Map.Entry<String, FolderMeta>> entrySet = mFileMap.entrySet();
		Iterator<Map.Entry<String, FolderMeta>> iterator = entrySet.iterator();
		
		while( iterator.hasNext() ){
			Map.Entry<String, FolderMeta> mapEntry = iterator.next() ;
			FolderMeta meta = mapEntry.getValue();
			// The first position always exists. The cursor is moved there so RealVideoInfo can
			// read that row's thumbnail, and it stays wherever the last folder left it.
			int index = meta.list.get(0);
			mSourceCursor.moveToPosition(index);
			String thumbnail = RealVideoInfo.getThumbnailFromCursor( mSourceCursor );
			FolderInfo info = new FolderInfo(meta.name, mapEntry.getKey(), meta.list.size(), thumbnail );
			list.add(info);
		}
		
		return list;
	}

	private List<FolderInfo> sortFoldersByCount() {
		List<FolderInfo> list = getFolderInfos();
		Collections.sort(list, new Comparator<FolderInfo>() {
		    @Override
		    public int compare(FolderInfo lhs, FolderInfo rhs) {
		         // The arguments are swapped to sort in descending order by count, so 2, 9, 4
		         // becomes 9, 4, 2.
		         return Integer.compare(rhs.count, lhs.count);
		    }
		});
		return list;
	}
	
}
