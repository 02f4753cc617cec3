/*
 * Drives the key edit and rename screens under Robolectric against a stored lock and card. It
 * checks what DeviceDB then holds (sort order, names, device count) and what the main screen's key
 * pager shows. Each test opens EditKeyActivity from a pager page's edit button, acts on it, then
 * hands its result back to MainActivity through returnResult, the path the system would take. The
 * request field holds the intent of whichever screen was opened last, so the rename test keeps the
 * main-to-edit intent separately. setUp resets shared singletons and stores one lock and one card
 * before each test, so a test adds only what it needs.
 */
package com.elrivio.easyforall;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrivio.easyforall.Main.MainActivity;
import com.elrivio.easyforall.Main.UI.EditKeyActivity;
import com.elrivio.easyforall.Main.UI.EditNameActivity;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.elrivio.easyforall.MainScreenTest.CARD;
import static com.elrivio.easyforall.MainScreenTest.MAC;
import static com.elrivio.easyforall.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit key (default toggle, delete, unbind answer) and rename. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagementTest {
    /**
     * Address of a third key, distinct from MAC and CARD, so sortIndex can tell all three apart.
     */
    static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private MainActivity main;
    private ViewPager pager;
    /**
     * Intent of the activity last started from a button, set by edit and rename; returnResult
     * needs it to match a result to its request.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // Runs before the stores below, so the lock and card are written into freshly reset
        // singletons.
        AppTestSupport.resetSingletons();
        // Bluetooth is switched on and both location permissions are granted in the shadows before
        // any activity is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Every test starts with these two keys, which the assertions expect to be named "Front 1"
        // and "Garage 2".
        AppTestSupport.storeLock("Front", MAC, false);
        AppTestSupport.storeCard("Garage", CARD);
    }

    private void startMain() {
        // setup() runs create, start and resume; idle(0) then runs what MainActivity posted, so
        // the pager and its pages exist before the lookup.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        pager = main.findViewById(R.id.key_list);
    }

    private View page(int position) {
        // Pager fragments are found by the tag scheme FragmentPagerAdapter uses,
        // "android:switcher:" plus pager id and position; a page never created gives a null
        // fragment and this call throws.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.key_list + ":" + position).getView();
    }

    private String pageName(int position) {
        View page = page(position);
        TextView lock = page.findViewById(R.id.lock_name);
        // Lock pages show lock_name, while card pages hide it and show guard_name, so whichever
        // view is shown holds the page's key name.
        return (lock.isShown() ? lock : (TextView) page.findViewById(R.id.guard_name)).getText().toString();
    }

    /** Opens EditKeyActivity from the edit button of the page at the position. */
    private EditKeyActivity edit(int position) {
        // Selecting the page and idling first makes its fragment exist before page() looks it up.
        pager.setCurrentItem(position);
        idle(0);
        View page = page(position);
        // Lock pages use lock_edit and card pages use guard_edit, chosen by whether the lock view
        // is shown.
        page.findViewById(page.findViewById(R.id.lock).isShown() ? R.id.lock_edit : R.id.guard_edit).performClick();
        // Taking the started intent removes it from the shadow queue, so the next edit call reads
        // only its own.
        request = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EditKeyActivity.class, request).setup().get();
    }

    /** Hands a finished screen's result back to its caller, as the system does. */
    private static void returnResult(Activity caller, Intent request, Activity finished) {
        // Only a screen that called finish() has a result to return; this catches a button that
        // did not close the screen.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // 200 ms of main-looper time lets work posted by the caller's result handling finish
        // before the pager is checked.
        idle(200);
    }

    private static int sortIndex(String id) {
        DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(id);
        // An id is tried first as a lock MAC, then as a card id; if neither matches, getSortIndex
        // is called on null and throws.
        return (bean != null ? bean : DeviceDB.getInstance().getDeviceByCardID(id)).getSortIndex();
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from the toast_message view inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void defaultToggleOrdersKeysAndBackShowsTheKeysPage() {
        // With a third key the order starts as Front, Garage, Back on pages 0 to 2, and the edit
        // screen shows Back as "Back 3".
        AppTestSupport.storeLock("Back", MAC2, true);
        startMain();
        EditKeyActivity edit = edit(2);
        assertEquals("Back 3", ((TextView) edit.findViewById(R.id.default_name_text)).getText().toString());
        ToggleButton toggle = edit.findViewById(R.id.default_key_toggle);
        assertFalse(toggle.isChecked());
        // Turning default on for Back, on page 2, moves it to sort index 0 and shifts the others
        // down by one: Front to 1, Garage to 2.
        toggle.performClick();
        assertEquals(0, sortIndex(MAC2));
        assertEquals(1, sortIndex(MAC));
        assertEquals(2, sortIndex(CARD));
        edit.findViewById(R.id.back).performClick();
        returnResult(main, request, edit);
        // Back from the edit screen leaves the pager on the edited key's new page, here index 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Back 3", pageName(0));

        edit = edit(2);
        toggle = edit.findViewById(R.id.default_key_toggle);
        // Page 2 is now Garage. Switching it on puts CARD at 0 and MAC2 at 1. Switching it off
        // gives MAC2 0, CARD 1, MAC 2, so Garage stays ahead of Front instead of returning to the
        // end.
        toggle.performClick();
        assertEquals(0, sortIndex(CARD));
        assertEquals(1, sortIndex(MAC2));
        toggle.performClick();
        assertEquals(0, sortIndex(MAC2));
        assertEquals(1, sortIndex(CARD));
        assertEquals(2, sortIndex(MAC));
        edit.onBackPressed();
        returnResult(main, request, edit);
        // System back also returns to the edited key, which now sits at index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Garage 2", pageName(1));
    }

    @Test
    public void deleteAsksThenRemovesTheKeyAndMainShowsThePageBefore() {
        AppTestSupport.storeLock("Back", MAC2, true);
        startMain();
        EditKeyActivity edit = edit(0);
        // Cancelling the confirm dialog closes it and keeps all three keys.
        edit.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_delete).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, DeviceDB.getInstance().getAllDevices().size());

        edit.findViewById(R.id.delete).performClick();
        // Confirming on page 0 deletes Front, stored under MAC.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        assertNull(DeviceDB.getInstance().getDeviceByMacAddress(MAC));
        assertEquals(edit.getString(R.string.edit_delete_success), toastText());
        // After the success toast the screen is still running at 1900 ms and is finishing by 2000
        // ms.
        idle(1900);
        assertFalse(edit.isFinishing());
        idle(100);
        returnResult(main, request, edit);
        assertEquals(0, pager.getCurrentItem());
        // With Front gone, the pager is on index 0, which now holds Garage.
        assertEquals("Garage 2", pageName(0));

        // The delete left a gap in the sort order: back without a change still shows the same page.
        edit = edit(0);
        edit.onBackPressed();
        returnResult(main, request, edit);
        assertEquals(0, pager.getCurrentItem());

        // Page 1 is Back; after it is deleted the pager moves back to index 0.
        edit = edit(1);
        edit.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        idle(2000);
        returnResult(main, request, edit);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Garage 2", pageName(0));

        // Deleting Garage, the last key, leaves none, so the main screen shows its empty-state
        // view.
        edit = edit(0);
        edit.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        idle(2000);
        returnResult(main, request, edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }

    @Test
    public void unbindAnswerIsJudgedByResolveUnbindData() {
        // Only the two setUp keys exist here, and the edit screen is opened on Front, page 0.
        startMain();
        EditKeyActivity edit = edit(0);
        // Each frame is broadcast as a lock answer. Neither of the first two counts as a
        // successful unbind, so both keys stay, and the first brings the failure toast.
        unbindAnswer(new byte[]{(byte) 0x83, 0x02, 0x00});
        assertEquals(edit.getString(R.string.edit_delete_fail), toastText());
        assertEquals(2, DeviceDB.getInstance().getAllDevices().size());
        unbindAnswer(new byte[]{(byte) 0x83, 0x03, 0x01});
        assertEquals(2, DeviceDB.getInstance().getAllDevices().size());

        // Only this frame is taken as success: Front is removed, the success toast shows, and the
        // screen finishes within 2000 ms.
        unbindAnswer(new byte[]{(byte) 0x83, 0x02, 0x01});
        assertEquals(edit.getString(R.string.edit_delete_success), toastText());
        assertNull(DeviceDB.getInstance().getDeviceByMacAddress(MAC));
        idle(2000);
        assertTrue(edit.isFinishing());
    }

    private static void unbindAnswer(byte[] frame) {
        // The broadcast goes application-wide with the action and extras the edit screen answers
        // to, as the checks after each call show; idle(0) delivers it before those checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action_ble_return_data")
                .putExtra("command", 255).putExtra("return_data", frame));
        idle(0);
    }

    /** Opens EditNameActivity from the edit screen and types the name. */
    private EditNameActivity rename(EditKeyActivity edit, String name) {
        // go_to_edit starts EditNameActivity, and its intent replaces request, so a caller needing
        // the edit screen's own request must keep it first.
        edit.findViewById(R.id.go_to_edit).performClick();
        request = shadowOf(edit).getNextStartedActivity();
        EditNameActivity rename = Robolectric.buildActivity(EditNameActivity.class, request).setup().get();
        // The complete button starts disabled; the rename test shows it turns on once text is
        // typed.
        assertFalse(rename.findViewById(R.id.edit_complete).isEnabled());
        ((EditText) rename.findViewById(R.id.edit_name)).setText(name);
        return rename;
    }

    @Test
    public void renameStoresExactlyTheTypedNameAndScreensShowIt() {
        startMain();
        Intent mainRequest;
        // Position 0 is the lock Front and position 1 the card Garage, so both page types get
        // renamed.
        for (int position = 0; position < 2; position++) {
            EditKeyActivity edit = edit(position);
            // rename() overwrites request with the edit-to-rename intent, so the main-to-edit
            // intent is kept here for the later returnResult.
            mainRequest = request;
            EditNameActivity rename = rename(edit, "Porch " + position);
            assertTrue(rename.findViewById(R.id.edit_complete).isEnabled());
            rename.findViewById(R.id.edit_complete).performClick();
            returnResult(edit, request, rename);
            // The edit screen takes the new name from EditNameActivity's result without being
            // reopened.
            assertEquals("Porch " + position, ((TextView) edit.findViewById(R.id.default_name_text)).getText().toString());
            edit.findViewById(R.id.back).performClick();
            returnResult(main, mainRequest, edit);
            assertEquals("Porch " + position, pageName(position));
        }
        // The store holds exactly the typed text, with no number added as in the setUp names.
        assertEquals("Porch 0", DeviceDB.getInstance().getDeviceByMacAddress(MAC).getLockName());
        assertEquals("Porch 1", DeviceDB.getInstance().getDeviceByCardID(CARD).getLockName());
    }

    @Test
    public void emptyNameStaysAndBackAfterTypingAsksToSave() {
        startMain();
        EditKeyActivity edit = edit(0);
        // An empty name is refused with a toast, and the rename screen stays open.
        EditNameActivity rename = rename(edit, "");
        rename.findViewById(R.id.edit_complete).performClick();
        assertTrue(ShadowToast.showedToast(rename.getString(R.string.name_cannot_be_null)));
        assertFalse(rename.isFinishing());

        ((EditText) rename.findViewById(R.id.edit_name)).setText("Side");
        // Back after typing asks whether to save; cancel_save closes without saving, so the name
        // stays "Front 1".
        rename.findViewById(R.id.back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_save).performClick();
        assertTrue(rename.isFinishing());
        assertEquals("Front 1", DeviceDB.getInstance().getDeviceByMacAddress(MAC).getLockName());

        // Save in the same dialog stores the typed name and closes the screen.
        rename = rename(edit, "Side");
        rename.findViewById(R.id.back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertTrue(rename.isFinishing());
        assertEquals("Side", DeviceDB.getInstance().getDeviceByMacAddress(MAC).getLockName());
    }
}
