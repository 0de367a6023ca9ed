/*
 * Wraps a single modification time bound from the mod_date JSON key, which reads 0 when the key is
 * absent.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

public class PCModDateEntity {

    @SerializedName(value = "mod_date")
    private long modDate;

    public long getModDate() {
        return modDate;
    }

    public void setModDate(long modDate) {
        this.modDate = modDate;
    }

}
