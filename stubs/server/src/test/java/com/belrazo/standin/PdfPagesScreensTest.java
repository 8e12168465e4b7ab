package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.MultiPagesContainer;
import com.belrazo.jhk.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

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
    private static boolean near(java.awt.image.BufferedImage picture, int colour) {
        if (picture == null) return false;
        int at = picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((at >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8) return false;
        return true;
    }

    /** The colour at the middle of the picture that the image view draws, or 0. */
    private static int drawn(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
