/*
 * Picks out files ending in .rmhd, .rmvb, .rv or .rm, in any letter case, for the scan walk.
 */
package com.altarel.rpplayer.library.scan;

public class VideoScan extends ScanEngine{

    @Override
    public String[] fileTypes(){
        return new String[]{".rmhd", ".rmvb", ".rv", ".rm"};
    }

}
