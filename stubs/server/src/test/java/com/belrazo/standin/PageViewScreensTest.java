package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.PagesTest.listed;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.overlay.DrawView;
import com.belrazo.binder.overlay.MovableIconLayout;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.overlay.SvgPageView;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.widget.MXSignatureView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.svg.annotation.AnnotationItem;
import com.svg.annotation.parser.SvgParser;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page view: a page opened from a binder's files, drawn on and annotated. */
@RunWith(RobolectricTestRunner.class)
public class PageViewScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Opens the page view on this file as the files list does for a one-page file (FilesFragment.openPageView). */
    private PageViewActivity openPage(BinderSession s, PageGroupItem file) throws Exception {
        ActivityController<Activity> files = Robolectric.buildActivity(Activity.class).setup();
        screens.add(files);
        BasePageViewActivity.openPageView(files.get(), s.getBoardState(), file);
        ActivityController<PageViewActivity> c = Robolectric.buildActivity(PageViewActivity.class,
                shadowOf(files.get()).getNextStartedActivity()).setup();
        screens.add(c);
        return c.get();
    }

    /** Leaves the page view (back), as far as Android takes the screen down. */
    private void close(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                a.onBackPressed();
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** The page the viewer shows: its pager's primary page. */
    private static PageFragment shown(PageViewActivity a) {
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

    /** A drag with the finger from (x1, y1) to (x2, y2), in the view's pixels. */
    private static void drag(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A whiteboard file of this name in a new binder of a new account, and the binder's session. */
    private static BinderSession withWhiteboard(Hub.Board[] binder, String email, String name) throws Exception {
        binder[0] = loggedInWithBinder(email, "Sketches");
        BinderSession s = open(binder[0]).getSession();
        PageUtils.createWhiteboard2(s, null, name);
        until("file in the list", () -> listed(s, name) != null);
        return s;
    }

    @Test
    public void aLineAndARectangleDrawnReachTheBinderAndShowOnReopening() throws Exception {
        Hub.Board[] b = new Hub.Board[1];
        BinderSession s = withWhiteboard(b, "draw@pageview.example", "Plan");
        PageViewActivity a = openPage(s, listed(s, "Plan"));
        until("page shown", () -> shown(a) != null && find(shown(a).getView(), DrawView.class) != null);

        // the panel's annotate button, then its line tool; a drag on the page draws the line
        a.findViewById(R.id.page_annotation).performClick();
        a.findViewById(R.id.annotation_line).performClick();
        DrawView pen = find(shown(a).getView(), DrawView.class);
        drag(pen, 20, 30, 120, 30);
        until("line on the page", () -> b[0].info.getPages(0).getElementsCount() == 1);
        a.findViewById(R.id.annotation_rectangle).performClick();
        drag(pen, 40, 60, 100, 140);
        until("rectangle on the page", () -> b[0].info.getPages(0).getElementsCount() == 2);
        assertTrue(b[0].info.getPages(0).getElements(0).getElementText().startsWith("<line "));
        assertTrue(b[0].info.getPages(0).getElements(1).getElementText().startsWith("<rect "));
        close(a);

        PageViewActivity again = openPage(s, listed(s, "Plan"));
        until("page shown again", () -> shown(again) != null && find(shown(again).getView(), SvgPageView.class) != null
                && find(shown(again).getView(), SvgPageView.class).getAllSvgElements().size() == 2);
        List<AnnotationItem> shapes = find(shown(again).getView(), SvgPageView.class).getAllSvgElements();
        assertEquals(AnnotationItem.ItemType.svgLine, shapes.get(0).getType());
        assertEquals(AnnotationItem.ItemType.svgRect, shapes.get(1).getType());
    }

    /** The element of the page whose SVG starts with this tag, as the stand-in holds it; null when none. */
    private static String element(Hub.Board b, String tag) {
        for (BoardPageElement e : b.info.getPages(0).getElementsList()) {
            if (e.getElementText().startsWith("<" + tag + " ")) return e.getElementText();
        }
        return null;
    }

    private static AnnotationItem shape(String svg) throws Exception {
        return SvgParser.parse(svg).getElements().get(0);
    }

    @Test
    public void eachToolDrawsItsShapeTheEraserRemovesAndSelectMoves() throws Exception {
        Hub.Board[] b = new Hub.Board[1];
        BinderSession s = withWhiteboard(b, "tools@pageview.example", "Tools");
        PageViewActivity a = openPage(s, listed(s, "Tools"));
        until("page shown", () -> shown(a) != null && find(shown(a).getView(), DrawView.class) != null);
        a.findViewById(R.id.page_annotation).performClick();
        DrawView pen = find(shown(a).getView(), DrawView.class);

        a.findViewById(R.id.annotation_oval).performClick();
        drag(pen, 40, 60, 100, 140);
        a.findViewById(R.id.annotation_arrow).performClick();
        drag(pen, 150, 20, 250, 20);
        a.findViewById(R.id.annotation_highlight).performClick();
        drag(pen, 20, 200, 80, 220);
        until("three shapes on the page", () -> b[0].info.getPages(0).getElementsCount() == 3);

        // the oval spans the drag (3 wide to 4 high), the arrow is its line and head, the highlight is see-through
        AnnotationItem oval = shape(element(b[0], "ellipse"));
        assertEquals(0.75f, oval.getBounds().width() / oval.getBounds().height(), 0.05f);
        assertTrue(element(b[0], "path").matches("<path d=\"M\\S+ \\S+ L\\S+ \\S+ M\\S+ \\S+ L\\S+ \\S+ L\\S+ \\S+\" .*"));
        assertTrue(element(b[0], "polyline").contains("stroke-opacity:0.50"));

        // the eraser on the oval takes it off; select drags the highlight 40 pixels down
        a.findViewById(R.id.annotation_eraser).performClick();
        drag(pen, 70, 100, 71, 100);
        until("oval off the page", () -> element(b[0], "ellipse") == null);
        a.findViewById(R.id.annotation_selecttool).performClick();
        drag(pen, 50, 210, 50, 250);
        until("highlight moved", () -> element(b[0], "polyline").contains("transform=\"translate(0.0,"));
        assertEquals(2, b[0].info.getPages(0).getElementsCount());
    }

    /** How many views of this class are under root. */
    static int count(View root, Class<?> type) {
        int n = type.isInstance(root) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), type);
        }
        return n;
    }

    /** The screen that a started: the next activity it started, built as Android would. */
    private Activity next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", i);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        screens.add(c);
        return c.get();
    }

    /** The editor's Done (its title bar's right button), which closes it; its result reaches the page. */
    private void done(Activity editor) {
        editor.findViewById(R.id.btn_right_text).performClick();
        close(editor);
    }

    @Test
    public void aSignatureBubbleTagsAndAudioNoteAreAddedToThePage() throws Exception {
        Hub.Board[] b = new Hub.Board[1];
        BinderSession s = withWhiteboard(b, "sign@pageview.example", "Contract");
        PageViewActivity a = openPage(s, listed(s, "Contract"));
        until("page shown", () -> shown(a) != null && find(shown(a).getView(), DrawView.class) != null);
        a.findViewById(R.id.page_annotation).performClick();
        int icons = count(shown(a).getView(), MovableIconLayout.class);

        // the signature tool opens the signature screen: a signature drawn there and saved is placed on the page
        a.findViewById(R.id.annotation_signature).performClick();
        Activity sign = next(a);
        drag(find(sign.getWindow().getDecorView(), MXSignatureView.class), 10, 10, 90, 40);
        done(sign);
        until("signature on the page", () -> count(shown(a).getView(), MovableIconLayout.class) == icons + 1);

        // the text tool opens the bubble picker; a bubble with its text, then a text tag, then a tag with a recorded note
        a.findViewById(R.id.annotation_text).performClick();
        Activity pick = next(a);
        pick.findViewById(R.id.imgb_bubble1).performClick();
        Activity bubble = next(pick);
        ((EditText) bubble.findViewById(R.id.edt_bubble_text)).setText("Sign here");
        done(bubble);
        until("bubble on the page", () -> count(shown(a).getView(), MovableIconLayout.class) == icons + 2);

        a.findViewById(R.id.annotation_text).performClick();
        pick = next(a);
        pick.findViewById(R.id.imgb_good_tag_text).performClick();
        Activity tag = next(pick);
        ((EditText) tag.findViewById(R.id.edt_tag_text)).setText("Approved");
        done(tag);
        until("tag on the page", () -> count(shown(a).getView(), MovableIconLayout.class) == icons + 3);

        a.findViewById(R.id.annotation_text).performClick();
        pick = next(a);
        pick.findViewById(R.id.imgb_good_tag_voice).performClick();
        Activity note = next(pick);
        View record = ((ViewGroup) note.findViewById(R.id.audio_rec_panel)).getChildAt(0);
        record.performClick();
        record.performClick();
        done(note);
        until("audio note on the page", () -> count(shown(a).getView(), MovableIconLayout.class) == icons + 4);

        // the speech bubbles tool opens the bubble editor itself
        a.findViewById(R.id.annotation_bubble).performClick();
        Activity speech = next(a);
        ((EditText) speech.findViewById(R.id.edt_bubble_text)).setText("Call me");
        done(speech);
        until("speech bubble on the page", () -> count(shown(a).getView(), MovableIconLayout.class) == icons + 5);
    }

    @Test
    public void aPageOpensFromTheFilesList() throws Exception {
        Hub.Board b = loggedInWithBinder("open@pageview.example", "Sketches");
        BinderSession s = open(b).getSession();
        PageUtils.createWhiteboard2(s, null, "Board_1");
        until("file in the list", () -> listed(s, "Board_1") != null);

        PageViewActivity a = openPage(s, listed(s, "Board_1"));
        until("page shown", () -> shown(a) != null && shown(a).getBoardPage() != null);
        assertEquals(BinderTypes.PageType.PAGE_TYPE_WHITEBOARD, shown(a).getBoardPage().getPageType());
        assertNotNull(shown(a).getView());
    }
}
