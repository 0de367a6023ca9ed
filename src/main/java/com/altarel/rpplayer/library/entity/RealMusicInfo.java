/*
 * Extends the shared clip record with music fields: genre, artist, container and audio formats,
 * and channel count.
 */
package com.altarel.rpplayer.library.entity;

public class RealMusicInfo extends RealMediaInfo {

    private String Genre;
    private String Artist;
    private String FileFormat;
    private String AudioFormat;
    /**
     * Plain count of audio channels, 0 until set.
     */
    private int Channels;

    public RealMusicInfo() {
        super();
    }

    public String getArtist() {
        return this.Artist;
    }

    public void setArtist(String s) {
        this.Artist = s;
    }

    public String getGenre() {
        return this.Genre;
    }

    public void setGenre(String s) {
        this.Genre = s;
    }

    public void setFileFormat(String format) {
        this.FileFormat = format;
    }

    public String getFileFormat() {
        return this.FileFormat;
    }

    public void setAudioFormat(String format) {
        this.AudioFormat = format;
    }

    public String getAudioFormat() {
        return this.AudioFormat;
    }

    public void setChannels(int channels) {
        this.Channels = channels;
    }

    public int getChannels() {
        return this.Channels;
    }
}
