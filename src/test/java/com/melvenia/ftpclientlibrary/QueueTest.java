/*
 * Robolectric tests that drive the queue page (page 3 of the main screen) and the transfer service
 * against a local FTP server. Helpers log in through the sites page and add items from the remote
 * or local page. They then run the service by hand: deliver() takes the intents the app used to
 * start or stop the service, feeds them to a ServiceController, and drops the controller once the
 * service has stopped. The service and startId fields carry over between helper calls within one
 * test, and the After hook destroys a service that is still alive. Checks read the page's adapter,
 * its drawn rows, the queue's transfers, the server's command log and the foreground notification.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The queue page and the TransferService that runs the queue in the background. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends RemoteSession {
    /**
     * Null until deliver() sees a first start intent, and null again once the service stops, so
     * finish() treats null as "the queue has run".
     */
    ServiceController<TransferService> service;
    /**
     * Bumped for each delivered start, so every onStartCommand gets a new id, as Android gives. It
     * is never reset within a test, even when a fresh service is built.
     */
    int startId;
    /**
     * Set by login(); page 3 of the main screen.
     */
    TransferFragment queue;

    @After
    public void stopService() {
        // Runs after every test and tears down a service that deliver() has not yet seen stop.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Needs the server to be serving already, and a stored site named "test" (tapSite fails
     * otherwise). ready() waits for both the remote and the local listing.
     */
    void login() {
        start(server.site());
        tapSite("test");
        ready();
        queue = TestApp.page(main, 3);
    }

    /** Hands the service the intents the app started it with or stopped it by, as Android would. */
    void deliver() {
        // Robolectric only records startService and stopService calls; nothing reaches the service
        // until this method replays them.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every recorded start intent in order. The first one also builds and creates the
        // service with that intent.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(TransferService.class, intent).create();
            }
            // Flags are 0. The id grows by one each time, e.g. a second start in the same test
            // gets id 2.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // The service counts as stopped if the app called stopService or the service called
        // stopSelf. Destroying it and clearing the field makes the next start intent build a new
        // one.
        if (service != null && (app.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        // Runs the main-looper work that the intents or the stop posted, such as page refreshes.
        idle();
    }

    /** Selects the remote items and adds them to the queue from the remote page's menu. */
    void queueDownload(String... names) {
        main.selectPage(2);
        // A selection left over from an earlier call is cleared with back, so select() starts a
        // new selection.
        if (remote.getAdapter().hasSelection()) {
            main.onBackPressed();
        }
        TransferTest.select(remote, names);
        menu(R.id.remote_add_to_queue_item);
        // Adding to the queue finishes in the background, so this waits until the queue page is no
        // longer busy.
        TestApp.until(() -> !queue.checkBusy(false));
    }

    /** Long-presses a row of the queue page (a first one starts the selection, a further one adds a range). */
    void pick(String name) {
        // Finds the position by matching the "name STATUS" string from page(), so the item must
        // already be in the queue.
        int position = page().indexOf(name + " " + item(name).getStatus());
        // Calls the listener directly with a null view, as the page only needs the position.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, position, 0);
        idle();
    }

    /** Picks the row and runs the command of the queue page's menu on it, then clears the selection. */
    void command(String name, int id) {
        pick(name);
        menu(id);
        // Waits for the command's background work before leaving selection mode.
        TestApp.until(() -> !queue.checkBusy(false));
        // Clearing the selection makes the next pick() start a new one instead of adding a range.
        main.onBackPressed();
    }

    /**
     * Replaces the server field with a new plain server whose RETR is handled by
     * TransferTest.slowRetr(). The file is written with TransferTest.slowContent() after the
     * server has started.
     */
    void serveSlowly(String name) throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN);
        server.extraCommands.put("RETR", TransferTest.slowRetr());
        server.start();
        Files.write(new File(server.home, name).toPath(), TransferTest.slowContent());
    }

    boolean menuShows(int id) {
        // Lets pending menu invalidation run before visibility is read.
        idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    ListView rows() {
        return queue.getView().findViewById(R.id.list_view);
    }

    /**
     * Returns the first transfer whose item has that name, or null when none matches.
     */
    TransferQueue.Transfer item(String name) {
        for (TransferQueue.Transfer transfer : App.getInstance().getTransferQueue().getTransfers()) {
            if (transfer.getItem().name().equals(name)) {
                return transfer;
            }
        }
        return null;
    }

    /** The rows of the queue page: "name STATUS". */
    List<String> page() {
        // Reads the adapter's items, not the drawn views, so rows scrolled out of view are still
        // listed.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getCount(); i++) {
            TransferQueue.Transfer transfer = (TransferQueue.Transfer) rows().getAdapter().getItem(i);
            rows.add(transfer.getItem().name() + " " + transfer.getStatus());
        }
        return rows;
    }

    /** The row of that item as the page draws it. */
    View row(String name) {
        // Only looks at rows currently laid out as children; returns null for a row not drawn.
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (((TextView) rows().getChildAt(i).findViewById(R.id.name_text_view)).getText().toString().equals(name)) {
                return rows().getChildAt(i);
            }
        }
        return null;
    }

    int bar(String name) {
        return ((ProgressBar) row(name).findViewById(R.id.progress_bar)).getProgress();
    }

    String info(String name) {
        TextView info = row(name).findViewById(R.id.info_text_view);
        // A hidden info line reads as "", so tests can compare it with an empty string.
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : "";
    }

    /** Waits until the service has run the queue and stopped itself. */
    void finish() {
        // Each poll replays pending intents first, so the stop request is seen as soon as the
        // service sends it.
        TestApp.until(() -> {
            deliver();
            return service == null;
        });
    }

    void runQueue() {
        menu(R.id.queue_start_item);
        finish();
    }

    void status(String name, TransferQueue.TransferStatus status) {
        // Replays intents on every poll, because the service may need a further start command to
        // move the item on.
        TestApp.until(() -> {
            deliver();
            return item(name).getStatus() == status;
        });
    }

    Notification notification() {
        // Needs a live service controller; it reads the last notification the service put in the
        // foreground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Taps the notification's button of that title (its PendingIntent goes to the service). */
    void tapAction(int title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(main.getString(title))) {
                // Sending the PendingIntent only records a started-service intent, so deliver() is
                // what hands it to the service.
                action.actionIntent.send();
                deliver();
                return;
            }
        }
        // Fails with the wanted title when no button of the notification has it.
        throw new AssertionError(main.getString(title));
    }

    String title() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    File localFile(String name) {
        return new File(AppUtils.getDownloadsDirectory(), name);
    }

    @Test
    public void remoteAndLocalFilesAddedToTheQueueShowOnTheQueuePageAsWaiting() throws Exception {
        TransferTest.write(localFile("up.txt"), "up");
        serve("a.txt", "dir/b.txt");
        login();
        // Adding from the remote page switches to the queue tab, which the next line checks.
        queueDownload("a.txt", "dir");
        assertTrue(queue.isActiveTab());
        main.selectPage(1);
        TransferTest.select(TestApp.page(main, 1), "up.txt");
        menu(R.id.local_add_to_queue_item);
        TestApp.until(() -> !queue.checkBusy(false));
        // The remote batch keeps its listing order, folder first. The local upload added
        // afterwards comes last.
        assertEquals(list("dir WAITING", "a.txt WAITING", "up.txt WAITING"), page());
        assertEquals(TransferQueue.TransferType.UPLOAD, item("up.txt").getType());
    }

    @Test
    public void theServiceRunsTheQueueWithProgressOnThePageAndMarksFinishedItemsDone() throws Exception {
        // big.bin comes from the slow RETR, so its progress can be caught mid-transfer. The
        // folders on both sides test recursive download and upload.
        serveSlowly("big.bin");
        TransferTest.write(new File(server.home, "dir/b.txt"), "b");
        TransferTest.write(localFile("up/in/x.txt"), "x");
        login();
        queueDownload("big.bin", "dir");
        main.selectPage(1);
        TransferTest.select(TestApp.page(main, 1), "up");
        menu(R.id.local_add_to_queue_item);
        TestApp.until(() -> !queue.checkBusy(false));
        // The menu only asks for the service; deliver() then creates it and passes the start
        // command.
        menu(R.id.queue_start_item);
        deliver();
        assertTrue(TransferService.isRunning());
        assertEquals(main.getString(R.string.transfer_service_active), title());
        // Polls until the drawn bar has moved, then checks that the info line shows the total
        // size.
        TestApp.until(() -> bar("big.bin") > 0);
        assertTrue(info("big.bin").contains(AppUtils.formatSize((long) TransferTest.SLOW_SIZE)));
        // The bar has moved but is not yet at the value checked here, so the transfer is still
        // running.
        assertTrue(bar("big.bin") < 10000);
        finish();
        assertEquals(list("dir FINISHED", "big.bin FINISHED", "up FINISHED"), page());
        // Once finished, the info line is hidden.
        assertEquals("", info("big.bin"));
        assertEquals(TransferTest.SLOW_SIZE, localFile("big.bin").length());
        assertEquals("b", TransferTest.read(localFile("dir/b.txt")));
        assertEquals("x", TransferTest.read(new File(server.home, "up/in/x.txt")));
        // After the service ends, the notification posted under the id
        // R.drawable.ic_stat_svcnotify carries the finished title.
        android.app.NotificationManager manager = main.getSystemService(android.app.NotificationManager.class);
        assertEquals(main.getString(R.string.transfer_service_finished), shadowOf(manager)
                .getNotification(R.drawable.ic_stat_svcnotify).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pausesAndResumesFromThePageAndTheNotificationAndStops() throws Exception {
        serveSlowly("big.bin");
        login();
        queueDownload("big.bin");
        menu(R.id.queue_start_item);
        // Waits until the item's first counter is above zero, so the pause below happens in the
        // middle of the download.
        TestApp.until(() -> {
            deliver();
            return item("big.bin").takeCounters(false)[0] > 0;
        });
        menu(R.id.queue_pause_item);
        // Pausing from the menu also goes through an intent, so it must be delivered before
        // isPaused() can change.
        deliver();
        assertTrue(TransferService.isPaused());
        assertTrue(menuShows(R.id.queue_resume_item) && !menuShows(R.id.queue_pause_item));
        assertEquals(main.getString(R.string.transfer_service_paused), title());
        // The paused notification keeps its progress bar with the amount done so far.
        assertTrue(notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // tapAction() delivers the button's intent itself, so the state is checked right after.
        tapAction(R.string.resume);
        assertFalse(TransferService.isPaused());
        assertEquals(main.getString(R.string.transfer_service_active), title());
        tapAction(R.string.pause);
        assertTrue(TransferService.isPaused());
        menu(R.id.queue_resume_item);
        deliver();
        assertFalse(TransferService.isPaused());
        // Stop ends the service. The item goes back to WAITING and the part-file on disk stays
        // shorter than the full size.
        menu(R.id.queue_stop_item);
        deliver();
        assertFalse(TransferService.isRunning());
        assertTrue(menuShows(R.id.queue_start_item));
        assertEquals(list("big.bin WAITING"), page());
        assertTrue(localFile("big.bin").length() < TransferTest.SLOW_SIZE);
    }

    @Test
    public void movesExcludesIncludesAndRemovesItemsAndTheQueueSurvivesARestart() throws Exception {
        serve("a.txt", "b.txt", "c.txt", "d.txt");
        login();
        // Running a.txt first gives the queue a FINISHED row for the later moves and for
        // delete-finished.
        queueDownload("a.txt");
        runQueue();
        queueDownload("b.txt", "c.txt", "d.txt");
        command("d.txt", R.id.queue_move_to_top_item);
        command("b.txt", R.id.queue_move_to_bottom_item);
        command("c.txt", R.id.queue_exclude_item);
        // The order as traced: after adding, a, b, c, d; d to top gives d, a, b, c; b to bottom
        // gives d, a, c, b; then c is marked excluded.
        assertEquals(list("d.txt WAITING", "a.txt FINISHED", "c.txt EXCLUDED", "b.txt WAITING"), page());
        pick("d.txt");
        // Deletes only the picked row. Delete-finished then removes a.txt, leaving c and b.
        menu(R.id.queue_delete_item);
        TestApp.until(() -> !queue.checkBusy(false));
        menu(R.id.queue_delete_finished_item);
        TestApp.until(() -> !queue.checkBusy(false));
        assertEquals(list("c.txt EXCLUDED", "b.txt WAITING"), page());

        // Clears the App's dbManager and transferQueue fields through reflection and starts a new
        // main screen. The same two rows appearing afterwards shows the queue was read back from
        // storage.
        for (String name : list("dbManager", "transferQueue")) {
            Field field = App.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(App.getInstance(), null);
        }
        main = TestApp.startMain().get();
        main.selectPage(3);
        queue = TestApp.page(main, 3);
        assertEquals(list("c.txt EXCLUDED", "b.txt WAITING"), page());
        // Including an excluded item returns it to WAITING in the same place.
        command("c.txt", R.id.queue_include_item);
        assertEquals(list("c.txt WAITING", "b.txt WAITING"), page());
    }

    @Test
    public void theInfoDialogShowsServerFoldersAndLogAndSharesTheLog() throws Exception {
        serve("a.txt");
        login();
        queueDownload("a.txt");
        runQueue();
        // Clicking a row (not long-pressing) opens its info dialog; this is the first and only
        // row.
        rows().performItemClick(null, 0, 0);
        idle();
        Dialog info = TestApp.dialog();
        assertEquals(AppUtils.siteDescription(server.site()), text(info, R.id.server_text_view));
        assertEquals("/", text(info, R.id.source_folder_text_view));
        assertEquals(AppUtils.getDownloadsDirectory(), text(info, R.id.target_folder_text_view));
        assertTrue(((ListView) info.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The log holds the client's commands one per line, so the download's RETR line appears in
        // full.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\nRETR a.txt\n"));
    }

    @Test
    public void anItemFailingWhenTheServerStopsShowsItsErrorAndResumesAfterTheRetryDelayOnceTheServerIsBack()
            throws Exception {
        // Sets the retry delay preference to "5" and reloads the settings, so the service reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString(App.getInstance().getString(R.string.key_retry_delay), "5").commit();
        App.getInstance().getSettings().load();
        serveSlowly("big.bin");
        login();
        queueDownload("big.bin");
        menu(R.id.queue_start_item);
        // Waits until some bytes have reached the local file, so the server stops in the middle of
        // the transfer.
        TestApp.until(() -> {
            deliver();
            return localFile("big.bin").length() > 0;
        });
        server.stop();
        status("big.bin", TransferQueue.TransferStatus.FAILED);
        // The info line is the error for the remote path followed directly by the waiting-to-retry
        // text.
        TestApp.until(() -> info("big.bin").equals(main.getString(R.string.cannot_download_file_log_s, "/big.bin")
                + main.getString(R.string.waiting_to_retry)));
        // Recorded before the restart, so the resume offset can be checked against it.
        long partial = localFile("big.bin").length();
        server.start();
        // Keeps delivering intents until the retry has moved the item out of FAILED.
        TestApp.until(() -> {
            deliver();
            return item("big.bin").getStatus() != TransferQueue.TransferStatus.FAILED;
        });
        finish();
        assertEquals(list("big.bin FINISHED"), page());
        // The retry resumes where the part-file ended. For example, with 4096 bytes on disk the
        // server must have seen "REST 4096".
        assertTrue(server.commands.contains("REST " + partial));
        // The part kept plus the resumed remainder must give exactly the served bytes.
        assertArrayEquals(TransferTest.slowContent(), Files.readAllBytes(localFile("big.bin").toPath()));
    }

    @Test
    public void theServiceRunsWaitingItemsInQueueOrderAndLeavesExcludedOnes() throws Exception {
        serve("a.txt", "b.txt", "c.txt");
        login();
        queueDownload("a.txt", "b.txt", "c.txt");
        // Moving c to the top gives c, a, b; b is then excluded, so only c and a should be
        // fetched.
        command("c.txt", R.id.queue_move_to_top_item);
        command("b.txt", R.id.queue_exclude_item);
        runQueue();
        List<String> sent = new ArrayList<>();
        // Keeps only the RETR commands, in the order the server received them.
        for (String command : server.commands) {
            if (command.startsWith("RETR")) {
                sent.add(command);
            }
        }
        assertEquals(list("RETR c.txt", "RETR a.txt"), sent);
        assertEquals(list("c.txt FINISHED", "a.txt FINISHED", "b.txt EXCLUDED"), page());
        // Android restarting the service now: nothing runs, so its notification has no progress bar.
        service = Robolectric.buildService(TransferService.class).create();
        // The field now holds this new controller, so the After hook destroys it.
        assertEquals(0, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    /**
     * Reads a text view inside a dialog that is no longer the latest one.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
