package com.selrelix.android.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelix.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches the demo app's MainActivity on the host stand-in, prints the text on its
 * screen and writes a screenshot. Run it with the README's start command; `mvn test` leaves it
 * out, as its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoStart {

    @Test
    public void start() throws Exception {
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.wait(100); // the first frame lays the screen out
        StringBuilder screen = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), screen);
        System.out.println("MainActivity shows:" + screen);
        System.out.println("Screenshot: " + AndroidHost.screenshot(activity, "main"));
    }

    private static void collectText(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            screen.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
