/*
 * Groups media entries of one type into a list and keeps a running count and total duration as
 * entries are added or removed.
 */
package com.altarel.rpplayer.library.entity;

import java.util.ArrayList;

public class PlayList {
    //Encapsulates PlayList information
    private long ListID; //Database index
    private RealMediaInfo.REALMEDIATYPE ListType; //Picture, Video or Audio
    /**
     * Matches EntryList's size only while entries change through addEntry and removeEntry;
     * setListClips and direct edits to the returned list change one without the other.
     */
    private int Clips; //Count of media files
    private long Length;
    private String ListName;

    private ArrayList<RealMediaInfo> EntryList = new ArrayList<RealMediaInfo>(15);

    public long getId() {
        return this.ListID;
    }

    public void setId(long listid) {
        this.ListID = listid;
    }

    public RealMediaInfo.REALMEDIATYPE getListType() {
        return this.ListType;
    }

    public void setListType(RealMediaInfo.REALMEDIATYPE mediatype) {
        this.ListType = mediatype;
    }

    public int getListClips() {
        return this.Clips;
    }

    public void setListClips(int clips) {
        this.Clips = clips;
    }

    public long getLength() {
        return this.Length;
    }

    public void setLength(long length) {
        this.Length = length;
    }

    public String getClipName() {
        return this.ListName;
    }

    public void setClipName(String cipname) {
        this.ListName = cipname;
    }


    public ArrayList<RealMediaInfo> getEntryList() {
        return EntryList;
    }

    /**
     * Adds the entry's duration to Length; for example clips of 120 and 300 give Clips 2 and
     * Length 420.
     */
    public void addEntry(RealMediaInfo info) {
        EntryList.add(info);
        Clips += 1;
        Length += info.getDuration();
    }

    /**
     * Searches the first Clips entries for the id and removes only the first match, subtracting
     * its duration; after the example above, removing the 120 clip leaves Clips 1 and Length 300.
     * An unknown id leaves the list unchanged.
     */
    public void removeEntry(long mediaid) {
        if (Clips <= 0) {
            return;
        }
        int i = 0;
        RealMediaInfo realmedia = null;
        while (i < Clips) {
            realmedia = EntryList.get(i);
            long cmpid = realmedia.getId();
            if (mediaid == cmpid) {
                break;
            }
            i += 1;
        }
        if (i == Clips) { //this id is not found
            return;
        }
        Clips -= 1;
        Length -= realmedia.getDuration();
        EntryList.remove(i);
    }

}
