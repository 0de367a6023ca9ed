package com.altarel.rpplayer.server;

import java.io.File;

/**
 * Parses an HTTP "Range" value such as "bytes=100-" into inclusive start and end offsets within
 * the file.
 */
public final class ByteRange {
    private boolean mIsFullRange;

    private long start;

    private long end;

    /**
     * Creates a ByteRange from a given "Range" header and a file.
     * 
     * @param range  A "Range" header value, or null for the whole file.
     * @param file   The file that contains the requested byte range.
     */
    public ByteRange(final String range, final File file) {
        long fileLength = file.length();

        if (range != null) {
        	// Keeps only the text after '='. With no '=', indexOf gives -1 and the whole string is
        	// kept.
        	String adjustedRange = range.substring(range.indexOf('=') + 1);

            try {
                start = Long.parseLong(adjustedRange.substring(0, adjustedRange.indexOf('-')));
            } catch (NumberFormatException e) {
                start = 0;
            }

            if (start < 0) {
                start = 0;
            }

            try {
                // An open end, as in "bytes=100-", fails to parse and falls back to the last byte.
                // For a 1000-byte file: start 100, end 999, length 900.
                end = Long.parseLong(adjustedRange.substring(adjustedRange.indexOf('-') + 1));
            } catch (NumberFormatException e) {
                end = fileLength - 1;
            }

            if (end > fileLength - 1) {
                end = fileLength - 1;
            }
        } else {
            start = 0;
            end = fileLength - 1;
        }

        // True only when the range covers every byte, for example "bytes=0-" or no header at all.
        mIsFullRange = (getLength() == fileLength);
    }

    /**
     * Gets the starting position of the byte range request.
     * 
     * @return The starting position.
     */
    public long getStart() {
        return start;
    }

    /**
     * Gets the ending position of the byte range request.
     * 
     * @return The ending position.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Gets the length of the byte range request.
     * 
     * @return The length of the request.
     */
    public long getLength() {
        // Both ends are inclusive, so start 0 and end 999 give 1000.
        return end - start + 1;
    }

    /**
     * Returns whether or not this byte range request covers the full range of the associated file.
     * 
     * @return <code>true</code> if so; <code>false</code>, otherwise.
     */
    public boolean isFullRangeRequest() {
        return mIsFullRange;
    }
}
