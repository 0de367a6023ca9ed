/*
 * Declares a checksum that is started or restarted at a file offset and fed byte ranges. It can
 * add or remove partial checksums and reports its value as a string or as numbers.
 */
package com.altarel.rpplayer.transfer;

public interface Checksum {
    String getName();

    String getChecksumString();

    void restart(long offset_in_, long filelength);

    void start();

    void update(byte bytes_in_[], int start_in_, int dataleng_in_);

    void update(byte bytes_in_[], int dataleng_in_);

    long getCurrentOffset();

    void addPartialChecksum(byte partial_checksum_[], int offset_in_, long filelength);

    void removePartialChecksum(byte partial_checksum[], int offset_in_, long filelength);

    long end();

    long getChecksum();

    long getFullChecksum();

    Object clone() throws CloneNotSupportedException;
}
