/*
 * Keeps one registered activity and its refresh runnable under a shared lock, so background code
 * can request a UI refresh or post work to the UI thread; requests are dropped while nothing is
 * registered.
 */
package org.lantenia.pd;

import android.app.Activity;

public class Updater {
    private static Object lock = new Object();
    private static Activity current_activity;
    private static Runnable update_runnable;

    public static void update() {
	synchronized (lock) {
	    if (current_activity != null && update_runnable != null) {
		current_activity.runOnUiThread(update_runnable);
	    }
	}
    }

    public static void ui_if_convenient(Runnable r) {
	synchronized (lock) {
	    if (current_activity != null) {
		current_activity.runOnUiThread(r);
	    }
	}
    }

    /**
     * Replaces any earlier registration.
     */
    public static void register(Activity a, Runnable r) {
	synchronized (lock) {
	    current_activity = a;
	    update_runnable = r;
	}
    }

    public static void clear() {
	synchronized (lock) {
	    current_activity = null;
	    update_runnable = null;
	}
    }
}
