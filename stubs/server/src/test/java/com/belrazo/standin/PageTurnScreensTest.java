package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.overlay.DrawView;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.MultiPagesContainer;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A multi-page file's pages in the page view: turned by Rotate page, and switched by a finger's sideways drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PageTurnScreensTest extends Screens {
    private static final int RED = 0xD04040, BLUE = 0x4060D0;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The file's page grid (opened from its row unless it shows), its page at this position touched: the page view it opens. */
    private PageViewActivity openPage(FilesFragment files, String file, int position) throws Exception {
        RecyclerView grid = ((MultiPagesContainer) files.getView().findViewById(R.id.multi_pages_container)).getRecyclerView();
        if (!shows(grid)) FilesScreensTest.pageGrid(files, file, 3);
        FilesScreensTest.pageTouched(grid, position, R.id.iv_thumbnail);
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        until("page shown", () -> PageViewScreensTest.shown(a) != null && PageViewScreensTest.find(PageViewScreensTest.shown(a).getView(), DrawView.class) != null);
        return a;
    }

    /** How far a picture of a red left half and a blue right half shows turned clockwise in these pixels: 0, 90, 180, 270; -1 if not shown. */
    private static int turn(int w, int h, IntBinaryOperator pixel) {
        long rx = 0, ry = 0, rn = 0, bx = 0, by = 0, bn = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int c = pixel.applyAsInt(x, y);
                if (c == (0xFF000000 | RED)) { rx += x; ry += y; rn++; }
                if (c == (0xFF000000 | BLUE)) { bx += x; by += y; bn++; }
            }
        }
        if (rn < 100 || bn < 100) return -1;
        double dx = bx / (double) bn - rx / (double) rn, dy = by / (double) bn - ry / (double) rn;
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 180) : (dy > 0 ? 90 : 270);
    }

    /** How far the page view's shown page draws its picture turned. */
    static int shownTurn(PageViewActivity a) {
        View page = PageViewScreensTest.shown(a).getView();
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        return turn(drawn.getWidth(), drawn.getHeight(), drawn::getPixel);
    }

    /** How far the stand-in's picture of this id is turned. */
    private static int storedTurn(long id) throws Exception {
        BufferedImage shown = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(StandIn.start().resource(Long.toString(id)).bytes));
        return turn(shown.getWidth(), shown.getHeight(), shown::getRGB);
    }

    /** Each page of the file on the stand-in: its rotation, its picture's and thumbnail's turn, its width and height. */
    private static List<String> onStandIn(Hub.Board b) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        synchronized (StandIn.start()) {
            for (BoardPage p : b.info.getPagesList()) {
                out.add(p.getRotation() + " " + storedTurn(p.getBackgroundId()) + "/" + storedTurn(p.getThumbnailId()) + " " + p.getWidth() + "x" + p.getHeight());
            }
        }
        return out;
    }

    /** The page's More, Rotate Page. */
    static void rotate(PageViewActivity a) throws Exception {
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(PageViewScreensTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.Rotate_Page)));
    }

    /**
     * A file of three pictures, each a red left half and a blue right half: Rotate page twice on its second page and once on its
     * third shows them turned at once, reopened and after a side-menu log-out and a fresh log-in; the stand-in keeps each picture
     * and thumbnail turned, the page's size swapped at 90.
     */
    @Test
    public void rotatePageTwiceOnOnePageAndOnceOnAnotherShowsThemTurned() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("rotate@turn.example", "Turns");
        Hub.Account me = hub.accountByEmail("rotate@turn.example");
        BoardPageGroup.Builder file = FilesScreensTest.group(b, "Halves");
        BufferedImage halves = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) halves.setRGB(x, y, x < 40 ? RED : BLUE);
        synchronized (hub) {
            for (int i = 1; i <= 3; i++) FilesScreensTest.picturePage(hub, b, me, file, halves, "halves" + i + ".png");
            b.info.addPageGroups(file);
            hub.touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        PageViewActivity second = openPage(files, "Halves", 1);
        until("the second page drawn", () -> shownTurn(second) == 0);
        rotate(second);
        until("the second page turned at once", () -> shownTurn(second) == 90);
        rotate(second);
        until("the second page turned again at once", () -> shownTurn(second) == 180);
        close(second);
        PageViewActivity third = openPage(files, "Halves", 2);
        rotate(third);
        until("the third page turned at once", () -> shownTurn(third) == 90);
        close(third);
        List<String> turned = Arrays.asList("0 0/0 80x60", "180 180/180 80x60", "90 90/90 60x80");
        assertEquals(turned, onStandIn(b));

        FilesFragment reopened = OpenBinderFilesTest.reopened(files, b);
        int[] turns = {0, 180, 90};
        for (int i = 0; i < 3; i++) {
            PageViewActivity a = openPage(reopened, "Halves", i);
            int at = i;
            until("page " + (i + 1) + " reopened as turned", () -> shownTurn(a) == turns[at]);
            close(a);
        }

        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("rotate@turn.example", "s3cret");
        FilesFragment again = OpenBinderFilesTest.filesScreen(b);
        for (int i = 0; i < 3; i++) {
            PageViewActivity a = openPage(again, "Halves", i);
            int at = i;
            until("page " + (i + 1) + " as turned after a fresh log-in", () -> shownTurn(a) == turns[at]);
            close(a);
        }
        assertEquals(turned, onStandIn(b));
    }

    /** A finger on the page view's window, moved sideways by 20 px at a time, steadily, across this many px (left when below 0), then lifted. */
    static void steadyDrag(PageViewActivity a, int across) {
        View window = a.getWindow().getDecorView();
        float x = window.getWidth() / 2f - across / 2f, y = window.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, x, y);
        for (int moved = 0; Math.abs(moved) < Math.abs(across); moved += Integer.signum(across) * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(window, down, MotionEvent.ACTION_MOVE, x + moved + Integer.signum(across) * 20, y);
        }
        touch(window, down, MotionEvent.ACTION_UP, x + across, y);
    }

    /** A file of three pictures of one colour each, its first page opened: a steady finger's drag switches to the next page and back. */
    @Test
    public void aSteadyFingersSidewaysDragSwitchesToTheNextAndThePreviousPage() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("drag@turn.example", "Drags");
        Hub.Account me = hub.accountByEmail("drag@turn.example");
        BoardPageGroup.Builder file = FilesScreensTest.group(b, "Colours");
        int[] colours = {0xD04040, 0x40A040, 0x4060D0};
        synchronized (hub) {
            for (int colour : colours) FilesScreensTest.picturePage(hub, b, me, file, colour);
            b.info.addPageGroups(file);
            hub.touch(b);
        }
        PageViewActivity a = openPage(OpenBinderFilesTest.filesScreen(b), "Colours", 0);
        ViewPager pager = PageViewScreensTest.find(a.getWindow().getDecorView(), ViewPager.class);
        int[] expected = {0, 1, 2, 1, 0};
        int[] across = {-200, -200, 200, 200};
        frames(a, "page 1 drawn", () -> pager.getCurrentItem() == 0 && PageViewScreensTest.pixels(a, 0xFF000000 | colours[0]) > 10000);
        for (int i = 0; i < across.length; i++) {
            steadyDrag(a, across[i]);
            int page = expected[i + 1];
            frames(a, "page " + (page + 1) + " shown", () -> pager.getCurrentItem() == page && PageViewScreensTest.pixels(a, 0xFF000000 | colours[page]) > 10000);
        }
    }
}
