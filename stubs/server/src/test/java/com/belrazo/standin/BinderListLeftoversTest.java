package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.UserState;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.timeline.TimelineFragment;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;
import com.belrazo.binder.widget.uitableview.view.UITableView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Leftovers of the binder list's jobs: the binder settings' rows keep their titles in every view the
 * table makes for them.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderListLeftoversTest {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    @Test
    public void settingsRowsShowTheirTitlesInEveryNewRowView() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = hub.createBoard(me, BoardInfo.newBuilder().setName("Plans").build());
        hub.feed(b, me, FeedType.FEED_BOARD_CREATE);
        hub.pushUser(me.id);
        UITableView table = (UITableView) settings(main(), "Plans").findViewById(R.id.tableView);

        // the rows drawn first, then a view made anew for each row, as the list makes one when it has none to reuse
        ListAdapter rows = table.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (!(rows.getItem(i) instanceof TableItem)) continue;
            String title = ((TextTableCell) rows.getView(i, null, table)).getTitle();
            assertFalse("row " + i + " has no title", title.isEmpty());
        }
    }

    private MainActivity main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        return c.get();
    }

    /** The binder's settings, as its timeline row's Settings item opens them. */
    private MXStackActivity settings(MainActivity main, String binder) throws Exception {
        until("the timeline", () -> main.findViewById(android.R.id.list) instanceof ListView);
        ListView list = main.findViewById(android.R.id.list);
        int row = row(list, binder);
        TimelineFragment timeline = fragment(main.getSupportFragmentManager(), TimelineFragment.class);
        timeline.onContextItemSelected(contextMenu(timeline, list, row).get(R.string.Settings));
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, next(MXStackActivity.class)).setup();
        screens.add(c);
        UITableView table = (UITableView) c.get().findViewById(R.id.tableView);
        until("the settings rows", () -> table.getAdapter() != null && table.getAdapter().getCount() > 0);
        return c.get();
    }

    /** The position of the binder's row, once the list shows it. */
    private static int row(ListView list, String name) throws Exception {
        int[] at = {-1};
        until("the row of " + name, () -> {
            ListAdapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (a.getItem(i) instanceof BoardState && name.equals(((BoardState) a.getItem(i)).getName())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    private static Intent next(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        until(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static <T> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static Map<Integer, MenuItem> contextMenu(View.OnCreateContextMenuListener owner, ListView list, int row) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(row, null, list), row, row);
        Map<Integer, MenuItem> items = new HashMap<>();
        ContextMenu[] menu = new ContextMenu[1];
        menu[0] = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (p, m, args) -> {
            if (m.getName().equals("add") && args.length == 4 && args[3] instanceof Integer) {
                RoboMenuItem item = new RoboMenuItem((Integer) args[1]) {
                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return info;
                    }
                };
                item.setGroupId((Integer) args[0]);
                items.put((Integer) args[3], item);
                return item;
            }
            if (m.getReturnType() == ContextMenu.class) return menu[0];
            if (m.getReturnType() == boolean.class) return false;
            if (m.getReturnType() == int.class) return 0;
            return null;
        });
        owner.onCreateContextMenu(menu[0], list, info);
        return items;
    }

    private Hub.Account logIn() throws Exception {
        String email = "l" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Hub.Account a = hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("secret-1").setFirstName("Ann").setLastName("Lee").build());
        until("the connection", () -> BinderApplicationDelegate.getSession().isWebsocketConnected());
        BinderApplicationDelegate.getSession().getAuthService().login(email, "secret-1");
        until("online", () -> BinderApplicationDelegate.getSession().getUserState() == UserState.USER_STATE_ONLINE);
        return a;
    }
}
