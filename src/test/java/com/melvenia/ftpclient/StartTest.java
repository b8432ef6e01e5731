/*
 * Robolectric tests that build activities directly and read what they start from the shadow's
 * queue of started activities. Consent lives in default shared preferences under
 * "cookies_consented". startMain sets that flag so MainActivity stays open instead of handing off
 * to the consent screen. The other tests drive drawer clicks, lifecycle calls, or the crash
 * handler, then check the resulting intents, dialogs, view state or files.
 */
package com.melvenia.ftpclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.e_2;
import com.melvenia.ftpclientlibrary.AboutActivity;
import com.melvenia.ftpclientlibrary.App;
import com.melvenia.ftpclientlibrary.MainActivity;
import com.melvenia.ftpclientlibrary.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as it starts: consent, main screen with tabs, drawer and ad, About, crash log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Each call removes the next intent from the queue, so repeated calls return successive
     * starts, and null once none remain.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MainActivity startMain() {
        // commit writes before returning, so the flag is in place when MainActivity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("cookies_consented", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksForConsentOnce() {
        // With no consent stored, the main activity is expected to finish at once and start the
        // consent screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent consentIntent = next(main);
        assertEquals(CookieConsentActivity.class.getName(), consentIntent.getComponent().getClassName());

        CookieConsentActivity consent = Robolectric.buildActivity(CookieConsentActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.see_details_button).performClick();
        Intent details = next(consent);
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("https://www.melvenia.com/en/ftpclient/cookies.html", details.getDataString());

        // The MainActivity built afterwards stays open and starts nothing, which shows that
        // accepting stored the consent.
        consent.findViewById(R.id.accept_button).performClick();
        assertEquals(MainActivity.class.getName(), next(consent).getComponent().getClassName());
        assertTrue(consent.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.isFinishing());
        assertEquals(null, next(again));
    }

    @Test
    public void mainScreenHasTabsDrawerAndAdThatFollowsTheActivity() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("cookies_consented", true).commit();
        // setup brings the activity to resumed before the worker thread asks for a dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A dialog asked for from another thread just as the screen turns shows once, on the new screen.
        Thread worker = new Thread(() -> controller.get().getDialogManager().addDialog(new MessageDialog("turned")));
        worker.start();
        // join makes sure the request is made before recreate, so it is pending across the
        // rebuild.
        worker.join();
        // recreate tears down and rebuilds the activity; controller.get() returns the new instance
        // from then on.
        controller.recreate();
        // Idling the main looper runs the posted work in which the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one dialog in total means it was not also shown on the old screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MainActivity main = controller.get();
        ViewGroup tabs = main.findViewById(com.melvenia.ftpclientlibrary.R.id.tab_bar);
        assertEquals(5, tabs.getChildCount());
        assertEquals("Remote", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(com.melvenia.ftpclientlibrary.R.id.drawer_fragment));

        ViewGroup outer = main.findViewById(R.id.outer_layout);
        // The ad is expected to be the last child of outer_layout; any other view there makes the
        // cast throw.
        e_2 ad = (e_2) outer.getChildAt(outer.getChildCount() - 1);
        assertEquals(R.id.ad_view, ad.getId());
        assertTrue(state(ad, "loaded"));
        // The ad's flags follow the controller: paused after pause, cleared after resume,
        // destroyed after the full shutdown.
        controller.pause();
        assertTrue(state(ad, "paused"));
        controller.resume();
        assertFalse(state(ad, "paused"));
        controller.pause().stop().destroy();
        assertTrue(state(ad, "destroyed"));
    }

    /**
     * Reads a boolean field by name through reflection; a missing name throws NoSuchFieldException
     * and fails the test.
     */
    private static boolean state(e_2 ad, String name) throws Exception {
        Field field = e_2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(ad);
    }

    @Test
    public void aboutFromTheDrawerShowsVersionAndOpensTheStore() {
        MainActivity main = startMain();
        View drawer = main.getSupportFragmentManager()
                .findFragmentById(com.melvenia.ftpclientlibrary.R.id.drawer_fragment).getView();
        ListView items = drawer.findViewById(com.melvenia.ftpclientlibrary.R.id.list_view);
        // Clicks position 2, the third drawer entry, with a null view and id 0; this is expected
        // to start AboutActivity.
        items.performItemClick(null, 2, 0);
        Intent aboutIntent = next(main);
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        String text = ((TextView) about.getAboutFragment().getView()).getText().toString();
        // The whole About text is passed as the failure message.
        assertTrue(text, text.contains("Version 3.10"));
        assertTrue(text, text.contains("Built 11/7/16"));

        LinearLayout layout = about.getLayout();
        // The upgrade control is taken as the layout's last child.
        View upgrade = layout.getChildAt(layout.getChildCount() - 1);
        upgrade.performClick();
        assertEquals("market://details?id=com.melvenia.ftpclient.pro", next(about).getDataString());

        // With activity checking on, startActivity throws when nothing resolves the market intent,
        // so the second click takes the error path and shows a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        upgrade.performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        TextView message = error.findViewById(android.R.id.message);
        assertEquals(about.getString(R.string.cannot_start_market_activity), message.getText().toString());
    }

    @Test
    public void crashWithCrashLoggingOnWritesTheCrashLog() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_log_crashes), true).commit();
        // Reloads settings after the preference write so the new value applies before the crash.
        App.getInstance().getSettings().load();
        try {
            // Calls the installed handler directly with a made-up exception instead of throwing
            // it, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException afterLogging) {
            // The handler hands on to the previous one, which the test runner may not have.
        }
        // listFiles returns null when the folder does not exist; the next assertion catches that.
        File[] logs = new File(Environment.getExternalStorageDirectory(), ".ftpclient/log").listFiles();
        assertNotNull(logs);
        // Only the first file is read, so the test relies on exactly one log existing, since
        // listFiles has no defined order.
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(logs[0].getName().startsWith("crash-"));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
    }
}
