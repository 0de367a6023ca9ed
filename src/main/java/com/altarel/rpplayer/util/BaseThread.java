package com.altarel.rpplayer.util;

/**
 * A worker loop on its own thread: subclasses loop while mIsRunning, sleep between passes, and
 * can be woken early. Not a Thread itself, so stop() and sleep() can have their own meaning.
 */
public abstract class BaseThread implements Runnable {

    protected volatile boolean mIsRunning = false;
    protected Thread mThread;

    private final Object mLock = new Object();
    // Set by wake(); makes the current or the next sleep() return at once.
    private boolean mWakeUp = false;

    protected abstract String getThreadName();

    @Override
    public abstract void run();

    public synchronized void start() {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mThread = new Thread(this, getThreadName());
        mThread.start();
    }

    /**
     * Asks the loop to end: it exits at its next check of mIsRunning, which a pending sleep
     * reaches at once.
     */
    public void stop() {
        mIsRunning = false;
        wake();
    }

    /**
     * Waits up to ms milliseconds, or less if wake() or stop() is called.
     */
    protected void sleep(long ms) {
        synchronized (mLock) {
            long end = System.currentTimeMillis() + ms;
            long left = ms;
            while (!mWakeUp && mIsRunning && left > 0) {
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            mWakeUp = false;
        }
    }

    public void wake() {
        synchronized (mLock) {
            mWakeUp = true;
            mLock.notifyAll();
        }
    }
}
