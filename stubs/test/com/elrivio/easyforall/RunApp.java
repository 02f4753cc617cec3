// The app's start on its host: Robolectric builds EasyForAllApplication from the manifest, launches
// MainActivity and this prints what the main screen shows. Run it with the README's start command.
package com.elrivio.easyforall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrivio.easyforall.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println(describe(activity));
    }

    /** The visible layouts by id name and the texts of the visible text views. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Main screen:\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            out.append("  [").append(view.getResources().getResourceEntryName(view.getId())).append("]");
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(" ").append(((TextView) view).getText());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
