package com.altarel.rpplayer.ui.listener;

/**
 * interface for task notification
 */
public interface TaskNotificationListener
{
    /**
     * notify the task completion
     *
     * @param ID the id for the task
     */
    void taskComplete(String ID);

    /**
     * notify the success event for the task
     *
     * @param ID the id for the task
     */
    void taskSuccess(String ID);

    /**
     * notify the task error message
     *
     * @param ID the id for the task
     */
    void taskError(String ID);
}
