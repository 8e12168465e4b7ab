package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.OpenBinderFilesTest.rows;
import static com.belrazo.standin.OpenBinderFilesTest.uploading;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.webnote.MXWebNoteActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.PageType;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A web note opened from a binder's Files tab, shown in the page view, edited again and opened again; then in its editor a link
 * asked for, the editor made again (as on a rotation) with the link's dialog open, and inserted from that dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WebNoteEditTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static PageFragment shown(PageViewActivity a) {
        BasePageViewFragment viewer = (BasePageViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return viewer.getPageFragment();
    }

    /** The note's row tapped in the Files tab: the page view it opens, once it shows the note's HTML. */
    private PageViewActivity opened(FilesFragment files, String title) throws Exception {
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), title, 0);
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        until("note shown", () -> shown(a) != null && shown(a).getView() != null
                && PageViewScreensTest.find(shown(a).getView(), WebView.class) != null
                && shadowOf(PageViewScreensTest.find(shown(a).getView(), WebView.class)).getLastLoadData() != null);
        return a;
    }

    private static String html(PageViewActivity a) {
        return shadowOf(PageViewScreensTest.find(shown(a).getView(), WebView.class)).getLastLoadData().data;
    }

    @Test
    public void aWebNoteOpensFromTheFilesTabIsEditedAndOpensAgainWithItsNewText() throws Exception {
        Hub.Board b = loggedInWithBinder("edit@webnote.example", "Notes");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        // Add file, the add menu's web note (app 0), saved
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), 0);
        FilesScreensTest.saved(this, files.getActivity(), "<html><body><p>First draft</p></body></html>");
        until("note listed", () -> rows(files).contains("file First draft") && uploading(files) == 0);
        assertEquals(Arrays.asList("file First draft"), rows(files));
        assertEquals(PageType.PAGE_TYPE_WEB, b.info.getPages(0).getPageType());

        PageViewActivity a = opened(files, "First draft");
        assertTrue(html(a), html(a).contains("First draft"));
        // its edit action opens the web note editor with the note's HTML; Save
        tap(a.findViewById(R.id.page_annotation));
        assertTrue(WebContentManager.getInstance().getContent(), WebContentManager.getInstance().getContent().contains("<p>First draft</p>"));
        FilesScreensTest.saved(this, a, "<html><body><p>Second draft</p></body></html>");
        until("changed note on the binder", () -> new String(StandIn.start().resource(Long.toString(b.info.getPages(0).getVectorId())).bytes)
                .contains("<p>Second draft</p>"));

        // the binder opened again: one row, not uploading, and the note opens with its new text
        a.finish();
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("file First draft"), rows(again));
        assertEquals(0, uploading(again));
        PageViewActivity reopened = opened(again, "First draft");
        until("new text shown", () -> html(reopened).contains("Second draft"));

        // edited again: the toolbar swiped to Insert link, tapped; the editor made again (as on a rotation) with its dialog open,
        // an address and a title typed there, Insert: the editor's page is sent the link
        tap(reopened.findViewById(R.id.page_annotation));
        MXWebNoteActivity editor = openScreen(MXWebNoteActivity.class, shadowOf(reopened).getNextStartedActivityForResult().intent);
        View link = editor.findViewById(R.id.cw_btn_link), toolbar = (View) link.getParent().getParent();
        swipe(toolbar, toolbar.getWidth() * 0.9f, toolbar.getHeight() / 2f, toolbar.getWidth() * 0.1f, toolbar.getHeight() / 2f);
        Rect shown = new Rect();
        frames(editor, "Insert link shown whole", () -> link.getGlobalVisibleRect(shown) && shown.width() == link.getWidth());
        tap(link);
        shadowOf(Looper.getMainLooper()).idle();
        MXWebNoteActivity turned = (MXWebNoteActivity) screens.get(screens.size() - 1).recreate().get(); // the editor, opened last
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cw_et_link_url)).setText("https://example.com/garden");
        ((EditText) dialog.findViewById(R.id.cw_et_link_title)).setText("Garden plans");
        tap(dialog.findViewById(R.id.cw_btn_insert));
        String script = shadowOf((WebView) turned.findViewById(R.id.cw_wv_editor)).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("<a href=\"https://example.com/garden\">Garden plans</a>"));
    }
}
