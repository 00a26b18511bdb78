package com.view;

/** Sends the activity's handler what -1 once the page's load timeout passes, unless interrupted first. */
public class TimeoutThread extends Thread {
    private final CordovaViewActivity activity;

    public TimeoutThread(CordovaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // 20000 ms when the property is unset; an interrupt during the wait skips the message.
            Thread.sleep(activity.getIntegerProperty("loadUrlTimeoutValue", 20000));
            activity.handler.sendEmptyMessage(-1);
        } catch (InterruptedException e) {
            // the page finished in time
        }
    }
}
