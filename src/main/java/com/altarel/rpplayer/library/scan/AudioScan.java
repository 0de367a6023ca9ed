/*
 * Picks out files ending in .ra, in any letter case, for the shared scan walk.
 */
package com.altarel.rpplayer.library.scan;

public class AudioScan extends ScanEngine{
    @Override
    public String[] fileTypes(){
        return new String[]{".ra"};
    }
}
