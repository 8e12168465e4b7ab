package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens a test opens, on a phone's display of 360x640 dp. The app's process outlives a test here: after each test its screens go,
 * and the reactor leaves this test's context.
 */
@Config(qualifiers = "w360dp-h640dp")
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

    /** Leaves the screen (back), as far as Android takes the screen down. */
    void close(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                a.onBackPressed();
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** Draws the screen frame by frame, as the display would (a drawer's slide moves on drawing), until done holds. */
    static void frames(Activity a, String what, Callable<Boolean> done) throws Exception {
        frames(a.getWindow().getDecorView(), what, done);
    }

    /** Draws the window (its top view) frame by frame until done holds. */
    static void frames(View window, String what, Callable<Boolean> done) throws Exception {
        Canvas[] canvas = new Canvas[1];
        until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // a window just shown is laid out on its first frame
            if (canvas[0] == null && window.getWidth() > 0 && window.getHeight() > 0) {
                canvas[0] = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
            }
            if (canvas[0] != null) window.draw(canvas[0]);
            return done.call();
        });
    }

    /** Whether the view shows, laid out with a width and height above 0. */
    static boolean shows(View v) {
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** Taps the view, once the screen is drawn, which must show, laid out. */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the tapped view shows, laid out: " + v, shows(v));
        v.performClick();
    }

    /**
     * Taps the list's row at this position as a finger does, once its window, drawn, shows it still (the list laid out, the row
     * where it was a frame before): a down and an up at the centre of its shown part, dispatched to its window, the list's own
     * handling deciding. The click must come: the one that the list posts for the row, or that of the row or a view in it that
     * takes the touch itself. A tap that the list dropped (its data changed under the finger) is made again, as a user would.
     */
    static boolean tapRow(AdapterView<?> list, int position) throws Exception {
        for (int attempt = 1; ; attempt++) {
            View[] at = new View[1];
            Rect shown = new Rect(), was = new Rect();
            frames(list.getRootView(), "the row " + position + " shown still, its list laid out", () -> {
                View r = list.getChildAt(position - list.getFirstVisiblePosition());
                boolean still = !list.isLayoutRequested() && shows(r) && r.getGlobalVisibleRect(shown) && r == at[0] && shown.equals(was);
                at[0] = r;
                was.set(shown);
                return still;
            });
            boolean[] clicked = new boolean[1];
            Map<View, View.AccessibilityDelegate> before = new HashMap<>();
            heard(at[0], clicked, before);
            AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
            AdapterView.OnItemClickListener item = (parent, view, p, id) -> {
                clicked[0] |= p == position;
                listener.onItemClick(parent, view, p, id);
            };
            if (listener != null) list.setOnItemClickListener(item);
            try {
                long down = SystemClock.uptimeMillis();
                touch(list.getRootView(), down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                touch(list.getRootView(), down, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY());
                // the list posts its click once the row has shown pressed
                for (int frame = 0; frame < 20 && !clicked[0]; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            } finally {
                before.forEach(View::setAccessibilityDelegate);
                if (list.getOnItemClickListener() == item) list.setOnItemClickListener(listener);
            }
            if (clicked[0]) return true;
            assertTrue("the click of the tapped row " + position, attempt < 3);
        }
    }

    /** Notes a click of the view or of one in it (a click sends its accessibility event), keeping their own delegates. */
    private static void heard(View v, boolean[] clicked, Map<View, View.AccessibilityDelegate> before) {
        View.AccessibilityDelegate own = v.getAccessibilityDelegate();
        before.put(v, own);
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int type) {
                clicked[0] |= type == AccessibilityEvent.TYPE_VIEW_CLICKED;
                if (own != null) own.sendAccessibilityEvent(host, type);
                else super.sendAccessibilityEvent(host, type);
            }
        });
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) heard(((ViewGroup) v).getChildAt(i), clicked, before);
    }

    /** A finger's touch event dispatched to the window's view at this point of the window. */
    static void touch(View window, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The list dragged, half its height at a time, toward the row at this position until that row shows. */
    static void swipedTo(AbsListView list, int position) throws Exception {
        until("the row " + position + " shown", () -> {
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (shows(row)) return true;
            float x = list.getWidth() / 2f, h = list.getHeight(), from = position > list.getFirstVisiblePosition() ? h * 0.75f : h * 0.25f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int i = 1; i <= 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (h / 2 - from) * i / 5, 0));
            }
            // the finger rests before it lifts, so the list does not fling on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, h - from, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, h - from, 0));
            return false;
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
     * Swipes the pager, which must show, page by page across most of its width: on to a later page (pages &gt; 0)
     * or back to an earlier one, each swipe drawn until the pager settles.
     */
    static void swipe(Activity a, ViewPager pager, int pages) throws Exception {
        int[] state = new int[1];
        ViewPager.OnPageChangeListener settled = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int s) {
                state[0] = s;
            }
        };
        pager.addOnPageChangeListener(settled);
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (pages > 0 ? 0.9f : 0.1f), to = pager.getWidth() - from;
        for (int i = 0; i < Math.abs(pages); i++) {
            assertTrue("the swiped pager shows", pager.isShown());
            state[0] = ViewPager.SCROLL_STATE_DRAGGING;
            swipe(pager, from, y, to, y);
            frames(a, "the pager settled", () -> state[0] == ViewPager.SCROLL_STATE_IDLE);
        }
        pager.removeOnPageChangeListener(settled);
    }

    /**
     * Opens the main screen's side menu with its button and taps the row of this id (BaseSlidingFragment: 1 Timeline,
     * 5 Logout, 7 Settings) once it shows whole, the list swiped toward it if it did not; the menu then closes.
     */
    static void sideMenu(MainActivity main, long id) throws Exception {
        tap(main.findViewById(R.id.nav_slide_button));
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        frames(main, "the side menu", () -> drawer.isDrawerOpen(Gravity.START));
        ListView menu = main.getSupportFragmentManager().findFragmentById(R.id.left_sliding_panel).getView().findViewById(android.R.id.list);
        if (shownRow(menu, id) == null) {
            int at = 0;
            while (at < menu.getCount() && menu.getItemIdAtPosition(at) != id) at++;
            assertTrue("a side menu row " + id, at < menu.getCount());
            float x = menu.getWidth() / 2, low = menu.getHeight() - 10;
            // up to the last rows, or down to the first
            if (at > menu.getFirstVisiblePosition()) swipe(menu, x, low, x, 10);
            else swipe(menu, x, 10, x, low);
        }
        View[] row = new View[1];
        frames(main, "the side menu's row " + id, () -> (row[0] = shownRow(menu, id)) != null);
        tapRow(menu, menu.getPositionForView(row[0]));
        frames(main, "the side menu closed", () -> !drawer.isDrawerVisible(Gravity.START) && !drawer.isDrawerOpen(Gravity.START));
    }

    /** The list's row of this id if it shows whole, else null. */
    private static View shownRow(ListView list, long id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id && shows(v)
                    && v.getTop() >= 0 && v.getBottom() <= list.getHeight()) return v;
        }
        return null;
    }

    /** A long press on the row if it shows, then the item of this title in the menu that Android shows: whether it was tapped. */
    static boolean longPressPick(View row, String wanted) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (!shows(row) || !row.performLongClick() || ShadowAlertDialog.getLatestAlertDialog() == before) return false;
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                return tapRow(items, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return false;
    }

    /**
     * Whether the image view draws a picture of these proportions, as loaded or scaled to fit: a bitmap w wide to h high,
     * which no placeholder is.
     */
    static boolean drawsPicture(android.widget.ImageView v, int w, int h) {
        if (!(v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
        return b != null && b.getWidth() * h == b.getHeight() * w;
    }
}
