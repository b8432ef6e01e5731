package com.melvenia.ftpclientlibrary;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Base of the pages of MainActivity: reaches the MainActivity the page sits in and runs work on
 * its UI thread from any thread.
 */
public abstract class BaseFragment extends AppFragment {

    /**
     * Null while the page is not attached to a MainActivity.
     */
    public MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    /**
     * Runs the action on the UI thread if the page sits in a MainActivity; with wait, the calling
     * thread blocks until it has run.
     */
    public void runWithActivity(final ActivityAction action, boolean wait) {
        final MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.perform(activity);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    action.perform(activity);
                } finally {
                    done.countDown();
                }
            }
        });
        if (wait) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the UI thread while the page has an activity; dropped otherwise.
     */
    public void runOnUi(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
