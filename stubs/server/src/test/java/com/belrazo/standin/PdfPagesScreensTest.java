package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.MultiPagesContainer;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.FeedType;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A PDF's pages, as the stand-in converts an uploaded PDF: each drawn in its file's page grid and in the page view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PdfPagesScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static final int RED = 0xC62828, GREEN = 0x2E7D32, BLUE = 0x1565C0, YELLOW = 0xF9A825, PURPLE = 0x6A1B9A, TEAL = 0x00897B;

    /** A PDF of pages filled with these colours, one each, 180 by 320 points. */
    static byte[] pdf(int... colours) throws Exception {
        try (PDDocument d = new PDDocument()) {
            for (int colour : colours) {
                PDPage page = new PDPage(new PDRectangle(180, 320));
                d.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(d, page)) {
                    s.setNonStrokingColor(new java.awt.Color(colour));
                    s.addRect(0, 0, 180, 320);
                    s.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aPdfImportedAndOneSharedInShowTheirOwnPagesInThePageGridAndThePageView() throws Exception {
        Hub.Board b = loggedInWithBinder("pdf@pages.example", "Reports");
        // a PDF imported from the device's storage, in the Files tab
        FilesFragment files = PageViewScreensTest.filesTab(this, b);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        Files.write(new File(dir, "colours.pdf").toPath(), pdf(RED, GREEN, BLUE));
        FilesScreensTest.imported(this, files, "colours.pdf");
        until("the imported PDF's three pages", () -> OpenBinderFilesTest.rows(files).contains("file colours.pdf") && FilesScreensTest.pagesOf(b, "colours.pdf") == 3);
        // the binder left; another app shares a PDF of three other colours into it
        close(files.getActivity());
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "org.other.files";
        provider.packageName = "org.other";
        Robolectric.buildContentProvider(ConversationScreensTest.OtherAppFiles.class).create(provider);
        ConversationScreensTest.OtherAppFiles.given.put("scan.pdf", pdf(YELLOW, PURPLE, TEAL));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        MXConversationActivity chat = ConversationScreensTest.pick(this, main, ConversationScreensTest.share(this, main, new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, ConversationScreensTest.OtherAppFiles.uri("scan.pdf"))), b);
        frames(chat, "the shared PDF's three pages", () -> FilesScreensTest.pagesOf(b, "scan.pdf") == 3);

        // each page opened from its file's page grid shows its own
        RecyclerView scan = grid(PageViewScreensTest.filesTab(this, b), "scan.pdf", YELLOW, PURPLE, TEAL);
        close(opened(scan, 0, YELLOW));
        close(opened(scan, 1, PURPLE));
        close(opened(scan, 2, TEAL));
        RecyclerView colours = grid(PageViewScreensTest.filesTab(this, b), "colours.pdf", RED, GREEN, BLUE);
        close(opened(colours, 0, RED));
        close(opened(colours, 1, GREEN));
        // Save to album on a page saves its picture
        PageViewActivity a = opened(colours, 2, BLUE);
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(PageViewScreensTest.button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.Save_to_Album)));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppMedia");
        until("the page's picture in the album", () -> album.list() != null && album.list().length == 1 && near(javax.imageio.ImageIO.read(album.listFiles()[0]), BLUE));
    }

    /**
     * Three files of a picture each, the first's page opened from its row: after a steady drag to the second page, and on to the
     * third, More's Save to album saves the page shown, Copy to copies it to another binder and Rename File renames its file.
     */
    @Test
    public void afterDragsMoreActsOnThePageShown() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("more@pages.example", "Shown");
        Hub.Account me = hub.accountByEmail("more@pages.example");
        Hub.Board archive = hub.createBoard(me, BoardInfo.newBuilder().setName("Archive").build());
        hub.feed(archive, me, FeedType.FEED_BOARD_CREATE);
        int[] colours = {RED, GREEN, BLUE};
        String[] names = {"red.png", "green.png", "blue.png"};
        for (int i = 0; i < 3; i++) {
            BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) picture.setRGB(x, y, colours[i]);
            hub.addFile(b, me, hub.store(me.id, b.id, names[i], "image/png", png(picture)), null, null, hub.newId("F"));
        }
        hub.pushUser(me.id);
        PageViewActivity a = pageOf(PageViewScreensTest.filesTab(this, b), names[0]);
        ViewPager pager = PageViewScreensTest.find(a.getWindow().getDecorView(), ViewPager.class);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppMedia");
        List<Integer> copied = new ArrayList<>();
        for (int page = 1; page < 3; page++) {
            int at = page;
            PageTurnScreensTest.steadyDrag(a, -200);
            frames(a, "page " + (at + 1) + " shown", () -> pager.getCurrentItem() == at && PageViewScreensTest.pixels(a, 0xFF000000 | colours[at]) > 10000);
            more(a, R.string.Save_to_Album);
            until("page " + (at + 1) + "'s picture in the album", () -> album.list() != null && album.list().length == at
                    && Arrays.stream(album.listFiles()).anyMatch(f -> { try { return near(ImageIO.read(f), colours[at]); } catch (Exception e) { return false; } }));
            more(a, R.string.Copy_to);
            MXStackActivity picker = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
            ListView binders = (ListView) picker.findViewById(android.R.id.list);
            View[] row = {null};
            frames(picker, "Archive in the picker", () -> (row[0] = ConversationScreensTest.binderRow(binders, "Archive")) != null);
            tapRow(binders, binders.getPositionForView(row[0]));
            frames(picker, "Archive's folders", () -> shows(picker.findViewById(R.id.btn_action)));
            tap(picker.findViewById(R.id.btn_action)); // Copy, at Archive's top
            copied.add(colours[at]);
            frames(a, "page " + (at + 1) + " copied to Archive", () -> colours(archive).equals(copied));
            more(a, R.string.Rename_File);
            named("renamed " + at);
            until("page " + (at + 1) + "'s file renamed", () -> FilesScreensTest.onStandIn(b).contains("renamed " + at) && !FilesScreensTest.onStandIn(b).contains(names[at]));
        }
        assertEquals(Arrays.asList("red.png", "renamed 1", "renamed 2"), FilesScreensTest.onStandIn(b));
    }

    /** A file of two pictures, each a red left half and a blue right half: Rotate page after Save to album, and after Share's Open in, shows the page turned at once. */
    @Test
    public void rotatePageAfterSaveToAlbumAndAfterShareIsDrawnAtOnce() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("saved@pages.example", "Saved");
        Hub.Account me = hub.accountByEmail("saved@pages.example");
        BufferedImage halves = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) halves.setRGB(x, y, x < 40 ? 0xD04040 : 0x4060D0);
        BoardPageGroup.Builder file = FilesScreensTest.group(b, "Halves");
        synchronized (hub) {
            for (int i = 1; i <= 2; i++) FilesScreensTest.picturePage(hub, b, me, file, halves, "halves" + i + ".png");
            b.info.addPageGroups(file);
            hub.touch(b);
        }
        FilesScreensTest.pageTouched(FilesScreensTest.pageGrid(OpenBinderFilesTest.filesScreen(b), "Halves", 2), 0, R.id.iv_thumbnail);
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        frames(a, "the page drawn", () -> PageViewScreensTest.shown(a) != null && PageViewScreensTest.shown(a).getView() != null && PageTurnScreensTest.shownTurn(a) == 0);
        more(a, R.string.Save_to_Album);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppMedia");
        until("the page's picture in the album", () -> album.list() != null && album.list().length == 1);
        PageTurnScreensTest.rotate(a);
        until("the page turned at once after Save to album", () -> PageTurnScreensTest.shownTurn(a) == 90);
        tapRow(PageViewScreensTest.shareOptions(a), 1); // Open in
        until("the chooser", () -> shadowOf(a).getNextStartedActivity() != null);
        PageTurnScreensTest.rotate(a);
        until("the page turned at once after Share", () -> PageTurnScreensTest.shownTurn(a) == 180);
    }

    /** The file's row tapped in the Files tab: the page view it opens, once it shows the page. */
    private PageViewActivity pageOf(FilesFragment files, String name) throws Exception {
        until(name + " listed", () -> OpenBinderFilesTest.rows(files).contains("file " + name));
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        frames(a, "the page shown", () -> PageViewScreensTest.shown(a) != null && PageViewScreensTest.shown(a).getView() != null);
        return a;
    }

    /** The page's More (its bars brought back by a tap on the page if they hid), then the item of this title on its sheet. */
    static void more(PageViewActivity a, int item) throws Exception {
        if (!shows(a.findViewById(R.id.page_more))) PageViewScreensTest.tapPage(a);
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(PageViewScreensTest.button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(item)));
    }

    /** The name typed into the dialog that shows, then Done. */
    static void named(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The colours of the stand-in's pictures of the binder's pages, in order. */
    private static List<Integer> colours(Hub.Board b) throws Exception {
        List<Integer> out = new ArrayList<>();
        synchronized (StandIn.start()) {
            for (BoardPage p : b.info.getPagesList()) out.add(ImageIO.read(new ByteArrayInputStream(StandIn.start().resource(Long.toString(p.getBackgroundId())).bytes)).getRGB(0, 0) & 0xFFFFFF);
        }
        return out;
    }

    /** The picture as a PNG file's bytes. */
    private static byte[] png(BufferedImage picture) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    /** The file's page grid, opened from its row: its tiles draw these colours, in order. */
    private static RecyclerView grid(FilesFragment files, String name, int... colours) throws Exception {
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
        RecyclerView grid = ((MultiPagesContainer) files.getView().findViewById(R.id.multi_pages_container)).getRecyclerView();
        frames(files.getActivity(), "the page grid", () -> {
            if (grid.getChildCount() != colours.length) return false;
            for (int i = 0; i < colours.length; i++) {
                if (!shows(grid.getChildAt(i)) || drawn(grid.getChildAt(i).findViewById(R.id.iv_thumbnail)) != (0xFF000000 | colours[i])) return false;
            }
            return true;
        });
        return grid;
    }

    /** The grid's tile at this position tapped: the page view that opens, once it draws the page's colour. */
    private PageViewActivity opened(RecyclerView grid, int position, int colour) throws Exception {
        tap(grid.getChildAt(position));
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        frames(a, "the page's colour", () -> PageViewScreensTest.shown(a) != null && PageViewScreensTest.pixels(a, 0xFF000000 | colour) > 200 * 300);
        return a;
    }

    /** Whether the picture, once written whole, has this colour at its middle, as near as a JPEG keeps it. */
    static boolean near(java.awt.image.BufferedImage picture, int colour) {
        if (picture == null) return false;
        int at = picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((at >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8) return false;
        return true;
    }

    /** The colour at the middle of the picture that the image view draws, or 0. */
    static int drawn(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
