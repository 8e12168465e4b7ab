package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.overlay.PageLayerView;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A page in the page view zoomed by a pinch of two fingers, panned by one, and shrunk back by a pinch in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PageZoomScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Two fingers on the window, on a slant around (x, y), moved from d = from to d = to (see fingers) step by step, then lifted. */
    private static void pinch(View window, float x, float y, float from, float to) {
        long down = SystemClock.uptimeMillis();
        fingers(window, down, MotionEvent.ACTION_DOWN, 1, x, y, from);
        fingers(window, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, from);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            fingers(window, down, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / 10);
        }
        fingers(window, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, to);
        fingers(window, down, MotionEvent.ACTION_UP, 1, x, y, to);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger on the window's middle, moved sideways by dx step by step, resting before it lifts. */
    private static void pan(View window, float dx) {
        float x = window.getWidth() / 2f, y = window.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(window, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(window, down, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(window, down, MotionEvent.ACTION_UP, x + dx, y);
    }

    /** An event of this many fingers, the first d / 2 left of (x, y) and d above it, the second as far right and below. */
    private static void fingers(View window, long down, int action, int count, float x, float y, float d) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = i == 0 ? x - d / 2 : x + d / 2;
            c[i].y = i == 0 ? y - d : y + d;
            c[i].pressure = c[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The shown page's view: its place in the window and its size, {x, y, width, height}. */
    private static int[] placed(PageViewActivity a) {
        View page = PageViewScreensTest.find(PageViewScreensTest.shown(a).getView(), PageLayerView.class);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        return new int[] {at[0], at[1], page.getWidth(), page.getHeight()};
    }

    /**
     * A small picture's page, a large picture's and a PDF's, each in turn: a pinch out grows the page twice around the pinch, a
     * finger's drag pans it, a pinch in fits it again and a steady drag goes on to the next page. A red rectangle drawn on the zoomed
     * small picture lies where drawn, on the stand-in and on the page fitted again.
     */
    @Test
    public void aPinchZoomsThePageAroundItADragPansItAPinchInFitsItAgain() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("pinch@zoom.example", "Zooms");
        Hub.Account me = hub.accountByEmail("pinch@zoom.example");
        BoardPageGroup.Builder file = FilesScreensTest.group(b, "Sizes");
        int[] colours = {0x4060D0, 0x40A040, 0x6A1B9A};
        synchronized (hub) {
            FilesScreensTest.picturePage(hub, b, me, file, PageTurnScreensTest.filled(80, 60, colours[0]), "small.png");
            FilesScreensTest.picturePage(hub, b, me, file, PageTurnScreensTest.filled(1600, 900, colours[1]), "large.png");
            b.info.addPageGroups(file);
            hub.addFile(b, me, hub.store(me.id, b.id, "one.pdf", "application/pdf", PdfPagesScreensTest.pdf(colours[2])), null, null, "One");
            hub.touch(b);
        }
        FilesScreensTest.pageTouched(FilesScreensTest.pageGrid(OpenBinderFilesTest.filesScreen(b), "Sizes", 2), 0, R.id.iv_thumbnail);
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        View window = a.getWindow().getDecorView();
        ViewPager pager = PageViewScreensTest.find(window, ViewPager.class);
        for (int page = 0; page < 3; page++) {
            int at = page;
            frames(a, "page " + (at + 1) + " shown", () -> pager.getCurrentItem() == at && PageViewScreensTest.pixels(a, 0xFF000000 | colours[at]) > 10000);
            int[] fit = placed(a);
            pinch(window, 140, 330, 80, 240);
            int[] zoomed = placed(a);
            // the page's point under the pinch stays under it
            assertArrayEquals(new float[] {2 * fit[2], 2 * fit[3], 140 - 2 * (140 - fit[0]), 330 - 2 * (330 - fit[1])},
                    new float[] {zoomed[2], zoomed[3], zoomed[0], zoomed[1]}, 6);
            if (at == 0) {
                assertArrayEquals(new float[] {20, 10, 20, 16}, PageTurnScreensTest.redRectangle(a, b, 0, 80, 60, 20, 10, 40, 26), 1);
                tap(a.findViewById(R.id.page_annotation_done));
            }
            pan(window, -100);
            int[] panned = placed(a);
            assertTrue("page " + (at + 1) + " panned", pager.getCurrentItem() == at && panned[0] <= zoomed[0] - 80 && panned[1] == zoomed[1]);
            pinch(window, 180, 340, 200, 80);
            assertArrayEquals(fit, placed(a));
            if (at == 0) frames(a, "the rectangle where drawn, the page fitted again", () -> PageTurnScreensTest.redAt(a, 30, 18));
            if (at < 2) PageTurnScreensTest.steadyDrag(a, -200); // at fit size, on to the next page
        }
    }
}
