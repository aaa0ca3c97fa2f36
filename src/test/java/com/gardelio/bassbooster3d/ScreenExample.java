/*
 * Launches the named screen as the launcher would and waits until its list has rows, then runs
 * another 500 ms of looper time. It then prints the action bar title, each laid-out row with a
 * marker on the selected one, the player's title and times, and whether each control button is
 * shown and enabled. Last, it draws the whole window into a PNG.
 */
package com.gardelio.bassbooster3d;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts a screen the way the launcher does and prints what it shows; the window is saved as
 * target/&lt;screen&gt;.png. Run it with: mvn -q test -Dtest=ScreenExample -Dscreen=Audio158084
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenExample {
    @Test
    public void start() throws Exception {
        // The screen name completes this package's name to give the activity class; with no
        // property set, Audio158084 is used.
        String screen = System.getProperty("screen", "Audio158084");
        Device device = new Device();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ScreenExample.class.getPackage().getName() + "." + screen);
        // setup runs create, start and resume, so the layout exists for the lookups below.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows appear only once the playlist arrives through the services Device runs; the further
        // 500 ms lets pending looper work update the views.
        device.runUntil("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        device.runFor(java.time.Duration.ofMillis(500));
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Selected rows are marked with "> ", and the others get two spaces so the columns
            // line up.
            System.out.println((row.isSelected() ? "> " : "  ") + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText());
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (button.isEnabled() ? "" : ", disabled"));
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels; the output folder must already exist for the write to succeed.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + screen + ".png");
    }
}
