/*
 * Robolectric tests that drive MainActivity through its add menu, page changes, accelerometer
 * events and system broadcasts. They check which screens start, which dialogs show, the page dots,
 * the vibrator, and the Bluetooth GATT connections the shadow adapter records. Each test starts
 * from reset singletons with Bluetooth on and location granted, stores keys before starting the
 * activity, and advances the paused main looper with idle so posted work runs. Reconnects are
 * counted by the growth of the GATT list of the device at MAC. Calling connect() on the newest
 * entry marks it connected, so a later false proves the screen disconnected it.
 */
package com.elrivio.easyforall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrivio.easyforall.Door.AddDoorActivity;
import com.elrivio.easyforall.Guard.CaptureActivity;
import com.elrivio.easyforall.Main.MainActivity;
import com.elrivio.easyforall.Main.UI.EditKeyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add menu, page change, shake to open, Bluetooth and app state on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Address of the stored lock; every connection count below is read from this remote device's
     * GATT list.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final String CARD = "1234ABCD";
    private final EasyForAllApplication app = (EasyForAllApplication) RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Runs before any key is stored, so each test starts from the state AppTestSupport resets
        // rather than what an earlier test left.
        AppTestSupport.resetSingletons();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled; the state test turns it off itself with setEnabled(false)
        // before sending STATE_OFF.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /**
     * Advances the paused main looper's clock by ms, running every task due in that window;
     * idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity through create, start and resume, and idle(0) then flushes work
     * posted on the way. The controller is returned so tests can pause, stop or restart it later.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return main;
    }

    /**
     * Fails unless the click left a showing popup. The icon differs by state: add_menu with no
     * keys, add_menu_has once keys exist.
     */
    private PopupWindow openMenu(MainActivity main, int icon) {
        main.findViewById(icon).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees a new start; null means
     * nothing was started since the last call.
     */
    private String next(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The screen on/off calls pass 0 as the state. idle(0) lets the receivers run before the
     * caller asserts.
     */
    private void system(String action, int state) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    /**
     * Each entry is one GATT connection made to MAC, so the size counts connection attempts to the
     * lock.
     */
    private List<BluetoothGatt> gatts() {
        return shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
    }

    /**
     * Throws when no connection exists yet, which is why callers idle(600) first.
     */
    private BluetoothGatt lastGatt() {
        return gatts().get(gatts().size() - 1);
    }

    @Test
    public void addMenuItemsStartAddScreensAndFiveKeysOfATypeShowTheSizeDialog() {
        MainActivity main = start().get();
        PopupWindow menu = openMenu(main, R.id.add_menu);
        // With no keys stored, the lock item closes the menu and opens the add-door screen.
        menu.getContentView().findViewById(R.id.add_door_lock).performClick();
        assertFalse(menu.isShowing());
        assertEquals(AddDoorActivity.class.getName(), next(main));

        // Stores five locks with addresses ending :00 to :04; a fresh activity is then started so
        // it reads them.
        for (int i = 0; i < 5; i++) {
            AppTestSupport.storeLock("Lock", "AA:BB:CC:DD:EE:0" + i, false);
        }
        main = start().get();
        menu = openMenu(main, R.id.add_menu_has);
        menu.getContentView().findViewById(R.id.add_door_lock).performClick();
        // At five locks of one type, the lock item shows the size message and starts nothing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exception_lock_size),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(next(main));
        dialog.findViewById(R.id.sure).performClick();
        // The same popup stays usable after the dialog is closed; its guard item still closes the
        // menu and opens the capture screen.
        menu.getContentView().findViewById(R.id.add_guard).performClick();
        assertFalse(menu.isShowing());
        assertEquals(CaptureActivity.class.getName(), next(main));
    }

    @Test
    public void changingPageMovesTheDotAndSelectsOnlyTheNewPage() {
        AppTestSupport.storeLock("Front", MAC, false);
        AppTestSupport.storeCard("Garage", CARD);
        MainActivity main = start().get();
        // The lock on page 0 is first connected within these 600 ms, so lastGatt() now exists.
        idle(600);
        lastGatt().connect();
        ViewPager pager = main.findViewById(R.id.key_list);
        ViewGroup dots = main.findViewById(R.id.dot_view_group);

        // Moving to the card page highlights dot 1 and dims dot 0, drops the lock's connection and
        // registers exactly one LE scan.
        pager.setCurrentItem(1);
        idle(0);
        assertEquals(R.drawable.common_softkey_slider_h, dotImage(dots, 1));
        assertEquals(R.drawable.common_softkey_slider_n, dotImage(dots, 0));
        assertFalse(shadowOf(lastGatt()).isConnected());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Returning to the lock removes the scan and, after 600 ms, makes a second connection to
        // the same address.
        pager.setCurrentItem(0);
        idle(600);
        assertEquals(R.drawable.common_softkey_slider_h, dotImage(dots, 0));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(2, gatts().size());
    }

    /**
     * Compares by the resource id the drawable was created from, which the shadow records.
     */
    private static int dotImage(ViewGroup dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shakeOverSeventeenOpensTheShownKeyOncePerFourSeconds() {
        AppTestSupport.storeCard("Garage", CARD);
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        View open = main.findViewById(R.id.open_guard);
        Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
        // No guard device has been found yet, so even a strong shake does nothing.
        shake(20, 0, 0);
        assertFalse(shadowOf(vibrator).isVibrating());

        BluetoothDevice guard = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        shadowOf(guard).setName("ASR-01");
        // getSingleLeScanCallback requires exactly one registered scan; feeding it a device named
        // ASR-01 at -50 dBm stands in for finding the guard.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(guard, -50, new byte[0]);
        idle(4000);
        assertTrue(open.isEnabled());
        // No single axis reaches 17 here, although the vector length is about 29.3 (16.9 × √3).
        // This shows the limit is checked per axis, not on the combined value.
        shake(16.9f, 16.9f, -16.9f);
        assertFalse(shadowOf(vibrator).isVibrating());

        // An absolute value of 17.5 on one axis, negative here, triggers: the phone vibrates, the
        // button is disabled and one connection to the guard is made.
        shake(0, -17.5f, 0);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertFalse(open.isEnabled());
        assertEquals(1, shadowOf(guard).getBluetoothGatts().size());

        idle(1500);
        // A successful command-1 result broadcast re-enables the open button.
        app.sendBroadcast(new Intent("action_ble_return_data").putExtra("command", 1)
                .putExtra("result_boolean", true));
        idle(0);
        assertTrue(open.isEnabled());
        // Only 1.5 s after the accepted shake, so inside the four-second window: there is no
        // vibration and the button stays enabled.
        shake(0, 0, 30);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(open.isEnabled());

        // A pause and resume (a dialog over the screen) leaves one listener, and none once
        // another screen of the app covers it.
        idle(4000);
        controller.pause().resume();
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause();
        // The edit screen is started and set up before main is stopped, following Android's order
        // of resuming the new screen before stopping the covered one.
        main.findViewById(R.id.guard_edit).performClick();
        Robolectric.buildActivity(EditKeyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        controller.stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        shake(0, 0, 30);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * Delivers one accelerometer reading to every registered listener. With none registered
     * nothing happens, which the last shake relies on.
     */
    private void shake(float x, float y, float z) {
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, z}).build());
        idle(0);
    }

    @Test
    public void bluetoothAndAppStateEventsDeselectAndReselectTheShownPage() {
        AppTestSupport.storeLock("Front", MAC, false);
        ActivityController<MainActivity> controller = start();
        idle(600);
        lastGatt().connect();
        // Screen off drops the lock's connection; screen on plus 600 ms makes the second
        // connection.
        system(Intent.ACTION_SCREEN_OFF, 0);
        assertFalse(shadowOf(lastGatt()).isConnected());
        system(Intent.ACTION_SCREEN_ON, 0);
        idle(600);
        assertEquals(2, gatts().size());

        lastGatt().connect();
        // Stopping the activity also disconnects, and restart and resume reconnect, giving three
        // connections.
        controller.pause().stop();
        idle(0);
        assertFalse(shadowOf(lastGatt()).isConnected());
        controller.restart().resume();
        idle(600);
        assertEquals(3, gatts().size());

        // Bluetooth turning on reconnects even while the screen is off, giving four connections.
        system(Intent.ACTION_SCREEN_OFF, 0);
        system(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON);
        idle(600);
        assertEquals(4, gatts().size());

        shadowOf(adapter).setEnabled(false);
        system(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        // Bluetooth off shows one dialog; the later screen-on shows a second, distinct dialog
        // whose positive button turns the adapter back on.
        AlertDialog fromApp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fromApp.isShowing());
        system(Intent.ACTION_SCREEN_ON, 0);
        AlertDialog fromManager = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fromManager != fromApp && fromManager.isShowing());
        fromManager.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(adapter.isEnabled());

        system(Intent.ACTION_SCREEN_ON, 0);
        shadowOf(adapter).setEnabled(false);
        system(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        // Stopping the activity while the Bluetooth-off dialog is up leaves the latest dialog
        // hidden.
        controller.pause().stop();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editKeyScreenHandsScreenEventsToItsKey() {
        AppTestSupport.storeLock("Front", MAC, false);
        MainActivity main = start().get();
        idle(600);
        lastGatt().connect();
        main.findViewById(R.id.lock_edit).performClick();
        // With the edit screen set up over main, screen off and on still disconnect the lock and
        // then reconnect it.
        Robolectric.buildActivity(EditKeyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        system(Intent.ACTION_SCREEN_OFF, 0);
        assertFalse(shadowOf(lastGatt()).isConnected());
        system(Intent.ACTION_SCREEN_ON, 0);
        idle(600);
        assertEquals(2, gatts().size());
    }
}
