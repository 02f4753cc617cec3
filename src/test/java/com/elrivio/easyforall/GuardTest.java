/*
 * Robolectric tests that drive the real guard-card screens: the main screen's add menu, the QR
 * scanner, its result screen, the album picker and the guard page's open button. Each test makes
 * its own inputs. payload builds a card QR text, picture saves it as a PNG in the media store, and
 * CameraManager.previewPicturePath names the picture the scanner decodes. Child activities are
 * built from the parent's next started intent, and returnResult hands their results back. The main
 * looper is idled by hand between steps. StandInGuard objects are the guards in range, and their
 * openedFor lists record opened card ids.
 */
package com.elrivio.easyforall;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elrivio.easyforall.Guard.CaptureActivity;
import com.elrivio.easyforall.Guard.GuardAddResultActivity;
import com.elrivio.easyforall.Guard.LocalPhotoActivity;
import com.elrivio.easyforall.Main.MainActivity;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yzq.zxinglibrary.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guard cards added by QR (camera, album), guard ready, open a guard. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * The test application: its shadow grants permissions, reports popups and collects sent
     * broadcasts.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons built for an earlier test's app are replaced before anything else runs.
        AppTestSupport.resetSingletons();
        // Bluetooth is on and all four permissions are granted by default; tests deny a permission
        // again where they need a refusal.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The static camera fields outlive a test, so they are cleared here; tests that scan set
        // previewPicturePath themselves.
        CameraManager.previewPicturePath = null;
        CameraManager.holder = null;
    }

    // ---- the run's own makings: card payloads and pictures ----

    /** A card QR text as the issuer builds it: GMT time, validity, salt, AES cipher of the id. */
    static String payload(long ageSeconds, String validity, String cardId) throws Exception {
        // The time is printed in GMT, so the text does not depend on the machine's time zone; an
        // age of 5 gives the moment five seconds ago.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = format.format(new Date(System.currentTimeMillis() - ageSeconds * 1000));
        String salt = "Q7x2Lm9z";
        // The AES key text is the lower-case hex HMAC-SHA256 of time followed by validity, keyed
        // by the salt, the same steps as Util.sha256HMAC.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder key = new StringBuilder();
        for (byte b : mac.doFinal((time + validity).getBytes(StandardCharsets.UTF_8))) {
            key.append(String.format("%02x", b & 0xFF));
        }
        // The cipher key is the SHA-256 of that hex text, the same derivation Aes256Utiles uses.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(key.toString().getBytes(StandardCharsets.UTF_8)), "AES"));
        // The card id is padded with zero bytes to one 16-byte block before encryption, and the
        // four fields are joined by "&&".
        return time + "&&" + validity + "&&" + salt + "&&"
                + Base64.getEncoder().encodeToString(cipher.doFinal(Arrays.copyOf(cardId.getBytes(StandardCharsets.UTF_8), 16)));
    }

    /** A PNG saved to the MediaStore folder showing the QR code of text (blank when text is null). */
    static String picture(String folder, String name, String text) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // RELATIVE_PATH files the picture in that folder, so the album picker lists it under the
        // folder's name.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null text leaves the matrix null, so every pixel below is white and the picture holds
        // no code.
        BitMatrix matrix = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set bits are black (0) and clear bits are white.
                image.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // Both the stream and the cursor are closed on return. The DATA column returned is the
        // picture's file path, which tests compare with the grid's data or delete.
        try (OutputStream out = resolver.openOutputStream(uri); Cursor row = resolver.query(uri, null, null, null, null)) {
            ImageIO.write(image, "png", out);
            row.moveToFirst();
            return row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA));
        }
    }

    // ---- driving the screens ----

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms on the looper's clock; idle(0) runs only what
        // is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity main() {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /** The add icon, then add_guard in the menu it drops. */
    private void tapAddGuard(MainActivity main) {
        // Either of two add icons may be the one shown, and the visible one is tapped; the menu it
        // drops is a popup window found through the application's shadow.
        View icon = main.findViewById(R.id.add_menu);
        (icon.isShown() ? icon : main.findViewById(R.id.add_menu_has)).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_guard).performClick();
    }

    /** Builds the activity the parent started last. */
    private static <T extends Activity> ActivityController<T> started(Activity parent, Class<T> type) {
        // Consumes the parent's next started intent, checks that it targets type, and builds that
        // activity with the same intent so its extras reach it.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished child's result back to its parent. */
    private static void returnResult(Activity child, Activity parent) {
        // Only a finishing child has a result to return.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // receiveResult matches the result to the parent's request by the child's intent, and the
        // idle then lets the parent's onActivityResult work run.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle(0);
    }

    /** Main's add menu -> the scanner, whose preview surface then comes up. */
    private ActivityController<CaptureActivity> scanner(MainActivity main) {
        tapAddGuard(main);
        ActivityController<CaptureActivity> scanner = started(main, CaptureActivity.class);
        SurfaceView preview = scanner.get().findViewById(R.id.preview_view);
        // The preview surface is announced by hand to each registered callback. A copy of the list
        // is walked, so a callback that changes the list does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        idle(0);
        return scanner;
    }

    /**
     * Builds the result screen the scanner opened and checks its tip text against the expected
     * string resource.
     */
    private GuardAddResultActivity resultScreen(CaptureActivity scanner, int text) {
        GuardAddResultActivity result = started(scanner, GuardAddResultActivity.class).get();
        assertEquals(app.getString(text), ((TextView) result.findViewById(R.id.add_result_tip)).getText().toString());
        return result;
    }

    private static View page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.key_list);
        // Pager fragments are found by the tag FragmentPagerAdapter gives them,
        // android:switcher:<pager id>:<index>.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return fragment.getView();
    }

    private static void denyLastRequest(Activity activity) {
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request with every permission denied, as if the user had refused them all.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle(0);
    }

    // ---- add a card by camera ----

    @Test
    public void cameraCardIsStoredAndShownAsTheLastPage() throws Exception {
        AppTestSupport.storeCard("Gate", "AAAA0000");
        // The scanner will decode this picture: card 12345678, five seconds old, validity 300.
        CameraManager.previewPicturePath = picture("DCIM", "card.png", payload(5, "300", "12345678"));
        MainActivity main = main();
        // The camera permission is granted while the scanner is paused, before it resumes.
        shadowOf(app).denyPermissions(CAMERA);
        ActivityController<CaptureActivity> controller = scanner(main);
        CaptureActivity scanner = controller.get();
        shadowOf(scanner).getNextStartedActivity(); // the system's permission screen
        controller.pause();
        shadowOf(app).grantPermissions(CAMERA);
        // The request is answered as granted while the scanner is paused; the resume then starts
        // the camera.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle(0);

        GuardAddResultActivity result = resultScreen(scanner, R.string.add_card_result_success);
        // One card was stored before, so the new card is named My key 2.
        assertEquals("My key 2", DeviceDB.getInstance().getDeviceByCardID("12345678").getLockName());
        // This gives the success screen time to finish itself, which returnResult then checks.
        idle(2000);
        returnResult(result, scanner);
        returnResult(scanner, main);

        ViewPager pager = main.findViewById(R.id.key_list);
        // The pager moved to page 1, the new card's page, which shows the id masked with its first
        // two and last two digits kept.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("12****78", ((TextView) page(main, 1).findViewById(R.id.card_id)).getText().toString());
        assertEquals("My key 2", ((TextView) page(main, 1).findViewById(R.id.guard_name)).getText().toString());
    }

    @Test
    public void badStoredOrExpiredCodesAreNotAddedAndScanningGoesOn() throws Exception {
        AppTestSupport.storeCard("Gate", "AAAA0000");
        MainActivity main = main();
        // A card id that is not 8 hex digits: failure screen; retry scans again.
        CameraManager.previewPicturePath = picture("DCIM", "bad.png", payload(5, "300", "1234567G"));
        ActivityController<CaptureActivity> scanner = scanner(main);
        GuardAddResultActivity result = resultScreen(scanner.get(), R.string.add_card_result_fail);
        // The scanner is paused while the result screen is in front.
        scanner.pause();
        result.findViewById(R.id.add_result_handle).performClick();
        returnResult(result, scanner.get());
        // Retry only closes the result screen; the scanner stays open.
        assertFalse(scanner.get().isFinishing());
        // A card already stored: toast, and scanning restarts 2 s later.
        CameraManager.previewPicturePath = picture("DCIM", "stored.png", payload(5, "300", "AAAA0000"));
        // On resume the scanner decodes the already stored card AAAA0000, which brings a toast and
        // no new screen.
        scanner.resume();
        idle(0);
        assertEquals(app.getString(R.string.add_door_fail_reason_exists), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner.get()).getNextStartedActivity());
        // The next picture is 120 seconds old against a validity of 060, the expired case; idling
        // 2 seconds lets scanning restart and decode it.
        CameraManager.previewPicturePath = picture("DCIM", "expired.png", payload(120, "060", "12345678"));
        idle(2000);
        // An expired code: failure screen; "not to add" closes the scanner.
        result = resultScreen(scanner.get(), R.string.add_card_result_fail);
        result.findViewById(R.id.not_to_add).performClick();
        returnResult(result, scanner.get());
        // Not to add closes the scanner as well.
        assertTrue(scanner.get().isFinishing());
        // Only the card stored at the start remains.
        assertEquals(1, DeviceDB.getInstance().getDeviceCountByType(2));
    }

    @Test
    public void scannerRefusesWithoutRoomCameraOrFlash() throws Exception {
        MainActivity main = main();
        // No flash on the camera: toast.
        CaptureActivity scanner = scanner(main).get();
        // The camera has no flash, so tapping the flash button only shows a toast.
        scanner.findViewById(R.id.flashLightLayout).performClick();
        assertEquals(app.getString(R.string.flash_light_disable), ShadowToast.getTextOfLatestToast());
        // Camera permission denied: the scanner closes.
        shadowOf(app).denyPermissions(CAMERA);
        scanner = scanner(main).get();
        denyLastRequest(scanner);
        assertTrue(scanner.isFinishing());
        // Five cards: the add menu shows the size dialog instead.
        for (int i = 1; i <= 5; i++) {
            // Ids 00000001 to 00000005 bring the count to five.
            AppTestSupport.storeCard("Card", "0000000" + i);
        }
        // A fresh main screen reads the five cards.
        main = main();
        tapAddGuard(main);
        // No screen opens; a dialog with the exception_card_size message appears instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exception_card_size), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    // ---- add a card from an album picture ----

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1200 rounds of 50 ms, about a minute of real time, idling the looper
        // each round, for results that one idle does not settle. The final assert fails the test
        // if the condition never holds.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<CaptureActivity> albumScanner() throws Exception {
        ActivityController<CaptureActivity> scanner = scanner(main());
        // The album icon on the scanner opens the picture picker.
        scanner.get().findViewById(R.id.albumIV).performClick();
        return scanner;
    }

    @Test
    public void albumPictureCardIsStored() throws Exception {
        // One picture with a code goes in DCIM and two blank ones in Pictures, three pictures in
        // all.
        String card = picture("DCIM", "card.png", payload(5, "300", "87654321"));
        picture("Pictures", "blank.png", null);
        picture("Pictures", "other.png", null);
        CaptureActivity scanner = albumScanner().get();
        LocalPhotoActivity album = started(scanner, LocalPhotoActivity.class).get();
        final AdapterView<?> grid = album.findViewById(R.id.album);
        idleUntil(() -> grid.getAdapter().getCount() == 3);

        // The folder name opens a popup listing All photos first, then each folder with its
        // picture count.
        album.findViewById(R.id.album_name).performClick();
        AdapterView<?> folders = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album_name_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            shown.add(((TextView) row.findViewById(R.id.album_name)).getText() + " " + ((TextView) row.findViewById(R.id.album_size)).getText());
        }
        assertEquals(Arrays.asList("All photos 3", "DCIM 1", "Pictures 2"), shown);
        // Row 1 is DCIM, and choosing it narrows the grid to the card picture.
        folders.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(card), ((com.elrivio.easyforall.Guard.Adapter.AlbumAdapter) grid.getAdapter()).getData());
        // Tapping the first cell picks that picture and closes the picker.
        grid.performItemClick(null, 0, 0);

        returnResult(album, scanner);
        // The scanner decodes the picked picture and finishes with RESULT_OK once the card is
        // stored.
        idleUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // No card was stored before, so this one is named My key 1.
        assertEquals("My key 1", DeviceDB.getInstance().getDeviceByCardID("87654321").getLockName());
    }

    @Test
    public void albumPictureWithoutCodeOrStorageShowsWhy() throws Exception {
        String blank = picture("Pictures", "blank.png", null);
        // A folder removed while the media store still lists its picture.
        File gone = new File(picture("Gone", "gone.png", null));
        // Both deletes must succeed, leaving a media row whose file and folder are gone.
        assertTrue(gone.delete() && gone.getParentFile().delete());
        CaptureActivity scanner = albumScanner().get();
        LocalPhotoActivity album = started(scanner, LocalPhotoActivity.class).get();
        final AdapterView<?> grid = album.findViewById(R.id.album);
        // Both rows are listed in the grid, including the one whose file is missing.
        idleUntil(() -> grid.getAdapter().getCount() == 2);
        // The blank picture's cell is tapped by its position in the adapter's list.
        grid.performItemClick(null, ((com.elrivio.easyforall.Guard.Adapter.AlbumAdapter) grid.getAdapter()).getData().indexOf(blank), 0);
        returnResult(album, scanner);
        // Waits for the message dialog with its confirm button to show; its message is decode_fail
        // and the scanner stays open.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message_sure) != null);
        assertEquals(app.getString(R.string.decode_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertFalse(scanner.isFinishing());

        // Storage reading is refused: the picker asks for it, and the refusal closes the picker.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        scanner.findViewById(R.id.albumIV).performClick();
        album = started(scanner, LocalPhotoActivity.class).get();
        denyLastRequest(album);
        assertTrue(album.isFinishing());
    }

    // ---- guard ready; open a guard ----

    @Test
    public void openGuardFollowsTheGuardInRange() {
        // One guard is in range, at -60.
        StandInGuard guard = new StandInGuard("C0:00:00:00:00:01", "ASR-GATE", -60);
        AppTestSupport.storeCard("Gate", "12345678");
        View open = page(main(), 0).findViewById(R.id.open_guard);
        // The button stays disabled until the first scan report, which is in after 4 seconds.
        assertFalse(open.isEnabled());
        idle(4000);
        assertTrue(open.isEnabled());
        // Once the guard is out of range, the next report disables the button again.
        guard.inRange = false;
        idle(4000);
        assertFalse(open.isEnabled());
    }

    @Test
    public void guardPageWithoutLocationPermissionAsksForIt() {
        // Location is refused, so the main screen asks on start, and the refusal leaves a dialog
        // with its settings button shown.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppTestSupport.storeCard("Gate", "12345678");
        MainActivity main = main();
        denyLastRequest(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.setting_permission).isShown());
    }

    /** The card's page once the guard's first 4-second report is in: its open button. */
    private static View readyOpenButton(String cardId) {
        // This is the only card, so it sits on page 0.
        AppTestSupport.storeCard("Gate", cardId);
        View open = page(main(), 0).findViewById(R.id.open_guard);
        idle(4000);
        return open;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Walks every broadcast sent and keeps the last one with the action, or null if none has
        // it.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void openGuardAndShakeOpenTheStrongestGuardForTheCard() {
        StandInGuard far = new StandInGuard("C0:00:00:00:00:02", "ASR-FAR", -80);
        StandInGuard near = new StandInGuard("C0:00:00:00:00:01", "ASR-NEAR", -50);
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer is added so a shake event can be sent to the app's listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        View open = readyOpenButton("12AB34CD");
        // Opening picks the guard with the higher RSSI: -50 beats -80, so only near is opened, for
        // the card's id.
        open.performClick();
        idle(100);
        assertEquals(Arrays.asList("12AB34CD"), near.openedFor);
        assertTrue(far.openedFor.isEmpty());
        // It scans again, and a shake opens once the guard is reported again.
        idle(4000);
        assertTrue(open.isEnabled());
        // An x of 20 counts as a shake, and the second open goes to the same guard.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{20f, 0f, 9.8f}).build());
        idle(100);
        assertEquals(Arrays.asList("12AB34CD", "12AB34CD"), near.openedFor);
    }

    @Test
    public void silentGuardTimesOutWithTheCardId() {
        StandInGuard guard = new StandInGuard("C0:00:00:00:00:01", "ASR-GATE", -60);
        // With silent set, the guard never answers.
        guard.silent = true;
        readyOpenButton("12345678").performClick();
        // Seven seconds go past the open's time-out.
        idle(7000);
        assertTrue(guard.openedFor.isEmpty());
        Intent error = lastBroadcast("com.elrivio.easyforall.action.BLEERROR");
        // The error broadcast has code 3, carries the card id as return_data and is limited to the
        // app's package; a time-out toast is shown as well.
        assertEquals(3, error.getIntExtra("key_error", 0));
        assertEquals("12345678", error.getStringExtra("return_data"));
        assertEquals(app.getPackageName(), error.getPackage());
        assertEquals(app.getString(R.string.error_time_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardThatServesNothingFailsOnceByTimeOut() {
        StandInGuard guard = new StandInGuard("C0:00:00:00:00:01", "ASR-GATE", -60);
        // The GATT reports a connection and nothing more, so the open cannot go on.
        shadowOf(guard.device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(guard.device.getAddress()));
        readyOpenButton("12345678").performClick();
        idle(7000);
        // The failure is reported once: exactly one toast, the time-out.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_time_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardNotificationsAreJoinedAndHandedOnAsTheGuards() {
        StandInGuard guard = new StandInGuard("C0:00:00:00:00:01", "ASR-GATE", -60);
        readyOpenButton("12345678").performClick();
        idle(100);
        // This is the connection the open made to the guard.
        BluetoothGatt gatt = shadowOf(guard.device).getBluetoothGatts().get(0);
        // Notifications arrive on RCV_UUID_KEY_DATA.
        BluetoothGattCharacteristic fff2 = new BluetoothGattCharacteristic(UUID.fromString(Constants.RCV_UUID_KEY_DATA),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Packets of one frame carry the same command byte: 0x40 + length + 1, and 0x80 + length + 1 on the last.
        for (byte[] packet : new byte[][]{{0x45, 14, 1, 2, 3, 4}, {(byte) 0x83, 14, 5, 6}, {0x43, 14, 7, 8}, {(byte) 0x82, 15, 9}}) {
            fff2.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff2);
        }
        List<Intent> handedOn = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only intents whose return_data is a byte array count; error broadcasts such as the
            // time-out one carry a String there.
            if (intent.hasExtra("return_data") && intent.getByteArrayExtra("return_data") != null) {
                handedOn.add(intent);
            }
        }
        assertEquals(1, handedOn.size());
        assertEquals(14, handedOn.get(0).getIntExtra("command", 0));
        // Device type 2 marks the data as coming from a guard, the type that cards are stored
        // with.
        assertEquals(2, handedOn.get(0).getIntExtra("device_type", 0));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3, 4, 5, 6}, handedOn.get(0).getByteArrayExtra("return_data")));
    }
}
