package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.PagesTest.listed;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.webnote.MXWebNoteActivity;
import com.belrazo.jhk.R;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A web note opened from a binder's files, shown in the page view and edited again. */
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

    @Test
    public void aWebNoteOpensFromTheFilesAndIsEditedAgain() throws Exception {
        Hub.Board b = loggedInWithBinder("edit@webnote.example", "Notes");
        BinderSession s = open(b).getSession();
        // the web note editor's file, filed by the binder screen (FilesScreensTest files one through the editor)
        String html = "<!--WEBDOCFORMOXTRA--><html><body><p>First draft</p></body></html>";
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "First draft.html");
        Files.write(note.toPath(), html.getBytes("UTF-8"));
        s.createRecordAt(note.getAbsolutePath(), "First draft", 0, 0, null, null);
        until("note listed with its page", () -> listed(s, "First draft") != null && b.info.getPagesCount() == 1
                && b.info.getPages(0).getVectorId() != 0 && listed(s, "First draft").getPage() != null
                && listed(s, "First draft").getPage().getVectorId() != 0);

        // the files list opens it in the page view (FilesFragment.openPageView), which shows its HTML
        ActivityController<Activity> files = Robolectric.buildActivity(Activity.class).setup();
        screens.add(files);
        BasePageViewActivity.openPageView(files.get(), s.getBoardState(), listed(s, "First draft"));
        ActivityController<PageViewActivity> c = Robolectric.buildActivity(PageViewActivity.class,
                shadowOf(files.get()).getNextStartedActivity()).setup();
        screens.add(c);
        PageViewActivity a = c.get();
        until("note shown", () -> shown(a) != null && shown(a).getView() != null
                && PageViewScreensTest.find(shown(a).getView(), WebView.class) != null
                && shadowOf(PageViewScreensTest.find(shown(a).getView(), WebView.class)).getLastLoadData() != null);
        assertTrue(shadowOf(PageViewScreensTest.find(shown(a).getView(), WebView.class)).getLastLoadData().data.contains("First draft"));

        // its edit action opens the web note editor with the note's HTML
        a.findViewById(R.id.page_annotation).performClick();
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(MXWebNoteActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(WebContentManager.getInstance().getContent(), WebContentManager.getInstance().getContent().contains("<p>First draft</p>"));
        ActivityController<MXWebNoteActivity> ec = Robolectric.buildActivity(MXWebNoteActivity.class, start).setup();
        screens.add(ec);
        MXWebNoteActivity editor = ec.get();

        // Save; the editor's page answers with the changed HTML: it reaches the stand-in as the note's HTML
        editor.findViewById(R.id.btn_right_text).performClick();
        Object page = shadowOf((WebView) editor.findViewById(R.id.cw_wv_editor)).getJavascriptInterface("HtmlEditor");
        Method saveHtml = page.getClass().getMethod("saveHtml", String.class);
        saveHtml.setAccessible(true);
        saveHtml.invoke(page, "<html><body><p>Second draft</p></body></html>");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        until("changed note on the binder", () -> new String(StandIn.start().resource(Long.toString(b.info.getPages(0).getVectorId())).bytes)
                .contains("<p>Second draft</p>"));
    }
}
