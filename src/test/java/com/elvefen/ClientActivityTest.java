/*
 * Checks the main activity's screens under Robolectric: the drawer and its menu, the two pager
 * pages, the version text, the tutorial on the first launch and from Help, the about dialog, the
 * log page and the settings screen opened from the drawer. Each test builds the activity through
 * launch, moves through it with navigate or direct clicks, and waits with untilDrawn or
 * mHost.until before asserting. texts flattens a view tree into strings so that rows can be
 * compared with expected values. setUp creates a new SystemHost before every test.
 */
package com.elvefen;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvefen.log.LogsRepository;
import com.elvefen.log.LogsRoomDatabase;
import com.elvefen.settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer and its log page. */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
    /**
     * The Robolectric application of the current test, used for resources, the log repository and
     * the database.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SystemHost mHost;

    @Before
    public void setUp() {
        mHost = new SystemHost();
    }

    /**
     * Sends the launcher intent, as the home screen would, and runs the full lifecycle through
     * setup so the views exist and are shown.
     */
    private static ClientActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ClientActivity.class, main).setup().get();
    }

    private static void navigate(ClientActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Asserting visibility first means a test cannot reach an action through an item the user
        // could not tap.
        assertTrue(nav.getMenu().findItem(itemId).isVisible());
        // Runs the item's action as if it had been tapped in the drawer; flags 0 asks for no
        // special handling.
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Draws a frame of the screen every 20 ms until the condition holds, so that animations (the drawer) run. */
    private void untilDrawn(ClientActivity activity, BooleanSupplier condition) {
        // The bitmap is sized from the decor view when the method is called and reused for every
        // draw; its pixels are never read.
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        mHost.until(() -> {
            // idleFor moves the looper clock 20 ms ahead and runs whatever falls due in that time,
            // so timed animation steps fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the TextViews under the view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView ends the descent, so an EditText or Button (both TextViews) gives its text
        // whole, and a view that is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Depth-first in child index order, so the list follows the order of the children in
            // the tree, not their position on screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void startShowsDrawerPagesAndVersionAndForceExitFinishes() {
        // Checks that R.layout.activity_client resolves to the entry name activity_client in this
        // build's resources.
        assertEquals("activity_client", mApp.getResources().getResourceEntryName(R.layout.activity_client));
        ClientActivity activity = launch();

        // The expected text is formatted from the same resource with BuildConfig.VERSION_NAME, so
        // a version change needs no change to the test.
        String version = activity.getString(R.string.app_full_version, BuildConfig.VERSION_NAME);
        assertEquals(version, ((TextView) activity.findViewById(R.id.app_version_text_view)).getText().toString());

        // the toolbar's navigation button opens the drawer with its items; update only when offered
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button has no id to look up, so it is found as an ImageButton child of
        // the toolbar; any other ImageButton child would be clicked as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // isDrawerOpen turns true only once the drawer has settled, so the wait covers the whole
        // opening animation.
        untilDrawn(activity, () -> drawer.isDrawerOpen(GravityCompat.START));
        Menu navMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.action_logs, R.id.action_settings, R.id.action_help, R.id.action_about}) {
            assertTrue(navMenu.findItem(id).isVisible());
        }
        // No update is offered in this setup, so the update item must stay hidden.
        assertFalse(navMenu.findItem(R.id.action_update).isVisible());

        // page 0: the PIN form; "Logs" in the drawer turns to page 1 with the version row
        ViewPager pager = activity.findViewById(R.id.main_view_pager);
        // Two pages: the PIN form at index 0 and the log list at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_container).getVisibility());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        navigate(activity, R.id.action_logs);
        // Both must hold, because isDrawerVisible stays true while the drawer slides out after the
        // page has already changed.
        untilDrawn(activity, () -> pager.getCurrentItem() == 1 && !drawer.isDrawerVisible(GravityCompat.START));
        assertEquals(activity.getString(R.string.action_logs), toolbar.getTitle().toString());
        // The first row of the log list is the version line, so the first text found under it
        // equals the formatted version.
        assertEquals(version, texts(activity.findViewById(R.id.logs_view)).get(0));

        activity.findViewById(R.id.force_exit_btn).performClick();
        // isFinishing turns true as soon as finish is called, before the activity is destroyed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialOnFirstRunAndFromHelp() {
        ClientActivity activity = launch();
        // The first launch in a fresh test app is expected to start the tutorial.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        TutorialActivity pages = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The first child of the content view is the tutorial page, read by position: image at 0,
        // title at 1, description at 2 and the button at 3.
        ViewGroup page = (ViewGroup) ((ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0);
        int[] titles = {R.string.tutorial_title_1, R.string.tutorial_title_2, R.string.tutorial_title_3,
                R.string.tutorial_title_4, R.string.tutorial_title_5};
        int[] descriptions = {R.string.tutorial_desc_1, R.string.tutorial_desc_2, R.string.tutorial_desc_3,
                R.string.tutorial_desc_4, R.string.tutorial_desc_5};
        // Five pages: the button moves on for the first four and finishes the activity on the
        // fifth, which is why finishing is checked before each click and only asserted after the
        // loop.
        for (int i = 0; i < 5; i++) {
            assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
            assertEquals(pages.getString(titles[i]), ((TextView) page.getChildAt(1)).getText().toString());
            assertEquals(pages.getString(descriptions[i]), ((TextView) page.getChildAt(2)).getText().toString());
            assertFalse(pages.isFinishing());
            page.getChildAt(3).performClick();
        }
        assertTrue(pages.isFinishing());

        // not on the next start, but again from Help
        ClientActivity again = launch();
        // A second launch in the same test app starts nothing, so the first-run state outlives the
        // first activity.
        assertNull(shadowOf(again).getNextStartedActivity());
        navigate(again, R.id.action_help);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutDialogFromDrawer() {
        ClientActivity activity = launch();
        navigate(activity, R.id.action_about);
        // The latest dialog shown, expected to be the one navigate has just opened.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.app_full_version, BuildConfig.VERSION_NAME),
                ((TextView) about.findViewById(R.id.about_app_full_version)).getText().toString());
        assertEquals(activity.getString(R.string.about_copyright, BuildConfig.YEAR_BUILT),
                ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
    }

    @Test
    public void logPageAppendsLinesToastsUrgentAndClearsAll() {
        ClientActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.main_view_pager);
        RecyclerView list = activity.findViewById(R.id.logs_view);
        LogsRepository logs = LogsRepository.getRepository(mApp);

        // the service's lines reach the page; only a level 5 line is also a toast on the main page
        logs.addUiLog(1, "first line");
        // The count includes the version row, which comes first, so one added line gives 2 and the
        // urgent line gives 3.
        mHost.until(() -> list.getAdapter().getItemCount() == 2);
        // A level 1 line reaches the list but must not show a toast.
        assertFalse(ShadowToast.showedToast("first line"));
        logs.addUiLog(5, "urgent line");
        mHost.until(() -> list.getAdapter().getItemCount() == 3);
        assertTrue(ShadowToast.showedToast("urgent line"));

        pager.setCurrentItem(1, false);
        // The condition holds at once; the call only gives mHost.until a chance to run the page
        // switch before the rows are read.
        mHost.until(() -> true);
        List<String> rows = texts(list);
        // Three rows: the version, then the two lines in the order they were added.
        assertEquals(3, rows.size());
        // endsWith is used because each row puts the time in front of the message.
        assertTrue(rows.get(1).endsWith("first line"));
        assertTrue(rows.get(2).endsWith("urgent line"));

        // "clear all" of the log menu (shown on the log page) empties the page and the stored lines
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_logs_clear_all).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_logs_clear_all, 0);
        // The list drops back to just the version row at once; the stored rows are removed later,
        // hence the wait that follows.
        assertEquals(1, list.getAdapter().getItemCount());
        mHost.until(() -> storedUiLines() == 0);
    }

    private int storedUiLines() {
        // Counts the rows flagged ui = 1 in logs_table; COUNT(*) always returns exactly one row,
        // so moveToFirst always has a row to move to.
        try (Cursor c = LogsRoomDatabase.getDatabase(mApp).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM logs_table WHERE ui = 1")) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void settingsFromDrawerHaveNoLanguageEntryWithOneLanguage() {
        // The language entry is expected to be absent only when there is a single supported
        // language, so that is checked first.
        assertEquals(1, BuildConfig.SUPPORTED_LANGUAGES.length);
        ClientActivity activity = launch();
        // Takes the tutorial intent off the queue so that the next call returns the settings
        // intent.
        shadowOf(activity).getNextStartedActivity(); // the tutorial of the first run
        navigate(activity, R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        RecyclerView list = screen.findViewById(com.elvefen.settingslibrary.R.id.settings_list);
        // Scrolling to the last position makes the RecyclerView bind the rows at the end, which
        // have no views until they are bound, so texts can read them.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        mHost.until(() -> true);
        List<String> shown = texts(list);
        assertTrue(shown.contains(screen.getString(R.string.settings_notification)));
        // With one language, neither the other-settings header nor the language entry is expected
        // among the shown rows.
        assertFalse(shown.contains(screen.getString(R.string.pref_title_other_settings)));
        assertFalse(shown.contains(screen.getString(R.string.pref_language)));
    }
}
