/*
 * Runs door-lock flows end to end under Robolectric: binding through AddDoorActivity, connecting
 * as pages are selected, opening, sharing eKeys, and reacting when a lock reports its own removal.
 * Each test creates StandInLock objects with a model string, address and signal value, then reads
 * their state next to DeviceDB and the views: connection, connect attempts, issued keys, bound id.
 * MainActivity is driven through its ActivityController. openAddDoor, bind and returnToMain pause,
 * stop, restart and resume it in the order the system would, handing the add screen's result back.
 * Time passes only through idle, which advances the main looper's clock so delayed scans,
 * time-outs and reconnects run.
 */
package com.elrivio.easyforall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elrivio.easyforall.Door.AddDoorActivity;
import com.elrivio.easyforall.Main.Beans.Util;
import com.elrivio.easyforall.Main.MainActivity;
import com.elrivio.easyforall.Main.UI.EditKeyActivity;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Utils.Aes256Utiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Door lock: bind, connect, open, eKey share and lock-side removal, against StandInLock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private static final String OLD_MAC = "C0:11:22:33:44:01", NEW_MAC = "C0:11:22:33:44:02";
    private Application app;
    /**
     * Kept so tests can move MainActivity through pause, stop, restart and resume around child
     * screens.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the grants and stores that follow land in reset state.
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock and runs tasks due by then; the extra idle() runs
        // whatever is still due at the new time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(getMainLooper()).idle();
    }

    private void launchMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle(0);
    }

    /** Main screen: add menu -> "add a door lock"; the AddDoorActivity it starts, in front. */
    private ActivityController<AddDoorActivity> openAddDoor() {
        // The add button id depends on the layout shown: add_menu in the empty state, add_menu_has
        // once keys exist.
        boolean empty = main.findViewById(R.id.main_no_device).getVisibility() == View.VISIBLE;
        main.findViewById(empty ? R.id.add_menu : R.id.add_menu_has).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_door_lock).performClick();
        // peek leaves the intent queued, so returnToMain can still take it with getNext and match
        // the result to it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Main is paused before the add screen is built and stopped after it, the order the system
        // uses when a new activity covers another.
        mainController.pause();
        ActivityController<AddDoorActivity> add = Robolectric.buildActivity(AddDoorActivity.class, intent).setup();
        mainController.stop();
        return add;
    }

    /** AddDoorActivity: start -> next -> 6 s scan and the bind; its result goes back to the main screen. */
    private AddDoorActivity bind() {
        ActivityController<AddDoorActivity> add = openAddDoor();
        add.get().findViewById(R.id.start).performClick();
        add.get().findViewById(R.id.next).performClick();
        // 7000 ms covers the 6 s scan plus the bind that follows it.
        idle(7000);
        returnToMain(add);
        return add.get();
    }

    private void returnToMain(ActivityController<? extends Activity> add) {
        Activity activity = add.get();
        // The finishing screen is paused first, and it is stopped and destroyed only after main
        // has been restarted and resumed, as when a screen finishes.
        add.pause();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The result reaches main before it restarts, so onActivityResult runs ahead of onResume.
        mainController.restart().resume();
        add.stop().destroy();
        idle(0);
    }

    private View page(int index) {
        // Uses the same FragmentPagerAdapter tag scheme, pager id plus page index.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.key_list + ":" + index).getView();
    }

    private ViewPager pager() {
        return main.findViewById(R.id.key_list);
    }

    private View shownPage() {
        return page(pager().getCurrentItem());
    }

    @Test
    public void selectedLockPageConnectsByMacAndDeselectedDisconnects() {
        // Both locks are stored directly here; neither goes through bind.
        StandInLock first = new StandInLock("DH-ASL81XXE-B1", OLD_MAC, -60);
        StandInLock second = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -60);
        AppTestSupport.storeLock("Front", OLD_MAC, true);
        AppTestSupport.storeLock("Back", NEW_MAC, true);
        launchMain();
        // After one second the shown page, index 0, has connected to its lock by address and
        // enabled its open button.
        idle(1000);
        assertTrue(first.isConnected());
        assertTrue(shownPage().findViewById(R.id.open_lock).isEnabled());

        // Selecting page 1 drops the first link and connects the second; the open button is
        // enabled only on the shown page.
        pager().setCurrentItem(1);
        idle(1000);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertTrue(shownPage().findViewById(R.id.open_lock).isEnabled());
        assertFalse(page(0).findViewById(R.id.open_lock).isEnabled());
    }

    @Test
    public void bindFindsLockAndShowsItAsLastPage() throws Exception {
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -50);
        // An id stored under another phone's device id cannot be read here: the bind makes a new one.
        app.getSharedPreferences("settings", 0).edit().putString("uid", Aes256Utiles.encrypt("another phone", "0123456789ab")).commit();
        launchMain();
        // The id the lock was bound with equals what Util.setAppUID reports for the app
        // afterwards.
        AddDoorActivity add = bind();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertArrayEquals(Util.setAppUID(app), lock.boundUid);
        DeviceBean stored = DeviceDB.getInstance().getDeviceByMacAddress(NEW_MAC);
        assertTrue(stored.isEncryptionVersion());
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        // The bound lock is the only page and shows the name "My key 1".
        assertEquals("My key 1", ((TextView) shownPage().findViewById(R.id.lock_name)).getText().toString());
    }

    private ArrayList<String> storedKeys(String mac) {
        return DeviceDB.getInstance().getDeviceByMacAddress(mac).geteKeys();
    }

    /**
     * Stored keys are decimal strings, so the issued longs are converted the same way for
     * comparison.
     */
    private static ArrayList<String> asText(long[] keys) {
        ArrayList<String> text = new ArrayList<>();
        for (long key : keys) text.add(String.valueOf(key));
        return text;
    }

    /**
     * Gives the open exchange 100 ms of looper time before the caller checks.
     */
    private void clickOpen() {
        shownPage().findViewById(R.id.open_lock).performClick();
        idle(100);
    }

    @Test
    public void openOldAndNewLocksStoresKeysAndShowsBattery() {
        StandInLock old = new StandInLock("DH-ASL81XXX-B1", OLD_MAC, -70);
        launchMain();
        // The second bind adds its lock after the first, and the main screen shows that new last
        // page, index 1.
        bind();
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -40);
        bind();
        assertEquals(1, pager().getCurrentItem());

        clickOpen();
        // Opening stores the keys the lock issued, in order, as text; the first is eight
        // characters long.
        assertEquals(asText(lock.issuedKeys), storedKeys(NEW_MAC));
        assertEquals(8, storedKeys(NEW_MAC).get(0).length());
        TextView battery = shownPage().findViewById(R.id.battery_percent);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("Battery 100%", battery.getText().toString());
        assertTrue(ShadowToast.showedToast("Door opened"));
        // One beep is played for this one open.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // With the lower battery reading, the next open shows 2% and a low-battery toast.
        lock.batteryReading = 2900; // 4.6 V
        idle(10000);
        clickOpen();
        assertEquals("Battery 2%", battery.getText().toString());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.battery_low_tip)));

        // Selecting page 0 connects the older lock, and opening it stores that lock's issued keys
        // too.
        pager().setCurrentItem(0);
        idle(1000);
        assertTrue(old.isConnected());
        ShadowToast.reset();
        clickOpen();
        assertEquals(asText(old.issuedKeys), storedKeys(OLD_MAC));
        assertTrue(ShadowToast.showedToast("Door opened"));
    }

    @Test
    public void openWhileLinkIsDownFailsAndReconnects() {
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -40);
        launchMain();
        bind();
        clickOpen();
        // After the lock leaves range and time passes, the open button still looks usable.
        lock.leaveRange();
        idle(10000);
        View open = shownPage().findViewById(R.id.open_lock);
        assertTrue(open.isEnabled());
        int attempts = lock.connectAttempts;
        // The open fails at once: the button is disabled and the failure toast shows, and within
        // 600 ms one more connect is attempted.
        clickOpen();
        assertFalse(open.isEnabled());
        assertEquals(app.getString(R.string.error_open_door_fail), ShadowToast.getTextOfLatestToast());
        idle(600);
        assertEquals(attempts + 1, lock.connectAttempts);
    }

    @Test
    public void openTheLockNeverAnswersTimesOutOnItsPage() {
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -40);
        launchMain();
        bind();
        lock.boundUid = new byte[6]; // now bound to another phone: it ignores this app's frames
        // The lock gives no reply, so nothing is toasted at first; after 5000 ms the time-out
        // toast appears.
        clickOpen();
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(5000);
        assertEquals(app.getString(R.string.error_time_out), ShadowToast.getTextOfLatestToast());
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void bindMistakesToastOrAsk() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, start shows a dialog asking to turn it on, and the step holding the
        // next button stays hidden.
        shadowOf(adapter).setEnabled(false);
        launchMain();
        ActivityController<AddDoorActivity> add = openAddDoor();
        AddDoorActivity screen = add.get();
        screen.findViewById(R.id.start).performClick();
        assertEquals(app.getString(R.string.dialog_open_ble), dialogText(android.R.id.message));
        assertEquals(View.GONE, screen.findViewById(R.id.step_next).getVisibility());

        shadowOf(adapter).setEnabled(true);
        screen.findViewById(R.id.start).performClick();
        // Location permissions are revoked before next, so next requests them; the denial is
        // delivered by calling onRequestPermissionsResult directly.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.findViewById(R.id.next).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Refusing both permissions brings up a dialog with a settings entry.
        View permissionDialog = ShadowDialog.getLatestDialog().findViewById(R.id.setting_permission);

        // After the grant, tapping that entry goes on to the scan; no lock exists yet, so after
        // 7000 ms the search-failed toast shows.
        shadowOf(app).grantPermissions(asked);
        permissionDialog.performClick();
        idle(7000);
        assertEquals(app.getString(R.string.add_door_fail_reason_search), ShadowToast.getTextOfLatestToast());

        // A lock whose address is already stored is found but refused as existing, and no connect
        // to it is attempted.
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -50);
        AppTestSupport.storeLock("Front", NEW_MAC, true);
        screen.findViewById(R.id.next).performClick();
        idle(7000);
        assertEquals(app.getString(R.string.add_door_fail_reason_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(0, lock.connectAttempts);

        // Four more stored locks bring the total to five, which is enough for the add-lock menu
        // item to be refused.
        for (int i = 3; i < 7; i++) AppTestSupport.storeLock("Lock", "C0:11:22:33:44:0" + i, false);
        screen.onBackPressed();
        returnToMain(add);
        // Clears earlier started intents, so the null check below sees only what this click
        // starts.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.add_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_door_lock).performClick();
        // The menu item shows the lock-count dialog instead of starting AddDoorActivity.
        assertEquals(app.getString(R.string.exception_lock_size), dialogText(R.id.message));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shareSendsFirstEKeyAndShowsHowManyAreLeft() {
        StandInLock lock = new StandInLock("DH-ASL81XXX-B1", OLD_MAC, -50);
        launchMain();
        bind();
        // Share before the lock has been opened only shows a toast.
        shownPage().findViewById(R.id.lock_share).performClick();
        assertEquals(app.getString(R.string.unclock_to_add_key), ShadowToast.getTextOfLatestToast());

        clickOpen();
        shownPage().findViewById(R.id.lock_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text carries the first issued key, and the stored list loses it:
        // copyOfRange(1, 5) leaves issued keys 1 to 4.
        assertEquals(app.getString(R.string.share_text, String.valueOf(lock.issuedKeys[0])), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(asText(Arrays.copyOfRange(lock.issuedKeys, 1, 5)), storedKeys(OLD_MAC));
        // Once the chooser returns, a dialog reports the four keys still stored.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idle(0);
        assertEquals("4", dialogText(R.id.message));
    }

    /** Receivers of lock answers: only the shown page's may be registered. */
    private int answerReceivers() {
        int count = 0;
        // Counts every registered receiver whose filter includes the lock-answer action, whichever
        // component registered it.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("action_ble_return_data")) count++;
        }
        return count;
    }

    /** One open of the shown lock gives exactly one success toast and one beep. */
    private void openOnce() {
        // Resetting toasts and noting the tone count first lets exactly one toast and one more
        // tone rule out duplicate handling of the same answer.
        ShadowToast.reset();
        int tones = ShadowToneGenerator.getPlayedTones().size();
        clickOpen();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Door opened", ShadowToast.getTextOfLatestToast());
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void lockSideRemovalAndEditBackRebuildThePagesWithOnlyTheShownOneListening() {
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", NEW_MAC, -50);
        StandInLock other = new StandInLock("DH-ASL81XXX-B1", OLD_MAC, -50);
        AppTestSupport.storeLock("Front", NEW_MAC, true);
        AppTestSupport.storeLock("Back", OLD_MAC, false);
        // Stored locks skip bind, so both are given the app's id here.
        lock.boundUid = other.boundUid = Util.setAppUID(app);
        launchMain();
        idle(1000);
        // A round trip through the edit screen and back makes the main screen rebuild its pages;
        // the edit activity is destroyed before its result is delivered.
        shownPage().findViewById(R.id.lock_edit).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<EditKeyActivity> edit = Robolectric.buildActivity(EditKeyActivity.class, request).setup();
        edit.get().onBackPressed();
        edit.pause().stop().destroy();
        shadowOf(main).receiveResult(request, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        idle(1000);
        // After the rebuild only one answer receiver is registered, and one open gives one toast
        // and one beep.
        assertTrue(lock.isConnected());
        assertEquals(1, answerReceivers());
        openOnce();

        ShadowToast.reset();
        // When the lock reports its removal, its entry is deleted, the link drops and exactly one
        // removal toast shows.
        lock.reportRemoved();
        idle(0);
        assertNull(DeviceDB.getInstance().getDeviceByMacAddress(NEW_MAC));
        assertFalse(lock.isConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_open_door_is_delete), ShadowToast.getTextOfLatestToast());
        idle(1500); // the page is selected twice at once; the first connect is kept
        // The remaining lock, Back, is now shown and connected, still with a single receiver.
        assertTrue(other.isConnected());
        assertEquals(1, answerReceivers());
        openOnce();

        // Removing the last lock leaves the main screen in its empty state.
        other.reportRemoved();
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }
}
