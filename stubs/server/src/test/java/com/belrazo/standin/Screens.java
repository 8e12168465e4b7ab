package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens. The app's process outlives a test here: after each test its screens go,
 * and the reactor leaves this test's context.
 */
abstract class Screens {
    final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    /** Opens the activity as Android would start it with this intent, set up to its resumed state. */
    <T extends Activity> T openScreen(Class<T> c, Intent intent) {
        ActivityController<T> s = Robolectric.buildActivity(c, intent).setup();
        screens.add(s);
        return s.get();
    }

    /** Draws the screen frame by frame, as the display would (a drawer's slide moves on drawing), until done holds. */
    static void frames(Activity a, String what, Callable<Boolean> done) throws Exception {
        View window = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
            return done.call();
        });
    }

    /** A finger drawn across the view from one point to another (the view's own coordinates), then lifted. */
    static void swipe(View v, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Opens the main screen's side menu with its button, swipes its list up to its last rows and
     * taps the row of this id (BaseSlidingFragment: 5 Logout, 7 Settings); the menu then closes.
     */
    static void sideMenu(MainActivity main, long id) throws Exception {
        View button = main.findViewById(R.id.nav_slide_button);
        assertTrue(button.isShown());
        button.performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        frames(main, "the side menu", () -> drawer.isDrawerOpen(Gravity.START));
        ListView menu = main.getSupportFragmentManager().findFragmentById(R.id.left_sliding_panel).getView().findViewById(android.R.id.list);
        swipe(menu, menu.getWidth() / 2, menu.getHeight() - 10, menu.getWidth() / 2, 10);
        View[] row = new View[1];
        frames(main, "the side menu's row " + id, () -> {
            row[0] = null;
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (menu.getItemIdAtPosition(menu.getFirstVisiblePosition() + i) == id) row[0] = menu.getChildAt(i);
            }
            return row[0] != null && row[0].isShown();
        });
        menu.performItemClick(row[0], menu.getPositionForView(row[0]), id);
        frames(main, "the side menu closed", () -> !drawer.isDrawerVisible(Gravity.START));
    }
}
