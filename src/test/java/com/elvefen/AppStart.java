/*
 * Drives the app through one Robolectric test and saves a PNG of each screen it reaches. start
 * creates the SystemHost first, launches the main activity with a launcher intent, and builds the
 * tutorial only if that launch asked for it. It then turns the pager and opens the drawer on the
 * same activity, calling screenshot after each change, and finally builds SettingsActivity on its
 * own. screenshot idles the main looper before drawing, so each picture shows the state left by
 * the call just before it.
 */
package com.elvefen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.elvefen.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the host's part): launches ClientActivity under Robolectric as the launcher would, shows the
 * tutorial it starts on first run, both pages and the drawer, then SettingsActivity, and writes a
 * screenshot of each to target/screenshots. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The object is not kept, so only what its construction does matters, and it must come
        // before any activity is built.
        new SystemHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, launch).setup().get();
        // getNextStartedActivity gives null when the launch started no activity, and then no
        // tutorial screenshot is written.
        Intent tutorial = shadowOf(client).getNextStartedActivity();
        if (tutorial != null) {
            screenshot(Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get(), "tutorial");
        }
        screenshot(client, "main");
        ViewPager pager = client.findViewById(R.id.main_view_pager);
        // Passing false turns the page without a scroll animation, so the very next drawing
        // already shows page 1.
        pager.setCurrentItem(1, false);
        screenshot(client, "logs");
        pager.setCurrentItem(0, false);
        DrawerLayout drawer = client.findViewById(R.id.drawer_layout);
        // Opening without animation means the drawer is fully out when screenshot draws, with no
        // frames to wait for.
        drawer.openDrawer(GravityCompat.START, false);
        screenshot(client, "drawer");
        screenshot(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "settings");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs pending main-thread work such as layout, so the decor view has its size and current
        // content; a width or height of zero would make createBitmap throw.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs returns false when the folder already exists; the result is ignored, and a real
        // failure shows up as the FileOutputStream exception.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
