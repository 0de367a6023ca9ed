/*
 * Base record for one media clip, holding the fields shared by every media type: ids, type, size,
 * name and title, rating, duration, resume position, location and a memo. Subclasses add fields
 * for their type, and RealVideoInfo.parseFromCursor fills these shared fields from a database row.
 */
package com.altarel.rpplayer.library.entity;

public class RealMediaInfo {
    /**
     * Tells the picture, video and audio kinds apart, both on a clip and on a PlayList.
     */
    public enum REALMEDIATYPE {
        REALMEDIAPICTURE,
        REALMEDIAVIDEO,
        REALMEDIAAUDIO
    }

    /**
     * Row id of the clip, compared by PlayList.removeEntry to find which entry to drop.
     */
    private long ClipID;
    private long ExtID; //extended Data Index
    private REALMEDIATYPE ClipType;
    private long Size;
    private String ClipName;
    private String ClipTitle;
    private int MyRating;
    /**
     * Summed by PlayList into its total Length as entries are added and removed.
     */
    private long Duration;
    /**
     * Protected rather than private, so subclasses can read it directly; RealVideoInfo fills it
     * from the RESUME_OFFSET column.
     */
    protected long ResumeOffset;
    /**
     * For videos this holds the file path read from the _PATH column.
     */
    private String ClipUrl;
    private String Memo;

    public RealMediaInfo() {
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }

    public long getId() {
        return this.ClipID;
    }

    public void setId(long clipid) {
        this.ClipID = clipid;
    }

    public long getExtID() {
        return ExtID;
    }

    public void setExtID(long extid) {
        this.ExtID = extid;
    }

    public REALMEDIATYPE getClipType() {
        return this.ClipType;
    }

    public void setClipType(REALMEDIATYPE cliptype) {
        this.ClipType = cliptype;
    }

    public String getClipName() {
        return this.ClipName;
    }

    public void setClipName(String clipname) {
        this.ClipName = clipname;
    }

    public String getClipTitle() {
        return this.ClipTitle;
    }

    public void setClipTitle(String cliptitle) {
        this.ClipTitle = cliptitle;
    }

    public int getMyRating() {
        return this.MyRating;
    }

    public void setMyRating(int rating) {
        this.MyRating = rating;
    }

    public long getDuration() {
        return this.Duration;
    }

    public void setDuration(long duration) {
        this.Duration = duration;
    }

    public long getResumeOffset() {
        return this.ResumeOffset;
    }

    public void setResumeOffset(long offset) {
        this.ResumeOffset = offset;
    }

    public String getClipUrl() {
        return ClipUrl;
    }

    public void setClipUrl(String url) {
        this.ClipUrl = url;
    }

    public String getMemo() {
        return this.Memo;
    }

    public void setMemo(String memo) {
        this.Memo = memo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClipID ").append(ClipID)
                .append(" ClipName ").append(ClipName)
                .append("ClipUrl ").append(ClipUrl);
        return sb.toString();
    }
}
