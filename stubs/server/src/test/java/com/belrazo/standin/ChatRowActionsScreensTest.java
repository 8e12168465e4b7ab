package com.belrazo.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.binder.overlay.DrawView;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.overlay.SvgPageView;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.webnote.MXWebNoteActivity;
import com.belrazo.jhk.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The actions of a binder chat's rows: a touch on a to-do's row; a row's pen. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowActionsScreensTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    /**
     * Two to-dos typed in the binder's To-do tab: a touch on each one's row in the chat opens that to-do's details; so after
     * reopening and after a side-menu log-out and a fresh log-in.
     */
    @Test
    public void aToDosRowInTheChatOpensThatToDosDetails() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("todo-rows@example.com", "Yard");
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        TodoContactScreensTest.typed(chat, b, "Rake the leaves");
        TodoContactScreensTest.typed(chat, b, "Water the roses");
        for (int round = 0; round < 3; round++) {
            if (round == 2) loggedOutAndIn(this, "todo-rows@example.com");
            if (round > 0) chat = OpenBinderFilesTest.filesScreen(b).getActivity();
            details(chat, "Rake the leaves");
            details(chat, "Water the roses");
        }
    }

    /** The chat's row of the to-do's creation touched: the details drawer open with the to-do's name; then closed by Back. */
    private static void details(Activity chat, String todo) throws Exception {
        tap(chat.findViewById(R.id.btn_chat));
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        StandIn.until(todo + "'s row", () -> todoRow(lines, todo) >= 0);
        int at = todoRow(lines, todo);
        swipedTo(lines, at);
        tapRow(lines, at);
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        TextView title = drawer.findViewById(R.id.title_text);
        frames(chat, todo + "'s details", () -> drawer.isDrawerOpen(Gravity.END) && shows(title) && todo.equals(title.getText().toString()));
        chat.onBackPressed();
        frames(chat, "the details closed", () -> !drawer.isDrawerVisible(Gravity.END));
    }

    /** The position of the chat's row of the creation of the to-do of this name, or -1. */
    private static int todoRow(ListView lines, String todo) {
        for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
            Object o = lines.getAdapter().getItem(i);
            if (o instanceof FeedItem && ((FeedItem) o).getType() == 11 && ((FeedItem) o).getFeed().getFeedType() == FeedType.FEED_TODO_CREATE
                    && todo.equals(((FeedItem) o).getFeed().getTodo().getName())) return i;
        }
        return -1;
    }

    /**
     * A picture, a whiteboard and a note added from the chat's "+": the pen on the picture's and on the whiteboard's row opens
     * the page for annotating, its tools shown, a rectangle drawn kept and one Back leaving annotating; the one on
     * the note's row the note in its editor, whose edit is kept; so after reopening and after a side-menu log-out and a fresh log-in.
     */
    @Test
    public void aRowsPenOpensThePageForAnnotatingAndANotesPenTheNotesEditor() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("pens@example.com", "Studio");
        Hub.Account me = hub.accountByEmail("pens@example.com");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        hub.addFile(b, me, hub.store(me.id, b.id, "kiln.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        tap(chat.findViewById(R.id.btn_chat));
        frames(chat, "the chat's +", () -> shows(chat.findViewById(R.id.btn_toolbar_toggle)));
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        FilesScreensTest.entry(chat, 1); // Whiteboard
        FilesScreensTest.entry(chat, 0); // Note
        FilesScreensTest.saved(this, chat, "<html><body><p>Draft 0</p></body></html>");
        for (int round = 0; round < 3; round++) {
            if (round == 2) loggedOutAndIn(this, "pens@example.com");
            Activity at = round == 0 ? chat : OpenBinderFilesTest.filesScreen(b).getActivity();
            tap(at.findViewById(R.id.btn_chat));
            for (PageType type : new PageType[] {PageType.PAGE_TYPE_IMAGE, PageType.PAGE_TYPE_WHITEBOARD}) {
                PageViewActivity page = pen(at, type);
                BasePageViewFragment viewer = (BasePageViewFragment) page.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
                int kept = round;
                frames(page, type + " open for annotating, its tools and the rectangles kept shown", () -> EditorState.getInstance().isEditing()
                        && !viewer.isCommentsViewOpen() && shows(page.findViewById(R.id.annotation_draw)) && shows(page.findViewById(R.id.annotation_text))
                        && shows(page.findViewById(R.id.annotation_arrow)) && shows(page.findViewById(R.id.annotation_rectangle)) && shapes(page) == kept);
                tap(page.findViewById(R.id.annotation_rectangle));
                swipe(PageViewScreensTest.find(PageViewScreensTest.shown(page).getView(), DrawView.class), 40, 60, 100, 140);
                StandIn.until(type + "'s rectangle on the stand-in", () -> rectangles(b, type) == kept + 1);
                page.onBackPressed();
                frames(page, "annotating left by one Back, the page open", () -> !EditorState.getInstance().isEditing() && !page.isFinishing());
                close(page);
            }
            PageViewActivity page = pen(at, PageType.PAGE_TYPE_WEB);
            String draft = "<p>Draft " + round + "</p>", edit = "Draft " + (round + 1);
            // the latest screen started for its result: the page view's own start is listed too, until the editor's comes
            StandIn.until("the note's editor", () -> shadowOf(page).peekNextStartedActivityForResult() != null
                    && MXWebNoteActivity.class.getName().equals(shadowOf(page).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
            assertTrue(WebContentManager.getInstance().getContent(), WebContentManager.getInstance().getContent().contains(draft));
            FilesScreensTest.saved(this, page, "<html><body><p>" + edit + "</p></body></html>");
            StandIn.until("the edit on the stand-in", () -> new String(hub.resource(Long.toString(note(b).getVectorId())).bytes).contains(edit));
            close(page);
        }
    }

    /** The pen of the chat's row of the page of this type touched: the page view it opens. */
    private PageViewActivity pen(Activity chat, PageType type) throws Exception {
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        int[] at = {-1};
        StandIn.until(type + "'s row", () -> {
            for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
                Object o = lines.getAdapter().getItem(i);
                if (o instanceof FeedItem && ((FeedItem) o).getFeed().getPages() != null && ((FeedItem) o).getFeed().getPages().size() > 0
                        && ((FeedItem) o).getFeed().getPages().get(0).getPageType() == type) at[0] = i;
            }
            return at[0] >= 0;
        });
        swipedTo(lines, at[0]);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        tap(lines.getChildAt(at[0] - lines.getFirstVisiblePosition()).findViewById(R.id.iv_annotate_button));
        return openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
    }

    /** The shapes that the page view shows on its page, or -1 before it shows them. */
    private static int shapes(PageViewActivity page) {
        PageFragment shown = PageViewScreensTest.shown(page);
        SvgPageView svg = shown == null || shown.getView() == null ? null : PageViewScreensTest.find(shown.getView(), SvgPageView.class);
        return svg == null ? -1 : svg.getAllSvgElements().size();
    }

    /** The rectangles on the binder's page of this type, on the stand-in. */
    private static long rectangles(Hub.Board b, PageType type) {
        synchronized (hub) {
            return b.info.getPagesList().stream().filter(p -> p.getPageType().name().equals(type.name())).flatMap(p -> p.getElementsList().stream())
                    .filter(e -> !e.getIsDeleted() && e.getElementText().startsWith("<rect ")).count();
        }
    }

    /** The binder's note (its web page) on the stand-in. */
    private static com.belrazo.proto.BelrazoMessages.BoardPage note(Hub.Board b) {
        synchronized (hub) {
            return b.info.getPagesList().stream().filter(p -> p.getPageType() == com.belrazo.proto.BelrazoMessages.PageType.PAGE_TYPE_WEB).findFirst().get();
        }
    }

    /** Logout from a main screen's side menu, confirmed; then the user logs in again. */
    static void loggedOutAndIn(Screens s, String email) throws Exception {
        sideMenu(s.openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        StandIn.until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn(email, "s3cret");
    }
}
