package com.altarel.rpplayer.ui.listener;

public interface DataNotificationListener
{
    /**
     * start data event notification
     */
    void startNotify(Object obj);

    /**
     * end Data event notification
     */
    void endNotify(Object obj);
}
