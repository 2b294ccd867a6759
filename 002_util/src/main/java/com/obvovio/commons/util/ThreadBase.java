/*
 * Thread base with a running flag that start raises and stopRun clears; loops in subclasses can
 * poll isRunning() to know when to finish.
 */
package com.obvovio.commons.util;

public class ThreadBase extends Thread {
    protected boolean isRunning = false;

    @Override
    public synchronized void start() {
        // Set before the thread runs, so its first isRunning() check sees it.
        this.isRunning = true;

        super.start();
    }

    public synchronized void stopRun() {
        this.isRunning = false;
        // Interrupting wakes the thread from sleep or wait, so it sees the cleared flag without
        // waiting out the block.
        try {
            super.interrupt();
        }
        catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    protected synchronized boolean isRunning() {
        return isRunning;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
