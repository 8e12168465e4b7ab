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

    /** A picture of this size in one colour. */
    static BufferedImage filled(int w, int h, int colour) {
        BufferedImage p = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) p.setRGB(x, y, colour);
        return p;
    }

    /** The shown page, drawn as the display would at its size. */
    private static Bitmap drawn(PageViewActivity a) {
        View page = PageViewScreensTest.shown(a).getView();
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        return drawn;
    }

    /**
     * Whether the shown page draws a picture of this size (width, height, colour) whole, centred: its colour (or the annotation's
     * red over it) within 3% of the area that it fits in, around the page's middle.
     */
    private static boolean whole(PageViewActivity a, int[] picture) {
        Bitmap drawn = drawn(a);
        double s = Math.min(drawn.getWidth() / (double) picture[0], drawn.getHeight() / (double) picture[1]), area = s * picture[0] * s * picture[1];
        float[] shown = spread(drawn.getWidth(), drawn.getHeight(), (x, y) -> drawn.getPixel(x, y) == (0xFF000000 | picture[2]) || drawn.getPixel(x, y) == 0xFFFF0000 ? 1 : 0);
        return Math.abs(shown[0] - area) < 0.03 * area && Math.abs(shown[1] - drawn.getWidth() / 2f) < 3 && Math.abs(shown[2] - drawn.getHeight() / 2f) < 3;
    }

    /** How many of these pixels it holds for (1), and their middle: {count, x, y}. */
    private static float[] spread(int w, int h, IntBinaryOperator holds) {
        long sx = 0, sy = 0, n = 0;
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) if (holds.applyAsInt(x, y) == 1) { sx += x; sy += y; n++; }
        return new float[] {n, sx / (float) Math.max(n, 1), sy / (float) Math.max(n, 1)};
    }

    /** Whether the shown page draws its red rectangle with its middle at this point of an 80x60 picture that it fits whole, centred. */
    static boolean redAt(PageViewActivity a, float atX, float atY) {
        Bitmap page = drawn(a);
        float s = Math.min(page.getWidth() / 80f, page.getHeight() / 60f), left = (page.getWidth() - 80 * s) / 2, top = (page.getHeight() - 60 * s) / 2;
        float[] red = spread(page.getWidth(), page.getHeight(), (x, y) -> page.getPixel(x, y) == 0xFFFF0000 ? 1 : 0);
        return red[0] > 400 && Math.abs(red[1] - (left + atX * s)) < s && Math.abs(red[2] - (top + atY * s)) < s;
    }

    /** An A4 PDF of pages in these colours, one each. */
    static byte[] a4(int... colours) throws Exception {
        try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (int colour : colours) {
                org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4);
                d.addPage(page);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream s = new org.apache.pdfbox.pdmodel.PDPageContentStream(d, page)) {
                    s.setNonStrokingColor(new java.awt.Color(colour));
                    s.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    s.fill();
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    /** The file's first page opened from its page grid of this many pages: each page up to the last picture shows whole, and steady drags go to the next and back. */
    private void dragsThrough(FilesFragment files, String file, int count, int[]... pictures) throws Exception {
        FilesScreensTest.pageGrid(files, file, count);
        PageViewActivity a = openPage(files, file, 0);
        int pages = pictures.length;
        ViewPager pager = PageViewScreensTest.find(a.getWindow().getDecorView(), ViewPager.class);
        frames(a, file + "'s page 1 whole", () -> whole(a, pictures[0]));
        int first = pager.getCurrentItem(); // the pager holds the binder's pages
        for (int i = 1; i < 2 * pages - 1; i++) {
            int page = i < pages ? i : 2 * pages - 2 - i;
            steadyDrag(a, i < pages ? -200 : 200);
            frames(a, file + "'s page " + (page + 1) + " whole", () -> pager.getCurrentItem() == first + page && whole(a, pictures[page]));
        }
        close(a);
    }

    /**
     * The annotation's rectangle tool, in red, dragged across the shown picture of w by h px from one of its points to another: the
     * rectangle that the stand-in then holds on the binder's page at this index, {x, y, width, height}.
     */
    static float[] redRectangle(PageViewActivity a, Hub.Board b, int page, int w, int h, float x0, float y0, float x1, float y1) throws Exception {
        tap(a.findViewById(R.id.page_annotation));
        tap(a.findViewById(R.id.annotation_rectangle));
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_3));
        DrawView pen = PageViewScreensTest.find(PageViewScreensTest.shown(a).getView(), DrawView.class);
        float s = Math.min(pen.getWidth() / (float) w, pen.getHeight() / (float) h), left = (pen.getWidth() - w * s) / 2, top = (pen.getHeight() - h * s) / 2;
        swipe(pen, left + x0 * s, top + y0 * s, left + x1 * s, top + y1 * s);
        String[] rect = new String[1];
        until("the rectangle on the stand-in", () -> {
            synchronized (StandIn.start()) {
                if (b.info.getPages(page).getElementsCount() > 0) rect[0] = b.info.getPages(page).getElements(0).getElementText();
            }
            return rect[0] != null;
        });
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<rect x=\"(\\S+)\" y=\"(\\S+)\" width=\"(\\S+)\" height=\"(\\S+)\"").matcher(rect[0]);
        org.junit.Assert.assertTrue(rect[0], m.find());
        return new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))};
    }

    /**
     * A file of a picture wider than the screen (1280x960), a taller one (600x1400) and two small ones (80x60), and an A4 PDF's
     * two pages: each shows whole, centred, and a steady drag goes to the next page and back. A red rectangle drawn inside the
     * small picture's lower right corner lies there on screen, reopened, after a side-menu log-out and a fresh log-in, in Save
     * to album's picture (Image with Annotation) and on the stand-in; one drawn on the other small picture, turned by Rotate
     * page, lies in its turned corner.
     */
    @Test
    public void picturesLargerOrSmallerThanTheScreenShowWholeDragsTurnThemAndAShapeStaysOnItsCorner() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("whole@turn.example", "Wholes");
        Hub.Account me = hub.accountByEmail("whole@turn.example");
        BoardPageGroup.Builder file = FilesScreensTest.group(b, "Sizes");
        int[][] pictures = {{1280, 960, RED}, {600, 1400, 0x40A040}, {80, 60, BLUE}, {80, 60, 0xF9A825}};
        synchronized (hub) {
            for (int[] p : pictures) FilesScreensTest.picturePage(hub, b, me, file, filled(p[0], p[1], p[2]), p[2] + ".png");
            b.info.addPageGroups(file);
            hub.addFile(b, me, hub.store(me.id, b.id, "a4.pdf", "application/pdf", a4(0x00897B, 0x6A1B9A)), null, null, "A4");
            hub.touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        dragsThrough(files, "Sizes", 4, pictures[0], pictures[1], pictures[2]);

        PageViewActivity a = openPage(files, "Sizes", 2);
        frames(a, "the small picture whole", () -> whole(a, pictures[2]));
        org.junit.Assert.assertArrayEquals(new float[] {50, 36, 26, 20}, redRectangle(a, b, 2, 80, 60, 50, 36, 76, 56), 1);
        frames(a, "the rectangle on the picture's corner", () -> redAt(a, 63, 46));

        // Save to album, the picture with its annotation: the rectangle on the same corner
        tap(a.findViewById(R.id.page_annotation_done));
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(PageViewScreensTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.Save_to_Album)));
        until("the types", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && a.getString(R.string.Image_with_Annotation).equals(ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0)));
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        java.io.File album = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "AppMedia");
        BufferedImage[] saved = new BufferedImage[1];
        until("the picture in the album", () -> album.list() != null && album.list().length == 1
                && (saved[0] = javax.imageio.ImageIO.read(album.listFiles()[0])) != null);
        float k = saved[0].getWidth() / 80f;
        float[] red = spread(saved[0].getWidth(), saved[0].getHeight(), (x, y) -> {
            int c = saved[0].getRGB(x, y);
            return (c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 80 && (c & 0xFF) < 80 ? 1 : 0;
        });
        org.junit.Assert.assertTrue("the rectangle in the album's picture", red[0] > 20 * k);
        org.junit.Assert.assertArrayEquals(new float[] {63 * k, 46 * k}, new float[] {red[1], red[2]}, k);
        close(a);
        // the other small picture turned: it shows whole, and a rectangle in its lower right corner lies there
        PageViewActivity turned = openPage(files, "Sizes", 3);
        rotate(turned);
        frames(turned, "the turned picture whole", () -> whole(turned, new int[] {60, 80, pictures[3][2]}));
        org.junit.Assert.assertArrayEquals(new float[] {30, 50, 26, 26}, redRectangle(turned, b, 3, 60, 80, 30, 50, 56, 76), 1);
        close(turned);

        FilesFragment reopened = OpenBinderFilesTest.reopened(files, b);
        dragsThrough(reopened, "a4.pdf", 2, new int[] {1190, 1683, 0x00897B}, new int[] {1190, 1683, 0x6A1B9A});
        reopened = OpenBinderFilesTest.reopened(reopened, b);
        FilesScreensTest.pageGrid(reopened, "Sizes", 4);
        PageViewActivity again = openPage(reopened, "Sizes", 2);
        frames(again, "the rectangle on the corner, reopened", () -> whole(again, pictures[2]) && redAt(again, 63, 46));
        close(again);
        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("whole@turn.example", "s3cret");
        FilesFragment loggedIn = OpenBinderFilesTest.filesScreen(b);
        FilesScreensTest.pageGrid(loggedIn, "Sizes", 4);
        PageViewActivity fresh = openPage(loggedIn, "Sizes", 2);
        frames(fresh, "the rectangle on the corner after a fresh log-in", () -> whole(fresh, pictures[2]) && redAt(fresh, 63, 46));
    }
}
