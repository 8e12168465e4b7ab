package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.StandIn.until;
import static com.belrazo.standin.OpenBinderFilesTest.addApp;
import static com.belrazo.standin.OpenBinderFilesTest.click;
import static com.belrazo.standin.OpenBinderFilesTest.option;
import static com.belrazo.standin.OpenBinderFilesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.media.NoteRecorder;
import com.belrazo.binder.overlay.DrawView;
import com.belrazo.binder.overlay.OverlayFrameLayout;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.overlay.SvgPageView;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.share.SharePageView;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.DateUtil;
import com.belrazo.binder.widget.MXSignatureView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.svg.annotation.AnnotationItem;
import com.svg.annotation.FileAnnotation;
import com.svg.annotation.TextAnnotation;
import com.svg.annotation.ShapeItem;
import com.svg.annotation.parser.SvgParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The page view: a page opened from a binder's files, drawn on and annotated; drawn as a phone's screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PageViewScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The binder screen on its Files tab, as the binder list opens it (MXConversationActivity.openPages), left open underneath. */
    static FilesFragment filesTab(Screens test, Hub.Board b) throws Exception {
        until("binder in the list", () -> BinderModel.getInstance().findBoard(b.id) != null);
        MXConversationActivity.openPages(RuntimeEnvironment.getApplication(), b.id);
        MXConversationActivity binder = test.openScreen(MXConversationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Fragment f : binder.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof FilesFragment) {
                    until("binder loaded", () -> c.getView().findViewById(R.id.pb_binder_loading).getVisibility() == View.GONE);
                    return (FilesFragment) c;
                }
            }
        }
        throw new AssertionError("no files tab");
    }

    /** A new whiteboard from the Files tab's Add file (the add menu's whiteboard): its name as the tab lists it. */
    private static String newWhiteboard(FilesFragment files) throws Exception {
        option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        addApp(files.getView().findViewById(R.id.add_page_container), 1);
        until("file listed", () -> rows(files).size() == 1);
        return rows(files).get(0).substring("file ".length());
    }

    /** The file's row tapped in the Files tab: the page view that it opens over the binder screen. */
    private PageViewActivity openPage(FilesFragment files, String name) throws Exception {
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
        PageViewActivity a = openScreen(PageViewActivity.class, shadowOf(files.getActivity()).getNextStartedActivity());
        until("page shown", () -> shown(a) != null && find(shown(a).getView(), DrawView.class) != null);
        return a;
    }

    /** The page the viewer shows: its pager's primary page. */
    static PageFragment shown(PageViewActivity a) {
        BasePageViewFragment viewer = (BasePageViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return viewer.getPageFragment();
    }

    /** The first view of this class under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A red pen stroke and a green rectangle, then the pen again: its second stroke is still red (its colour is kept per tool). */
    @Test
    public void aPenStrokeAndARectangleDrawnInAPickedColourShowOnReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("draw@pageview.example", "Sketches");
        FilesFragment files = filesTab(this, b);
        String name = newWhiteboard(files);
        PageViewActivity a = openPage(files, name);

        // the panel's annotate button, then its pen; the tool's colour swatch opens the colours, the third is red
        tap(a.findViewById(R.id.page_annotation));
        tap(a.findViewById(R.id.annotation_draw));
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_3));
        DrawView pen = find(shown(a).getView(), DrawView.class);
        swipe(pen, 20, 30, 120, 30);
        until("stroke on the page", () -> b.info.getPages(0).getElementsCount() == 1);
        // the chosen tool's button brings back the tools: the rectangle, in green (the sixth colour)
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_rectangle));
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_6));
        swipe(pen, 40, 60, 100, 140);
        until("rectangle on the page", () -> b.info.getPages(0).getElementsCount() == 2);
        // back to the pen: it draws in the red picked for it, not its default
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_draw));
        swipe(pen, 20, 200, 120, 200);
        until("second stroke on the page", () -> b.info.getPages(0).getElementsCount() == 3);
        close(a);
        assertFalse(files.getActivity().isFinishing());

        PageViewActivity again = openPage(files, name);
        until("page shown again", () -> find(shown(again).getView(), SvgPageView.class).getAllSvgElements().size() == 3);
        List<AnnotationItem> shapes = find(shown(again).getView(), SvgPageView.class).getAllSvgElements();
        assertEquals(AnnotationItem.ItemType.svgPolyline, shapes.get(0).getType());
        assertEquals(AnnotationItem.ItemType.svgRect, shapes.get(1).getType());
        assertEquals(0xFFFF0000, (int) ((ShapeItem) shapes.get(0)).getStrokeColor());
        assertEquals(0xFF00CC00, (int) ((ShapeItem) shapes.get(1)).getStrokeColor());
        assertEquals("the pen's second stroke", 0xFFFF0000, (int) ((ShapeItem) shapes.get(2)).getStrokeColor());
    }

    /** The element of the page whose SVG starts with this tag, as the stand-in holds it; null when none. */
    private static String element(Hub.Board b, String tag) {
        for (BoardPageElement e : b.info.getPages(0).getElementsList()) {
            if (!e.getIsDeleted() && e.getElementText().startsWith("<" + tag + " ")) return e.getElementText();
        }
        return null;
    }

    private static AnnotationItem shape(String svg) throws Exception {
        return SvgParser.parse(svg).getElements().get(0);
    }

    @Test
    public void eachToolDrawsItsShapeTheEraserRemovesAndSelectMoves() throws Exception {
        Hub.Board[] b = {loggedInWithBinder("tools@pageview.example", "Tools")};
        FilesFragment files = filesTab(this, b[0]);
        String name = newWhiteboard(files);
        PageViewActivity a = openPage(files, name);
        // oval, highlight and select are off by default
        switchOn(a, R.string.Oval, R.string.Highlight_Pen, R.string.Select_Tool);
        DrawView pen = find(shown(a).getView(), DrawView.class);
        tap(a.findViewById(R.id.annotation_oval));
        swipe(pen, 40, 60, 100, 140);
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_arrow));
        swipe(pen, 150, 20, 250, 20);
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_highlight));
        swipe(pen, 20, 200, 80, 220);
        until("three shapes on the page", () -> b[0].info.getPages(0).getElementsCount() == 3);

        // the oval spans the drag (3 wide to 4 high), the arrow is its line and head, the highlight is see-through
        AnnotationItem oval = shape(element(b[0], "ellipse"));
        assertEquals(0.75f, oval.getBounds().width() / oval.getBounds().height(), 0.05f);
        assertTrue(element(b[0], "path").matches("<path d=\"M\\S+ \\S+ L\\S+ \\S+ M\\S+ \\S+ L\\S+ \\S+ L\\S+ \\S+\" .*"));
        assertTrue(element(b[0], "polyline").contains("stroke-opacity:0.50"));

        // the eraser on the oval takes it off; select drags the highlight 40 pixels down
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_eraser));
        swipe(pen, 70, 100, 71, 100);
        until("oval off the page", () -> element(b[0], "ellipse") == null);
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_selecttool));
        swipe(pen, 50, 210, 50, 250);
        until("highlight moved", () -> element(b[0], "polyline").contains("transform=\"translate(0.0,"));
        close(a);
        PageViewActivity again = openPage(files, name);
        until("the arrow and the highlight, not the erased oval, on reopening",
                () -> find(shown(again).getView(), SvgPageView.class).getAllSvgElements().size() == 2);
    }

    /** The tools that the tools screen (the tools row's more button) switches on, with these titles, where off; the tool row has
     *  given way to the selected tool's bar by then (the panel's timed hide), and takes them as annotating starts again. */
    private void switchOn(PageViewActivity a, int... titles) throws Exception {
        tap(a.findViewById(R.id.page_annotation));
        tap(a.findViewById(R.id.annotation_more));
        Activity tools = next(a);
        ListView list = find(tools.getWindow().getDecorView(), ListView.class);
        for (int title : titles) {
            for (int i = 0; i < list.getCount(); i++) {
                swipedTo(list, i);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(tools.getString(title))
                        && !((android.widget.Switch) row.findViewById(R.id.switch_app_state)).isChecked()) {
                    tapRow(list, i);
                }
            }
        }
        done(tools);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(a.findViewById(R.id.page_annotation_done));
        tap(a.findViewById(R.id.page_annotation));
    }

    @Test
    public void undoRedoSelectAndAPictureFromThePictureTool() throws Exception {
        Hub.Board b = loggedInWithBinder("undo@pageview.example", "Undo");
        FilesFragment files = filesTab(this, b);
        String name = newWhiteboard(files);
        PageViewActivity a = openPage(files, name);
        switchOn(a, R.string.Image, R.string.Select_Tool);
        tap(a.findViewById(R.id.annotation_rectangle));
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_3));
        swipe(find(shown(a).getView(), DrawView.class), 40, 60, 200, 300);
        until("rectangle on the page", () -> element(b, "rect") != null && pixels(a, 0xFFFF0000) > 400);
        tap(a.findViewById(R.id.page_detail_undo));
        until("rectangle undone", () -> element(b, "rect") == null && pixels(a, 0xFFFF0000) == 0);
        tap(a.findViewById(R.id.page_detail_redo));
        until("rectangle redone", () -> element(b, "rect") != null && pixels(a, 0xFFFF0000) > 400);
        // select drags it 100 px down
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_selecttool));
        swipe(find(shown(a).getView(), DrawView.class), 40, 150, 40, 250);
        until("rectangle moved", () -> element(b, "rect").contains("transform=") && pixels(a, 0xFFFF0000, 320) > 400);

        // the picture tool opens the picker; the picked picture is placed on the page
        File png = new File(Environment.getExternalStorageDirectory(), "blue.png");
        png.getParentFile().mkdirs();
        java.awt.image.BufferedImage blue = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) blue.setRGB(x, y, 0x1565C0);
        javax.imageio.ImageIO.write(blue, "png", png);
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_picture));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        until("picture on the page", () -> element(b, "image") != null && pixels(a, 0xFF1565C0) > 1000);
        close(a);
        PageViewActivity again = openPage(files, name);
        until("the moved rectangle and the picture again", () -> pixels(again, 0xFFFF0000, 320) > 400 && pixels(again, 0xFF1565C0) > 1000);
    }

    /** The page's comments as the stand-in holds them, less the deleted: their texts. */
    private static List<String> comments(Hub.Board b) {
        List<String> texts = new java.util.ArrayList<>();
        for (com.belrazo.proto.BelrazoMessages.Comment c : b.info.getPages(0).getCommentsList()) if (!c.getDeleted()) texts.add(c.getText());
        return texts;
    }

    /** The comment list's rows as shown: their texts. */
    private static List<String> shownComments(PageViewActivity a) {
        ListView list = a.findViewById(android.R.id.list);
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        return texts;
    }

    /** The comment row long pressed, or tapped, and this entry of the menu it opens. */
    private static void menu(PageViewActivity a, boolean longPress, int entry) throws Exception {
        ListView list = a.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(list.getChildAt(0)));
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        else tapRow(list, 0);
        ListView items = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (items.getAdapter().getItem(i).equals(a.getString(entry))) tapRow(items, i);
    }

    @Test
    public void aPageCommentShowsCopiesModifiesAndDeletes() throws Exception {
        Hub.Board b = loggedInWithBinder("comment@pageview.example", "Notes");
        FilesFragment files = filesTab(this, b);
        String name = newWhiteboard(files);
        PageViewActivity a = openPage(files, name);
        tap(a.findViewById(R.id.page_comments));
        ((EditText) a.findViewById(R.id.et_comments)).setText("Looks good");
        tap(a.findViewById(R.id.btn_send));
        until("comment listed", () -> comments(b).equals(List.of("Looks good")) && shownComments(a).equals(List.of("Looks good")));
        close(a);

        PageViewActivity again = openPage(files, name);
        tap(again.findViewById(R.id.page_comments));
        until("comment listed again", () -> shownComments(again).equals(List.of("Looks good")));
        menu(again, true, R.string.Copy);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) again.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Looks good", clip.getPrimaryClip().getItemAt(0).getText().toString());
        menu(again, false, R.string.Modify);
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = ((ListView) again.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.et_content);
        assertTrue(shows(edit));
        assertEquals("Looks good", edit.getText().toString());
        edit.setText("Looks better");
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        until("comment modified", () -> comments(b).equals(List.of("Looks better")) && shownComments(again).equals(List.of("Looks better")));
        menu(again, true, R.string.Delete);
        tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        until("comment deleted", () -> comments(b).isEmpty() && shownComments(again).isEmpty());
    }

    /** A finger put on the screen at its middle and lifted, as a tap on the page. */
    static void tapPage(Activity a) {
        View screen = a.getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A file of 4 pictures and a 4-page PDF, each page in a colour of its own, opened at their first page and at a later one: the
     * bars' Thumbnails show the strip with each thumbnail in sight drawn with its own page at once, and the strip then lays out
     * no more; so too after the strip is closed and opened again and after a page is turned, reopened and after a side-menu
     * log-out and a fresh log-in. A thumbnail touched opens its page.
     */
    @Test
    public void theThumbnailStripDrawsEachPageInSightAndATouchedThumbnailOpensItsPage() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("strip@view.example", "Strips");
        Hub.Account me = hub.accountByEmail("strip@view.example");
        // the binder's pages in order, which the strip and the pager hold: the pictures, then the PDF's pages
        int[] colours = {0xD04040, 0x40A040, 0x4060D0, 0xD0A020, 0x00897B, 0x6A1B9A, 0xE67E22, 0x2C3E50};
        BoardPageGroup.Builder pictures = FilesScreensTest.group(b, "Pictures");
        synchronized (hub) {
            for (int i = 0; i < 4; i++) FilesScreensTest.picturePage(hub, b, me, pictures, colours[i]);
            b.info.addPageGroups(pictures);
            hub.addFile(b, me, hub.store(me.id, b.id, "four.pdf", "application/pdf", PageTurnScreensTest.a4(Arrays.copyOfRange(colours, 4, 8))), null, null, "Four");
            hub.touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        for (int round = 0; round < 3; round++) {
            for (String file : Arrays.asList("Pictures", "four.pdf")) {
                if (round == 2 && file.equals("Pictures")) { // a fresh log-in
                    sideMenu(openScreen(MainActivity.class, null), 5);
                    tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
                    until("log-out", BinderApplicationDelegate::isUserStateNone);
                    StandIn.logIn("strip@view.example", "s3cret");
                    files = OpenBinderFilesTest.filesScreen(b);
                } else if (round > 0 || file.equals("four.pdf")) {
                    files = OpenBinderFilesTest.reopened(files, b);
                }
                RecyclerView grid = FilesScreensTest.pageGrid(files, file, 4);
                int first = file.equals("Pictures") ? 0 : 4;
                for (int at : round == 0 ? new int[] {0, 2} : new int[] {2}) {
                    FilesScreensTest.pageTouched(grid, at, R.id.iv_thumbnail);
                    PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
                    ViewPager pager = find(a.getWindow().getDecorView(), ViewPager.class);
                    frames(a, file + "'s page " + (at + 1), () -> pager.getCurrentItem() == first + at && pixels(a, 0xFF000000 | colours[first + at]) > 10000);
                    // the bars hide themselves 2 s after the page view opens (PageDetailPanel's timed hide), strip and all
                    frames(a, "the bars' timed hide", () -> !shows(a.findViewById(R.id.page_thumbnails)));
                    HListView strip = thumbnails(a, colours);
                    if (round == 0) {
                        tap(a.findViewById(R.id.btn_close_thumbnails));
                        frames(a, "the strip closed", () -> !shows(strip));
                        thumbnails(a, colours);
                        tap(a.findViewById(R.id.btn_close_thumbnails));
                        PageTurnScreensTest.steadyDrag(a, -200);
                        frames(a, "the next page", () -> pager.getCurrentItem() == first + at + 1 && pixels(a, 0xFF000000 | colours[first + at + 1]) > 10000);
                        thumbnails(a, colours);
                    }
                    // another page's thumbnail, whole in sight, touched
                    Rect row = new Rect();
                    int shown = 0;
                    while (strip.getFirstVisiblePosition() + shown == pager.getCurrentItem() || !strip.getChildAt(shown).getGlobalVisibleRect(row)
                            || row.width() < strip.getChildAt(shown).getWidth()) shown++;
                    int page = strip.getFirstVisiblePosition() + shown;
                    long down = android.os.SystemClock.uptimeMillis();
                    touch(a.getWindow().getDecorView(), down, android.view.MotionEvent.ACTION_DOWN, row.exactCenterX(), row.exactCenterY());
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    touch(a.getWindow().getDecorView(), down, android.view.MotionEvent.ACTION_UP, row.exactCenterX(), row.exactCenterY());
                    frames(a, "page " + (page + 1) + " opened from its thumbnail", () -> pager.getCurrentItem() == page && pixels(a, 0xFF000000 | colours[page]) > 10000);
                    close(a);
                }
            }
        }
    }

    /**
     * The bars' Thumbnails touched, the bars brought back by a tap on the page when hidden: the strip that they show draws each
     * thumbnail in sight with its page's colour, and then lays out no more, each row keeping its picture through a second.
     */
    private static HListView thumbnails(PageViewActivity a, int[] colours) throws Exception {
        View button = a.findViewById(R.id.page_thumbnails);
        if (!shows(button)) tapPage(a);
        frames(a, "the Thumbnails button", () -> shows(button));
        tap(button);
        HListView strip = (HListView) a.findViewById(R.id.list_page_thumbnails);
        frames(a, "each thumbnail in sight drawn with its page", () -> thumbnailsInSight(strip, colours));
        List<android.graphics.drawable.Drawable> drawn = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) drawn.add(((ImageView) strip.getChildAt(i).findViewById(R.id.iv_thumbnail)).getDrawable());
        int[] frame = {0};
        frames(a, "a second of frames", () -> ++frame[0] == 60);
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertTrue("the strip's row " + i + " kept its picture", drawn.get(i) == ((ImageView) strip.getChildAt(i).findViewById(R.id.iv_thumbnail)).getDrawable());
        }
        assertFalse("the strip lays out no more", strip.isLayoutRequested());
        assertTrue("each thumbnail in sight still drawn with its page", thumbnailsInSight(strip, colours));
        return strip;
    }

    /** Whether each of the strip's rows shown at least half draws its page's colour (within 16 a channel) in its thumbnail's middle. */
    private static boolean thumbnailsInSight(HListView strip, int[] colours) {
        View window = strip.getRootView();
        if (!shows(strip) || strip.getChildCount() == 0) return false;
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        for (int i = 0; i < strip.getChildCount(); i++) {
            View row = strip.getChildAt(i);
            Rect shown = new Rect(), thumb = new Rect();
            if (!row.getGlobalVisibleRect(shown) || shown.width() * 2 < row.getWidth()) continue;
            if (!row.findViewById(R.id.iv_thumbnail).getGlobalVisibleRect(thumb)) return false;
            int c = drawn.getPixel(thumb.centerX(), thumb.centerY()), want = colours[strip.getFirstVisiblePosition() + i];
            for (int shift = 0; shift < 24; shift += 8) if (Math.abs((c >> shift & 0xFF) - (want >> shift & 0xFF)) > 16) return false;
        }
        return true;
    }

    /** Whether the page view's title bar and its bottom toolbar show: "title/toolbar". */
    private static String bars(Activity a) {
        return shows(a.findViewById(R.id.MX_PageDetail_Primary)) + "/" + shows(a.findViewById(R.id.page_detail_main_toolbar));
    }

    @Test
    public void aTapOnThePageBringsBackItsBarsAlsoOnReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("bars@pageview.example", "Bars");
        FilesFragment files = filesTab(this, b);
        String name = newWhiteboard(files);
        close(openPage(files, name));
        PageViewActivity again = openPage(files, name);
        until("the bars", () -> bars(again).equals("true/true"));
        // they hide by themselves after 2 s; a tap on the page brings them back, another hides them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until("the bars hidden", () -> bars(again).equals("false/false"));
        tapPage(again);
        until("the bars again", () -> bars(again).equals("true/true"));
        tapPage(again);
        until("the bars hidden again", () -> bars(again).equals("false/false"));
    }

    /** The screen that a started: the next activity it started, built as Android would. */
    private Activity next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", i);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        screens.add(c);
        return c.get();
    }

    /** The panel's text tool, then this entry of the bubble and tag picker that it opens: the editor that the entry opens. */
    private Activity textTool(PageViewActivity a, int entry) {
        tap(a.findViewById(R.id.page_detail_selected_tool));
        tap(a.findViewById(R.id.annotation_text));
        Activity pick = next(a);
        tap(pick.findViewById(entry));
        return next(pick);
    }

    /** The editor's Done (its title bar's right button), which closes it; its result reaches the page. */
    private void done(Activity editor) {
        tap(editor.findViewById(R.id.btn_right_text));
        close(editor);
    }

    @Test
    public void aSignatureABubbleATagAndAVoiceTagShowAgainOnReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("sign@pageview.example", "Contract");
        FilesFragment files = filesTab(this, b);
        String name = newWhiteboard(files);
        PageViewActivity a = openPage(files, name);
        tap(a.findViewById(R.id.page_annotation));

        // the signature tool opens the signature screen: a signature drawn there and saved is placed on the page
        tap(a.findViewById(R.id.annotation_signature));
        Activity sign = next(a);
        swipe(find(sign.getWindow().getDecorView(), MXSignatureView.class), 10, 10, 90, 40);
        done(sign);
        until("signature on the page", () -> b.info.getPages(0).getElementsCount() == 1);

        // the text tool opens the bubble picker; a bubble with its text, then a text tag, then a tag with a recorded note
        Activity bubble = textTool(a, R.id.imgb_bubble1);
        ((EditText) bubble.findViewById(R.id.edt_bubble_text)).setText("Sign here");
        done(bubble);
        until("bubble on the page", () -> b.info.getPages(0).getElementsCount() == 2);

        Activity tag = textTool(a, R.id.imgb_good_tag_text);
        ((EditText) tag.findViewById(R.id.edt_tag_text)).setText("Approved");
        done(tag);
        until("tag on the page", () -> b.info.getPages(0).getElementsCount() == 3);

        Activity note = textTool(a, R.id.imgb_good_tag_voice);
        View record = ((ViewGroup) note.findViewById(R.id.audio_rec_panel)).getChildAt(0);
        tap(record);
        tap(record);
        done(note);
        until("voice tag on the page", () -> b.info.getPages(0).getElementsCount() == 4);
        close(a);

        // reopened: the signature's picture, the bubble's and the tag's text, the voice tag's recording
        PageViewActivity again = openPage(files, name);
        until("page shown again", () -> find(shown(again).getView(), SvgPageView.class).getAllSvgElements().size() == 4);
        List<AnnotationItem> items = find(shown(again).getView(), SvgPageView.class).getAllSvgElements();
        FileAnnotation signature = (FileAnnotation) items.get(0);
        until("signature's picture", () -> signature.getResourcePath(signature.getResourceId()) != null);
        assertEquals("Sign here", ((TextAnnotation) items.get(1).getEventTarget()).getText());
        assertEquals("Approved", ((TextAnnotation) items.get(2).getEventTarget()).getText());
        FileAnnotation voice = (FileAnnotation) items.get(3).getEventTarget();
        until("recording", () -> voice.getResourcePath(voice.getResourceId()) != null);
    }

    /** How many of the shown page's pixels, drawn as the display would at its size, have this colour. */
    static int pixels(PageViewActivity a, int colour) {
        return pixels(a, colour, 0);
    }

    /** How many of the shown page's pixels from this row down have this colour. */
    private static int pixels(PageViewActivity a, int colour, int top) {
        View screen = shown(a).getView();
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int n = 0;
        for (int x = 0; x < drawn.getWidth(); x++) for (int y = top; y < drawn.getHeight(); y++) if (drawn.getPixel(x, y) == colour) n++;
        return n;
    }

    @Test
    public void anImportedPictureShowsOnItsPageAlsoOnReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("picture@pageview.example", "Photos");
        FilesFragment files = filesTab(this, b);
        PageViewActivity a = greenOpened(files);
        // a red rectangle drawn on it shows on the picture, and a tag's icon as large as its picture (64 px)
        redRectangle(a);
        until("rectangle on the page", () -> element(b, "rect") != null);
        until("the rectangle on the picture", () -> pixels(a, 0xFFFF0000) > 400);
        Activity tag = textTool(a, R.id.imgb_good_tag_text);
        ((EditText) tag.findViewById(R.id.edt_tag_text)).setText("Approved");
        done(tag);
        until("tag on the page", () -> b.info.getPages(0).getElementsCount() == 2);
        until("the tag's icon on the picture", () -> pixels(a, 0xFFF1F8E9) > 1000 && pixels(a, 0xFFF1F8E9) < 2 * 64 * 64);
        close(a);
        PageViewActivity again = openPage(files, "green.png");
        until("the picture on the page again", () -> pixels(again, 0xFF2E7D32) > 360 * 400);
        until("the rectangle and the tag on the picture again", () -> pixels(again, 0xFFFF0000) > 400 && pixels(again, 0xFFF1F8E9) > 1000);
    }

    /** The page's elements that the stand-in holds, less the deleted: their SVGs' tags in order. */
    private static List<String> tags(Hub.Board b) {
        List<String> tags = new java.util.ArrayList<>();
        for (BoardPageElement e : b.info.getPages(0).getElementsList()) if (!e.getIsDeleted()) tags.add(e.getElementText().split(" ")[0]);
        return tags;
    }

    /** A red and a blue rectangle on an imported picture: Undo, Redo, Undo, Redo take the blue one off and back each time, once. */
    @Test
    public void undoRedoUndoRedoOnAPictureTakeTheLastShapeOffAndBack() throws Exception {
        Hub.Board b = loggedInWithBinder("redo@pageview.example", "Redo");
        FilesFragment files = filesTab(this, b);
        PageViewActivity a = greenOpened(files);
        redRectangle(a);
        until("red rectangle on the page", () -> tags(b).size() == 1 && pixels(a, 0xFFFF0000) > 400);
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_4));
        swipe(find(shown(a).getView(), DrawView.class), 100, 320, 300, 500);
        until("blue rectangle on the page", () -> tags(b).equals(List.of("<rect", "<rect")) && pixels(a, 0xFF0066DE) > 400);
        for (int i = 0; i < 2; i++) {
            tap(a.findViewById(R.id.page_detail_undo));
            until("blue rectangle undone", () -> tags(b).size() == 1 && pixels(a, 0xFF0066DE) == 0 && pixels(a, 0xFFFF0000) > 400);
            tap(a.findViewById(R.id.page_detail_redo));
            until("blue rectangle redone, once", () -> tags(b).size() == 2 && pixels(a, 0xFF0066DE) > 400 && pixels(a, 0xFFFF0000) > 400);
        }
        close(a);
        PageViewActivity again = openPage(files, "green.png");
        until("both rectangles again, once each",
                () -> pixels(again, 0xFF0066DE) > 400 && pixels(again, 0xFFFF0000) > 400 && find(shown(again).getView(), SvgPageView.class).getAllSvgElements().size() == 2);
        assertEquals(2, tags(b).size());
    }

    /** green.png imported from the Files tab and opened: its picture fills most of the screen (the page's panels aside). */
    private PageViewActivity greenOpened(FilesFragment files) throws Exception {
        greenImported(files);
        PageViewActivity a = openPage(files, "green.png");
        until("the picture on the page", () -> pixels(a, 0xFF2E7D32) > 360 * 400);
        return a;
    }

    /** The annotation's rectangle tool, in red, dragged from (40, 60) to (200, 300). */
    private static void redRectangle(PageViewActivity a) {
        tap(a.findViewById(R.id.page_annotation));
        tap(a.findViewById(R.id.annotation_rectangle));
        tap(a.findViewById(R.id.page_detail_selected_color));
        tap(a.findViewById(R.id.page_detail_color_3));
        swipe(find(shown(a).getView(), DrawView.class), 40, 60, 200, 300);
    }

    /** A green picture of the screen's size in the device's storage, imported from the Files tab's Add file (the add menu's local files). */
    private void greenImported(FilesFragment files) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        java.awt.image.BufferedImage green = new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 360; x++) for (int y = 0; y < 640; y++) green.setRGB(x, y, 0x2E7D32);
        javax.imageio.ImageIO.write(green, "png", new File(dir, "green.png"));
        option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        addApp(files.getView().findViewById(R.id.add_page_container), 2);
        MXStackActivity browser = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView list = find(browser.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!list.getAdapter().getItem(i).toString().endsWith("green.png")) continue;
            tapRow(list, list.getFirstVisiblePosition() + i);
        }
        tap(browser.findViewById(R.id.btn_right_text));
        until("picture listed", () -> rows(files).contains("file green.png") && OpenBinderFilesTest.uploading(files) == 0);
    }

    /** An imported picture's Share, Open in, from the Files tab: the chooser hands the picture to an app that takes pictures, also
     *  drawn on (Image with Annotation) after the binder opens again. */
    @Test
    public void anImportedPictureOpensInTheAppChosenAlsoDrawnOn() throws Exception {
        Hub.Board b = loggedInWithBinder("openin@pageview.example", "Open in");
        FilesFragment files = filesTab(this, b);
        greenImported(files);
        android.content.ComponentName app = photosApp(files.getActivity());
        openIn(files, false, app);

        PageViewActivity a = openPage(files, "green.png");
        tap(a.findViewById(R.id.page_annotation));
        tap(a.findViewById(R.id.annotation_rectangle));
        swipe(find(shown(a).getView(), DrawView.class), 40, 60, 200, 300);
        until("rectangle on the page", () -> element(b, "rect") != null);
        close(a);
        openIn(OpenBinderFilesTest.reopened(files, b), true, app);
    }

    /** green.png's row's Share, then Open in (and Image with Annotation where asked): the chooser it starts offers the picture to app. */
    private static void openIn(FilesFragment files, boolean annotated, android.content.ComponentName app) throws Exception {
        OpenBinderFilesTest.fileAction(files, "green.png", 2); // Share
        until("the share options", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1); // Open in
        if (annotated) {
            until("the types", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && files.getString(R.string.Image_with_Annotation).equals(ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0)));
            tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        }
        greenPictureOfferedTo(files.getActivity(), app);
    }

    /** An app that takes pictures (ACTION_SEND of image/*), known to the package manager. */
    private static android.content.ComponentName photosApp(android.app.Activity a) throws Exception {
        return appTaking(a, new android.content.ComponentName("org.example.photos", "org.example.photos.Edit"), "image/*");
    }

    /** The app, known to the package manager as one that takes what ACTION_SEND sends of this type. */
    private static android.content.ComponentName appTaking(android.app.Activity a, android.content.ComponentName app, String type) throws Exception {
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    /** The chooser that a started: it offers the green picture to app. */
    private static void greenPictureOfferedTo(android.app.Activity a, android.content.ComponentName app) throws Exception {
        Intent[] chooser = {null};
        until("the chooser", () -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent sent = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(a.getPackageManager().queryIntentActivities(sent, 0).stream().anyMatch(r -> app.getClassName().equals(r.activityInfo.name)));
        File picture = new File(((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(0x2E7D32, javax.imageio.ImageIO.read(picture).getRGB(180, 320) & 0xFFFFFF);
    }

    /** An imported picture's page, More, Share: its options offer the public link, whose More hands the stand-in's link on to the apps that share text. */
    @Test
    public void anImportedPicturesShareOffersItsPublicLink() throws Exception {
        Hub.Board b = loggedInWithBinder("share@pageview.example", "Shared");
        FilesFragment files = filesTab(this, b);
        PageViewActivity a = greenOpened(files);
        ListView options = shareOptions(a);
        assertEquals(a.getString(R.string.Public_Link), options.getItemAtPosition(0));
        tapRow(options, 0);
        ListView link = ShadowAlertDialog.getLatestAlertDialog().getListView();
        android.content.ComponentName app = appTaking(a, new android.content.ComponentName("org.example.notes", "org.example.notes.Share"), "text/plain");
        tapRow(link, link.getCount() - 1); // More
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(a.getPackageManager().queryIntentActivities(sent, 0).stream().anyMatch(r -> app.getClassName().equals(r.activityInfo.name)));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(StandIn.start().base));
    }

    /** A picture imported in a folder, its page's More, Share: its options (Public Link, Open in) show, and Open in hands the picture on, also after reopening. */
    @Test
    public void aPictureInAFoldersShareFromItsPageOpensInTheAppChosenAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("folder-share@pageview.example", "Folder share");
        FilesScreensTest.stored(b);
        FilesFragment files = filesTab(this, b);
        until("listed", () -> rows(files).size() == 4);
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Notes", 0);
        PageViewActivity a = greenOpened(files);
        assertEquals(Arrays.asList("green.png"), FilesScreensTest.onStandIn(b, "Notes"));
        android.content.ComponentName app = photosApp(a);
        openInFromItsPage(a, app);
        close(a);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Notes", 0);
        openInFromItsPage(openPage(again, "green.png"), app);
    }

    /** The page's More, then the More sheet's Share: the share options' list, once it shows both. */
    static ListView shareOptions(PageViewActivity a) throws Exception {
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.Share)));
        until("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /** The page's More, Share: its options are Public Link and Open in; Open in starts a chooser that offers the green picture to app. */
    private static void openInFromItsPage(PageViewActivity a, android.content.ComponentName app) throws Exception {
        ListView options = shareOptions(a);
        assertEquals(Arrays.asList(a.getString(R.string.Public_Link), a.getString(R.string.Open_in)), Arrays.asList(options.getItemAtPosition(0), options.getItemAtPosition(1)));
        tapRow(options, 1); // Open in
        greenPictureOfferedTo(a, app);
    }

    /** A file's page, More, Delete File: the file goes with its pages, on the screen and on the stand-in, at the top and in a folder, also after reopening. */
    @Test
    public void aFileDeletedFromItsPageGoesWithItsPagesAtTheTopAndInAFolderAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("delete@pageview.example", "Files");
        FilesScreensTest.storedWithAgenda(b);
        FilesFragment files = filesTab(this, b);
        until("listed", () -> rows(files).size() == 4);
        PageViewActivity a = deleteFromItsPage(files, "Sketch");
        until("deleted with its page", () -> FilesScreensTest.onStandIn(b).equals(Arrays.asList("Budget")) && FilesScreensTest.pagesLeft(b) == 3);
        close(a);
        until("gone from the list", () -> rows(files).equals(Arrays.asList("folder Plans", "folder Notes", "file Budget")));
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        PageViewActivity inFolder = deleteFromItsPage(files, "Minutes");
        until("deleted in the folder with its page", () -> FilesScreensTest.onStandIn(b, "Plans").equals(Arrays.asList("Agenda")) && FilesScreensTest.pagesLeft(b) == 2);
        close(inFolder);
        until("gone from the folder's list", () -> rows(files).equals(Arrays.asList("folder 2027", "file Agenda")));
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Budget"), rows(again));
        click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("folder 2027", "file Agenda"), rows(again));
    }

    /** The file's row tapped, its page's More, Delete File, confirmed: the page view, left open. */
    private PageViewActivity deleteFromItsPage(FilesFragment files, String name) throws Exception {
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
        PageViewActivity a = openScreen(PageViewActivity.class, shadowOf(files.getActivity()).getNextStartedActivity());
        frames(a, "the page's More", () -> shows(a.findViewById(R.id.page_more)));
        tap(a.findViewById(R.id.page_more));
        shadowOf(Looper.getMainLooper()).idle();
        tap(button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.Delete_File)));
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        return a;
    }

    /** The button under v with this text, or null. */
    static View button(View v, String text) {
        if (v instanceof android.widget.Button && text.equals(((android.widget.Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clips recorded on a picture's and a whiteboard's page (Record, a pause and a resume, Done): the preview shows each one's
     * length and size; the picture's is Saved, the whiteboard's Shared, its Public link copied; each is one file, on the stand-in
     * and in the Files tab, whose page plays it, reopened and after a fresh log-in; one stopped at once and Cancelled files nothing
     * and leaves no clip.
     */
    @Test
    public void clipsRecordedOnAPictureAndAWhiteboardSavedAndSharedFromThePreviewPlayOnTheirPages() throws Exception {
        Hub.Board b = loggedInWithBinder("record@pageview.example", "Clips");
        recordingDevice();
        FilesFragment files = filesTab(this, b);
        String board = newWhiteboard(files);
        PageViewActivity green = greenOpened(files);
        byte[] picture = Files.readAllBytes(recorded(green, true, 0xFF2E7D32, 2000).toPath());
        tap(preview.getActivity().findViewById(R.id.btn_right_text)); // Save
        until("the picture's clip filed", () -> clips(b) == 1);
        close(green);

        PageViewActivity whiteboard = openPage(files, board);
        byte[] drawn = Files.readAllBytes(recorded(whiteboard, true, 0xFFFFFFFF, 3000).toPath());
        tap(preview.getActivity().findViewById(R.id.clip_preview_button2)); // Share
        until("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(Arrays.asList(whiteboard.getString(R.string.Public_Link), whiteboard.getString(R.string.Open_in)),
                Arrays.asList(options.getItemAtPosition(0), options.getItemAtPosition(1)));
        tapRow(options, 0);
        ListView link = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(whiteboard.getString(R.string.Copy), link.getItemAtPosition(0));
        tapRow(link, 0);
        ClipboardManager clipboard = (ClipboardManager) whiteboard.getSystemService(Context.CLIPBOARD_SERVICE);
        until("the link copied", () -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(StandIn.start().base));
        assertEquals(2, clips(b));

        File cancelled = recorded(whiteboard, false, 0xFFFFFFFF, 1000);
        tap(preview.getActivity().findViewById(R.id.btn_left_text)); // Cancel
        assertFalse("the cancelled clip deleted", cancelled.exists());
        close(whiteboard);

        plays(files, b, picture, drawn);
        chatLists(files);
        FilesFragment reopened = OpenBinderFilesTest.reopened(files, b);
        plays(reopened, b, picture, drawn);
        chatLists(reopened);
        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("record@pageview.example", "s3cret");
        FilesFragment again = OpenBinderFilesTest.filesScreen(b);
        plays(again, b, picture, drawn);
        chatLists(again);
    }

    /**
     * The binder screen's Chat tab touched: it lists the whiteboard's and the picture's rows and the two clips' rows at once; a
     * clip's play button, on the screen, opens its page.
     */
    private static void chatLists(FilesFragment files) throws Exception {
        Activity binder = files.getActivity();
        tap(binder.findViewById(R.id.btn_chat));
        ListView list = (ListView) binder.findViewById(R.id.chat_list);
        List<String> rows = Arrays.asList("Ann added a file\n", "Ann added a file: green.png\n", "Ann created a clip\n", "Ann created a clip\n");
        until("every row in the chat", () -> {
            for (int i = 0; list.getAdapter() != null && list.getAdapter().getCount() == rows.size() && i < rows.size(); i++) {
                if (!ConversationScreensTest.texts(list.getAdapter().getView(i, null, list)).contains(rows.get(i))) return false;
            }
            return list.getAdapter() != null && list.getAdapter().getCount() == rows.size();
        });
        list.setSelection(3);
        View[] play = new View[1];
        frames(binder, "the clip's play button", () -> {
            View row = list.getChildAt(3 - list.getFirstVisiblePosition());
            return row != null && shows(play[0] = row.findViewById(R.id.iv_video_play_btn));
        });
        tap(play[0]);
        StandIn.started(PageViewActivity.class);
    }

    /** The clip preview last opened. */
    private SharePageView preview;

    /** What the preview names a clip recorded today. */
    private static String clipName() {
        return RuntimeEnvironment.getApplication().getString(R.string.Clip, DateUtil.format(System.currentTimeMillis(), "MM-dd-yyyy"));
    }

    /** The binder's files on the stand-in named as clips are. */
    private static int clips(Hub.Board b) throws Exception {
        return Collections.frequency(FilesScreensTest.onStandIn(b), clipName());
    }

    /**
     * The page's Record, its countdown run out; a pause and a resume, or none; then paused and Done. The device records the clip,
     * and its media reader knows it: this length, its last picture of this colour. The preview that opens shows the clip's length
     * and size. The clip's file.
     */
    private File recorded(PageViewActivity a, boolean pauseAndResume, int colour, long length) throws Exception {
        tap(a.findViewById(R.id.page_record));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the countdown
        until("recording", NoteRecorder.getInstance()::isRecording);
        if (pauseAndResume) {
            tap(a.findViewById(R.id.btn_stop_clip));
            tap(a.findViewById(R.id.btn_stop_clip));
        }
        tap(a.findViewById(R.id.btn_stop_clip));
        tap(a.findViewById(R.id.page_rec_done));
        Intent shown = StandIn.started(MXStackActivity.class);
        String path = shown.getBundleExtra("primary_fragment_args").getString("path");
        Bitmap last = Bitmap.createBitmap(352, 544, Bitmap.Config.ARGB_8888);
        last.eraseColor(colour);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(length));
        ShadowMediaMetadataRetriever.addFrame(path, length * 1000, last);
        MXStackActivity screen = openScreen(MXStackActivity.class, shown);
        preview = (SharePageView) screen.getSupportFragmentManager().getFragments().get(0);
        String info = DateUtils.formatElapsedTime(length / 1000) + ", " + FileUtils.byteCountToDisplaySize(new File(path).length());
        frames(screen, "the clip's length and size", () -> info.equals(((TextView) screen.findViewById(R.id.tv_info)).getText().toString()));
        return new File(path);
    }

    /** The device's H.264 and AAC encoders (each output buffer a byte for its input) and a microphone that hears silence as time goes. */
    private static void recordingDevice() {
        ShadowMediaCodec.CodecConfig squeezed = new ShadowMediaCodec.CodecConfig(1 << 20, 64, (in, out) -> {
            out.put((byte) in.remaining());
            in.position(in.limit());
        });
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            boolean video = mime.startsWith("video");
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder takes = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(video ? MediaFormat.createVideoFormat(mime, 1280, 1280) : MediaFormat.createAudioFormat(mime, 44100, 1));
            if (video) takes.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("encoder " + mime).setIsEncoder(true).setCapabilities(takes.build()).build());
            ShadowMediaCodec.addEncoder(mime, squeezed);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / 2 / 44100); // 16-bit mono at 44.1 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        });
    }

    /**
     * The Files tab lists the two clips beside the picture and the whiteboard, and the stand-in has them; each clip's row opens its
     * page, whose play button shows on the screen: tapped, it hands a player that takes clips the clip as recorded.
     */
    private void plays(FilesFragment files, Hub.Board b, byte[]... clips) throws Exception {
        until("the two clips listed", () -> rows(files).stream().filter(("file " + clipName())::equals).count() == 2 && rows(files).size() == 4);
        assertEquals(2, clips(b));
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        List<String> played = new ArrayList<>(), recorded = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            if (!clipName().equals(((TextView) list.getChildAt(row).findViewById(R.id.tv_name)).getText().toString())) continue;
            tap(list.getChildAt(row));
            PageViewActivity a = openScreen(PageViewActivity.class, shadowOf(files.getActivity()).getNextStartedActivity());
            played.add(Base64.getEncoder().encodeToString(handedToAPlayer(a)));
            close(a);
        }
        for (byte[] clip : clips) recorded.add(Base64.getEncoder().encodeToString(clip));
        Collections.sort(played);
        Collections.sort(recorded);
        assertEquals(recorded, played);
    }

    /**
     * The clip page's play button, once it shows on the 360 dp screen, tapped: the bytes that the link handed to a player of the
     * device, one that takes clips, serves.
     */
    static byte[] handedToAPlayer(PageViewActivity a) throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter plays = new IntentFilter(Intent.ACTION_VIEW);
        plays.addCategory(Intent.CATEGORY_DEFAULT);
        plays.addDataType("video/*");
        plays.addDataScheme("file");
        plays.addDataScheme("http");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(player, plays);
        View[] play = new View[1];
        Rect screen = new Rect(0, 0, 360, 640), at = new Rect();
        frames(a, "the clip's play button on the screen", () -> {
            OverlayFrameLayout overlay = shown(a) == null || shown(a).getView() == null ? null : find(shown(a).getView(), OverlayFrameLayout.class);
            return overlay != null && shows(play[0] = overlay.getChildAt(1)) && play[0].getGlobalVisibleRect(at) && screen.contains(at);
        });
        tap(play[0]);
        Intent[] chooser = {null};
        until("the player", () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        try (InputStream in = new URL(((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString()).openStream()) {
            return in.readAllBytes();
        }
    }
}
