/*
 * Robolectric tests of what MainActivity shows at start-up. With an empty database it shows only
 * the no-device view. With stored keys it builds one pager page and one dot per readable row,
 * ordered by sort index. Each page shows the key's name with a number and the card id masked.
 */
package com.elrivio.easyforall;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elrivio.easyforall.Main.MainActivity;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app starts and MainActivity shows the stored keys. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Clears state from earlier tests so the database here holds only the rows each test
        // stores.
        AppTestSupport.resetSingletons();
    }

    @Test
    public void emptyDatabaseShowsNoDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle() runs every pending main-looper task, so the key list has loaded before the views
        // are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_no_device).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_has_device).getVisibility());
    }

    @Test
    public void storedKeysShowAsPagesInSortOrder() {
        DeviceBean lock = AppTestSupport.storeLock("Front door", "AA:BB:CC:DD:EE:01", false);
        // A row that cannot be read is left out of the keys.
        DeviceDB.getInstance().getWritableDatabase().execSQL("INSERT INTO device (device_type) VALUES (?)", new Object[]{1});
        AppTestSupport.storeCard("Garage", "1234ABCD");
        // Sort index 5 moves the lock behind the card, so the card becomes the first page.
        lock.setSortIndex(5);
        DeviceDB.getInstance().modifyDevice(lock);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_has_device).getVisibility());
        ViewPager pager = activity.findViewById(R.id.key_list);
        // Three rows were written, but only two become pages.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.dot_view_group)).getChildCount());
        View first = pager.getChildAt(0);
        View second = pager.getChildAt(1);
        // The numbered names do not follow page order: the card on page 0 reads "Garage 2", and
        // the lock on page 1 keeps "Front door 1".
        assertEquals("Garage 2", ((TextView) first.findViewById(R.id.guard_name)).getText().toString());
        // The card id 1234ABCD shows its first two and last two characters, with the four between
        // replaced by asterisks: 12****CD.
        assertEquals("12****CD", ((TextView) first.findViewById(R.id.card_id)).getText().toString());
        assertEquals("Front door 1", ((TextView) second.findViewById(R.id.lock_name)).getText().toString());
    }
}
