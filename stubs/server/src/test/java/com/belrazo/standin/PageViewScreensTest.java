package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.PagesTest.listed;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.jhk.R;

import android.app.Activity;
import android.support.v4.view.ViewPager;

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

/** The page view: a page opened from a binder's files, drawn on and annotated. */
@RunWith(RobolectricTestRunner.class)
public class PageViewScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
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

    /** The page the viewer shows: its pager's primary page. */
    private static PageFragment shown(PageViewActivity a) {
        BasePageViewFragment viewer = (BasePageViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return viewer.getPageFragment();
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
