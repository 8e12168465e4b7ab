package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.DialogFragmentActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.category.CategoryListFragment;
import com.belrazo.binder.category.CategorySelectionFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.MemberListAdapter3;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;
import com.belrazo.binder.widget.uitableview.view.UITableView;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.timeline.AddTypeFragment;
import com.belrazo.binder.timeline.ReviewFragment;
import com.belrazo.binder.timeline.TimelineFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.UserBoardCategory;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Binders as a user meets them on the main screen: a row of the timeline opens the binder's
 * conversation, an invited member accepts from the row, ... Drawn as a phone draws them (native graphics: text as
 * high as it is drawn), so the settings' rows, and the row views that their table reuses, land where they do there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BinderScreensTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    private ActivityController<MainActivity> mainScreen;

    @Test
    public void timelineRowOpensTheBinder() throws Exception {
        Hub.Account me = logIn();
        binderOf(me, "Plans");
        ListView list = timeline(main());

        int row = row(list, "Plans");
        tapRow(list, row);

        Intent opened = StandIn.started(MXConversationActivity.class);
        assertEquals(hub.boardsOf(me).get(0).id, opened.getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));

        // the binder's link in a digest email, opened from the mail app: the screen that Android routes it to opens
        // that binder's pages, with no alert
        String id = hub.boardsOf(me).get(0).id;
        openScreen(MainActivity.class, SignUpLogInTest.routed(new Intent(Intent.ACTION_VIEW, Uri.parse("belrazo://?binderid=" + id))
                .addCategory(Intent.CATEGORY_BROWSABLE)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("an alert: " + (alert == null ? null : shadowOf(alert).getMessage()), alert != null && alert.isShowing());
        Intent linked = StandIn.started(MXConversationActivity.class);
        assertEquals(id, linked.getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
        assertEquals(2, linked.getIntExtra("@BELRAZO_BINDER_TARGET_VIEW@", -1));

        // the digest sent to the user's own email names that email in its link: the binder opens so too
        openScreen(MainActivity.class, SignUpLogInTest.routed(new Intent(Intent.ACTION_VIEW, Uri.parse("belrazo://?binderid=" + id + "&email=" + me.email))
                .addCategory(Intent.CATEGORY_BROWSABLE)));
        AlertDialog mine = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("an alert: " + (mine == null ? null : shadowOf(mine).getMessage()), mine != null && mine.isShowing());
        assertEquals(id, StandIn.started(MXConversationActivity.class).getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));

        // an invitation's join link to the user's own email, for this binder that is already theirs: told so
        String token = android.util.Base64.encodeToString(com.belrazo.proto.BelrazoMessages.InviteToken.newBuilder()
                .setType(com.belrazo.proto.BelrazoMessages.TokenType.BOARD_INVITATION_TOKEN).setEmail(me.email).setBoardId(id).build().toByteArray(), android.util.Base64.NO_WRAP);
        openScreen(MainActivity.class, SignUpLogInTest.routed(new Intent(Intent.ACTION_VIEW, Uri.parse("belrazo://?action=join&token=" + Uri.encode(token)))
                .addCategory(Intent.CATEGORY_BROWSABLE)));
        until("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.You_already_accepted_the_Binder, "Plans"),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }


    @Test
    public void invitedMemberAcceptsFromTheRow() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(other("Bo"), "Offer");
        hub.addMember(b, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_INVITED);
        hub.pushUser(me.id);
        ListView list = timeline(main());

        View accept = rowView(list, "Offer").findViewById(R.id.btn_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        tap(accept);

        until("the member's acceptance", () -> !hub.invited(b, me.id) && hub.access(b, me.id) != null);
    }

    @Test
    public void invitedMemberAcceptsFromTheShelfCell() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(other("Bo"), "Offer");
        hub.addMember(b, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_INVITED);
        hub.pushUser(me.id);
        MainActivity main = main();
        timeline(main);
        shelf(main);

        View[] accept = new View[1];
        android.graphics.Rect seen = new android.graphics.Rect();
        // the whole button within its cell
        until("the cell's Accept", () -> shows(accept[0] = shelfCell(main, "Offer").findViewById(R.id.btn_binder_approve))
                && accept[0].getGlobalVisibleRect(seen) && seen.height() == accept[0].getHeight());
        tap(accept[0]);

        until("the member's acceptance", () -> !hub.invited(b, me.id) && hub.access(b, me.id) != null);
        assertEquals(b.id, StandIn.started(MXConversationActivity.class).getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
    }

    @Test
    public void plusStartsCreatingABinder() throws Exception {
        logIn();
        MainActivity main = main();
        timeline(main);
        // the button shows after log-in, with no network change heard
        View plus = main.findViewById(R.id.create_conversation_button);
        until("the + button", () -> plus.getVisibility() == View.VISIBLE);

        tap(plus);

        assertEquals(AddTypeFragment.class.getName(), StandIn.started(MXStackActivity.class).getStringExtra("primary_fragment_clazz"));
    }

    @Test
    public void timelineRowShowsWhoSaidWhatAndWhen() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Trip");
        Hub.Account bo = other("Bo");
        hub.addMember(b, bo, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.feed(b, bo, FeedType.FEED_BOARD_COMMENT, BoardInfo.newBuilder().addComments(Comment.newBuilder().setText("see you at 9").setSequence(99)).build());
        long when = b.info.getFeeds(b.info.getFeedsCount() - 1).getTimestamp();
        hub.touch(b);
        hub.pushUser(me.id);
        ListView list = timeline(main());

        String[] info = new String[1];
        until("the message in the row", () -> (info[0] = ((TextView) rowView(list, "Trip").findViewById(R.id.info)).getText().toString()).contains("see you"));
        View row = rowView(list, "Trip");
        assertEquals("Bo Ray: see you at 9", info[0]);
        // the message's time: its clock time today, else its date
        int flags = DateUtils.isToday(when) ? AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE
                : DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        assertEquals(DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), when, flags),
                ((TextView) row.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void favoriteShowsUnderFavorites() throws Exception {
        Hub.Account me = logIn();
        binderOf(me, "Garden");
        Hub.Board taxes = binderOf(me, "Taxes");
        MainActivity main = main();
        ListView list = timeline(main);

        TimelineFragment timeline = fragment(main.getSupportFragmentManager(), TimelineFragment.class);
        timeline.onContextItemSelected(contextMenu(timeline, list, row(list, "Garden")).get(R.string.Favorite));
        until("the favorite on the server", () -> hub.userView(me, null).getUserBoardList().stream()
                .anyMatch(ub -> ub.getIsFavorite() && ub.getBoard().getName().equals("Garden")));

        tap(main.findViewById(R.id.binder_filter));
        ListView filters = (ListView) main.findViewById(R.id.filter_list);
        int favorites = -1;
        for (int i = 0; i < filters.getAdapter().getCount(); i++) if (filters.getAdapter().getItem(i) == TimelineFragment.FAVORITES_FILTER) favorites = i;
        tapRow(filters, favorites);
        until("only the favorite listed", () -> list.getAdapter().getCount() == 1
                && "Garden".equals(((BoardState) list.getAdapter().getItem(0)).getName()));

        // the favorite's star on its row takes it back
        tap(rowView(list, "Garden").findViewById(R.id.right_icon));
        until("no favorite on the server", () -> hub.userView(me, null).getUserBoardList().stream().noneMatch(ub -> ub.getIsFavorite()));
        until("the favorites listing none", () -> list.getAdapter().getCount() == 0);

        // Taxes made a favorite on the user's other client while Favorites shows: it comes on one row
        synchronized (hub) {
            me.boards.get(taxes.id).setIsFavorite(true).setRevision(9);
            me.revision++;
        }
        hub.pushUser(me.id);
        row(list, "Taxes");
        assertEquals("the rows under Favorites", 1, list.getAdapter().getCount());
    }


    @Test
    public void shelfListsTheBindersWithTheirCounts() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        hub.addMember(b, other("Bo"), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        b.info.addPages(BoardPage.newBuilder().setSequence(901)).addPages(BoardPage.newBuilder().setSequence(902));
        binderOf(me, "Trips");
        hub.touch(b);
        hub.pushUser(me.id);
        MainActivity main = main();
        timeline(main);

        sideMenu(main, 3);

        until("the shelf", () -> main.findViewById(R.id.gridview) != null);
        // the shelf's page loads its binders 800 ms after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AbsListView grid = (AbsListView) main.findViewById(R.id.gridview);
        View[] cell = new View[1];
        until("the cells of both binders", () -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                View v = grid.getAdapter().getView(i, null, grid);
                String name = ((TextView) v.findViewById(R.id.tv_binder_name)).getText().toString();
                names.add(name);
                if (name.equals("Plans")) cell[0] = v;
            }
            return names.contains("Plans") && names.contains("Trips")
                    && "2".equals(((TextView) cell[0].findViewById(R.id.img_tv_member_count)).getText().toString());
        });
        assertEquals("2", ((TextView) cell[0].findViewById(R.id.img_tv_page_count)).getText().toString());
    }

    @Test
    public void categoriesAreCreatedRenamedAndDeleted() throws Exception {
        Hub.Account me = logIn();
        binderOf(me, "Plans");
        MainActivity main = main();
        timeline(main);
        shelf(main);
        TextView label = (TextView) main.findViewById(R.id.tv_category);

        // each creation closes the list and the shelf shows the one made; its category label opens the list again
        for (String name : new String[] {"Work", "Home"}) {
            MXStackActivity stack = categoryList(main);
            tap(stack.findViewById(R.id.btn_right_image));
            type(name);
            until(name + " made", () -> categoryNames(me).contains(name) && stack.isFinishing());
            until("the label on " + name, () -> label.getText().toString().equals(name));
        }

        // renamed, the label follows; deleted, the open list loses it and the shelf shows another page
        MXStackActivity stack = categoryList(main);
        ListView list = (ListView) stack.findViewById(R.id.tableView);
        CategoryListFragment categories = fragment(stack.getSupportFragmentManager(), CategoryListFragment.class);
        categories.onContextItemSelected(contextMenu(categories, list, categoryRow(list, "Home")).get(R.string.Rename));
        type("Office");
        until("the label renamed", () -> label.getText().toString().equals("Office"));
        until("the open list's row renamed", () -> shownRow(list, "Office") >= 0 && shownRow(list, "Home") < 0);
        categories.onContextItemSelected(contextMenu(categories, list, categoryRow(list, "Office")).get(R.string.Delete));
        confirm();
        until("the rename and the delete", () -> categoryNames(me).equals(List.of("Work")));
        until("the open list", () -> categoryRow(list, "Work") >= 0 && categoryRow(list, "Office") < 0);
        until("the label on Work", () -> label.getText().toString().equals("Work"));

        // the shelf swipes to the page before (the label names it the default category), and keeps it when
        // the user leaves the tab and comes back
        String before = RuntimeEnvironment.getApplication().getString(R.string.Default_Category);
        swipe(main, main.findViewById(R.id.pager), -1);
        assertEquals(before, label.getText().toString());
        sideMenu(main, 1);
        shelf(main);
        assertEquals(before, ((TextView) main.findViewById(R.id.tv_category)).getText().toString());

        // from the timeline tab, the binder's category picker makes one; back on the shelf, it swipes to it
        sideMenu(main, 1);
        MXStackActivity settings = settings(main, "Plans");
        newCategoryFromPicker(settings, "Hobbies");
        until("Hobbies made", () -> categoryNames(me).contains("Hobbies"));
        shelf(main);
        swipe(main, main.findViewById(R.id.pager), 1);
        until("the label on Work", () -> ((TextView) main.findViewById(R.id.tv_category)).getText().toString().equals("Work"));
        swipe(main, main.findViewById(R.id.pager), 1);
        until("the label on Hobbies", () -> ((TextView) main.findViewById(R.id.tv_category)).getText().toString().equals("Hobbies"));
    }

    @Test
    public void categoryDeletedOnTheOtherClientWhileTheTimelineShows() throws Exception {
        Hub.Account me = logIn();
        synchronized (hub) {
            // after the default category's page: Archive, Books, then the user's organisation
            me.categories.add(UserBoardCategory.newBuilder().setCategoryId(2).setSequence(2).setCount(2).setName("Archive"));
            me.categories.add(UserBoardCategory.newBuilder().setCategoryId(3).setSequence(3).setCount(3).setName("Books"));
            me.boards.get(binderOf(me, "Novels").id).setCategory(3).setRevision(9);
        }
        hub.pushUser(me.id);
        MainActivity main = main();
        timeline(main);
        shelf(main);
        sideMenu(main, 1);

        fromOtherClient(me, RequestType.USER_REQUEST_CATEGORY_DELETE,
                UserInfo.newBuilder().addUserBoardCategory(UserBoardCategory.newBuilder().setCategoryId(2)).build());
        until("Archive gone from the app", () -> ActionDispatcher.getInstance().getCategories().stream().noneMatch(c -> "Archive".equals(c.getCategoryName())));
        shelf(main);
        swipe(main, main.findViewById(R.id.pager), 1);
        assertEquals("Books", ((TextView) main.findViewById(R.id.tv_category)).getText().toString());
        until("Novels on its page", () -> shownBinders(main).equals(List.of("Novels")));
        sideMenu(main, 1);
        shelf(main);
        assertEquals("Books", ((TextView) main.findViewById(R.id.tv_category)).getText().toString());
        until("Novels on its page again", () -> shownBinders(main).equals(List.of("Novels")));
    }

    @Test
    public void binderMovedInItsSettingsLeavesItsShelfPage() throws Exception {
        Hub.Account me = logIn();
        binderOf(me, "Plans");
        binderOf(me, "Trips");
        MainActivity main = main();
        timeline(main);
        shelf(main);
        until("both on the default page", () -> shownBinders(main).containsAll(List.of("Plans", "Trips")));
        sideMenu(main, 1);
        MXStackActivity settings = settings(main, "Plans");
        newCategoryFromPicker(settings, "Hobbies");
        tap(settings.findViewById(R.id.btn_right_text)); // Done

        shelf(main);
        until("Plans off the default page", () -> shownBinders(main).equals(List.of("Trips")));
        String page = RuntimeEnvironment.getApplication().getString(R.string.Default_Category);
        assertEquals(page, ((TextView) main.findViewById(R.id.tv_category)).getText().toString());
        sideMenu(main, 1);
        shelf(main);
        until("Plans still off", () -> shownBinders(main).equals(List.of("Trips")));
        assertEquals(page, ((TextView) main.findViewById(R.id.tv_category)).getText().toString());
    }

    @Test
    public void aBinderDeclinedDeletedOrLeftLeavesTheOpenShelf() throws Exception {
        Hub.Account me = logIn();
        Hub.Board offer = binderOf(other("Bo"), "Offer");
        hub.addMember(offer, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_INVITED);
        Hub.Board club = binderOf(other("Cy"), "Club");
        hub.addMember(club, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        Hub.Board plans = binderOf(me, "Plans");
        binderOf(me, "Trips");
        hub.pushUser(me.id);
        MainActivity main = main();
        timeline(main);
        shelf(main);
        until("the four cells", () -> shownBinders(main).containsAll(List.of("Offer", "Club", "Plans", "Trips")));

        // the invitation's Decline, on its cell
        tap(shelfCell(main, "Offer").findViewById(R.id.btn_binder_reject));
        until("declined on the server", () -> !hub.invited(offer, me.id) && hub.access(offer, me.id) == null);
        until("Offer off the shelf", () -> shownBinders(main).size() == 3 && !shownBinders(main).contains("Offer"));

        // Delete and Leave from the timeline's menu, the shelf kept open behind it
        sideMenu(main, 1);
        ListView list = timeline(main);
        assertTrue(longPressPick(rowView(list, "Plans"), main.getString(R.string.Delete)));
        confirm();
        until("Plans deleted on the server", () -> hub.board(plans.id) == null);
        assertTrue(longPressPick(rowView(list, "Club"), main.getString(R.string.Leave)));
        confirm();
        until("Club left on the server", () -> hub.access(club, me.id) == null);
        shelf(main);
        until("Trips alone on the shelf", () -> shownBinders(main).equals(List.of("Trips")));

        // and so after the main screen is opened again
        mainScreen.pause().stop().destroy();
        screens.remove(mainScreen);
        MainActivity again = main();
        timeline(again);
        shelf(again);
        until("Trips alone on the reopened shelf", () -> shownBinders(again).equals(List.of("Trips")));
    }

    /** Each settings row keeps its title in every view the table makes for it. */
    @Test
    public void settingsRowsShowTheirTitlesInEveryNewRowView() throws Exception {
        binderOf(logIn(), "Plans");
        UITableView table = (UITableView) settings(main(), "Plans").findViewById(R.id.tableView);

        // the rows drawn first, then a view made anew for each row, as the list makes one when it has none to reuse
        ListAdapter rows = table.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (!(rows.getItem(i) instanceof TableItem)) continue;
            String title = ((TextTableCell) rows.getView(i, null, table)).getTitle();
            assertFalse("row " + i + " has no title", title.isEmpty());
        }
    }

    @Test
    public void settingsEditTheDescriptionAndDuplicateTheBinder() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        b.info.setDescription("For May");
        MainActivity main = main();
        MXStackActivity settings = settings(main, "Plans");
        UITableView table = (UITableView) settings.findViewById(R.id.tableView);

        click(table, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("For May", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString());
        type("Our plans for May");
        until("the description on the server", () -> "Our plans for May".equals(hub.board(b.id).info.getDescription()));

        click(table, 7);
        String copy = RuntimeEnvironment.getApplication().getString(R.string._s_Copy, "Plans");
        until("the copy", () -> hub.boardsOf(me).stream().anyMatch(x -> x.info.getName().equals(copy)));
        row(timeline(main), copy);
    }

    @Test
    public void settingsDeleteTheBinder() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        binderOf(me, "Trips");
        MainActivity main = main();

        // the Delete row, the table swiped to it, touched where it shows: it asks; Cancel keeps the binder
        click((UITableView) settings(main, "Plans").findViewById(R.id.tableView), 8);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(hub.board(b.id));
        click((UITableView) settings(main, "Plans").findViewById(R.id.tableView), 8);
        confirm(AlertDialog.BUTTON_POSITIVE);

        until("the binder deleted", () -> hub.board(b.id) == null);
        ListView list = timeline(main);
        until("Plans off the timeline", () -> shownRow(list, "Plans") == -1 && shownRow(list, "Trips") >= 0);
        mainScreen.pause().stop().destroy();
        screens.remove(mainScreen);
        ListView reopened = timeline(main());
        until("Trips alone on the reopened timeline", () -> shownRow(reopened, "Trips") >= 0 && shownRow(reopened, "Plans") == -1);
    }


    @Test
    public void settingsChangeTheCover() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        MXStackActivity settings = settings(main(), "Plans");
        File png = File.createTempFile("cover", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click((UITableView) settings.findViewById(R.id.tableView), 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from photos
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        tap(settings.findViewById(R.id.btn_right_text)); // Done

        until("the cover on the server", () -> hub.board(b.id).info.getFilesList().stream().anyMatch(f -> f.getName().equals(png.getName()))
                && hub.board(b.id).info.getThumbnailSequence() != 0);
    }

    @Test
    public void settingsMoveTheBinderIntoACategory() throws Exception {
        Hub.Account me = logIn();
        synchronized (hub) {
            // a category the user has already, kept as the stand-in keeps one
            me.categories.add(UserBoardCategory.newBuilder().setCategoryId(2).setSequence(2).setCount(2).setName("Home office"));
        }
        Hub.Board b = binderOf(me, "Plans");
        MainActivity main = main();
        MXStackActivity settings = settings(main, "Plans");

        // the picker's "+" makes the category and picks it
        newCategoryFromPicker(settings, "Hobbies");
        tap(settings.findViewById(R.id.btn_right_text)); // Done

        until("the binder in Hobbies on the server", () -> {
            UserInfo u = hub.userView(me, null);
            return u.getUserBoardCategoryList().stream().anyMatch(c -> c.getName().equals("Hobbies") && u.getBoardsList().stream()
                    .anyMatch(ub -> ub.getBoard().getId().equals(b.id) && ub.getCategory() == c.getCategoryId()));
        });
        UITableView reopened = (UITableView) settings(main, "Plans").findViewById(R.id.tableView);
        until("Hobbies in the reopened settings", () -> "Hobbies".equals(shownSubtitle(reopened, 3)));
    }

    @Test
    public void notificationsGoOffInSettingsAndOnFromTheListMenu() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        MainActivity main = main();
        MXStackActivity settings = settings(main, "Plans");
        UITableView table = (UITableView) settings.findViewById(R.id.tableView);
        until("the binder loaded (its members shown)", () -> avatar((ViewGroup) settings.findViewById(R.id.member_group), "Ann Lee") != null);
        assertTrue(row(table, 4).isChecked());

        click(table, 4);
        tap(settings.findViewById(R.id.btn_right_text)); // Done
        until("off on the server", () -> hub.board(b.id).info.getMembers(0).getFlagged());

        // the list's menu shows the binder muted, and turns its notifications on again
        ListView list = timeline(main);
        TimelineFragment timeline = fragment(main.getSupportFragmentManager(), TimelineFragment.class);
        until("the menu's Notification on", () -> contextMenu(timeline, list, row(list, "Plans")).containsKey(R.string.notification_on));
        timeline.onContextItemSelected(contextMenu(timeline, list, row(list, "Plans")).get(R.string.notification_on));
        until("on again", () -> !hub.board(b.id).info.getMembers(0).getFlagged()
                && contextMenu(timeline, list, row(list, "Plans")).containsKey(R.string.notification_off));
        assertTrue(row((UITableView) settings(main, "Plans").findViewById(R.id.tableView), 4).isChecked());
    }

    @Test
    public void roleChangeShowsInTheMemberMenu() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        Hub.Account bo = other("Bo");
        hub.addMember(b, bo, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.touch(b);
        hub.pushUser(me.id);
        ViewGroup strip = (ViewGroup) settings(main(), "Plans").findViewById(R.id.member_group);
        until("Bo in the member strip", () -> avatar(strip, "Bo Ray") != null);

        tap(avatar(strip, "Bo Ray"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.Make_as_Viewer));

        until("Bo a viewer", () -> hub.access(b, bo.id) == BoardAccessType.BOARD_READ);
        until("Make editor offered instead", () -> {
            tap(avatar(strip, "Bo Ray"));
            android.view.Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            return m.findItem(R.string.Make_as_Editor) != null && m.findItem(R.string.Make_as_Viewer) == null;
        });
    }


    @Test
    public void binderMadeWithoutATopicIsNamedAsTheReviewShowsIt() throws Exception {
        Hub.Account me = logIn();
        MainActivity main = main();
        timeline(main);
        // the review screen as the invite step opens it, no topic typed
        MXStackActivity review = openScreen(MXStackActivity.class, new Intent(main, MXStackActivity.class)
                .putExtra("primary_fragment_clazz", ReviewFragment.class.getName()).putExtra("primary_fragment_args", new Bundle()));
        String shown = ((TextView) review.findViewById(R.id.tv_topic)).getText().toString();
        assertTrue(shown, shown.startsWith(RuntimeEnvironment.getApplication().getString(R.string.Topic) + " "));

        tap(review.findViewById(R.id.btn_right_text)); // Create
        mainScreen.newIntent(StandIn.started(MainActivity.class));

        until("the binder named " + shown, () -> hub.boardsOf(me).stream().anyMatch(x -> x.info.getName().equals(shown)));
    }


    @Test
    public void theBindersWithTheInvitedMemberOpenFromTheReviewsOpenButtons() throws Exception {
        Hub.Account me = logIn();
        Hub.Account bo = other("Bo");
        Map<String, String> ids = new HashMap<>();
        for (String name : List.of("Plans", "Trips")) {
            Hub.Board b = binderOf(me, name);
            hub.addMember(b, bo, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
            hub.touch(b);
            ids.put(name, b.id);
        }
        hub.pushUser(me.id);
        MainActivity main = main();
        row(timeline(main), "Plans");
        row(timeline(main), "Trips");
        View plus = main.findViewById(R.id.create_conversation_button);
        until("the + button", () -> plus.getVisibility() == View.VISIBLE);
        tap(plus);
        MXStackActivity type = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        tap(type.findViewById(R.id.btn_add_new_binder));
        Activity topic = openScreen(DialogFragmentActivity.class, StandIn.started(DialogFragmentActivity.class));
        ((EditText) topic.findViewById(R.id.et_topic)).setText("Trip");
        tap(topic.findViewById(R.id.btn_right_text)); // Next
        // the invite screen: Bo, a member of Plans and Trips, ticked, Next
        Activity invite = openScreen(MXInviteActivity.class, StandIn.started(MXInviteActivity.class));
        ListView people = (ListView) invite.findViewById(android.R.id.list);
        int[] at = {-1};
        until("Bo listed", () -> {
            for (int i = 0; people.getAdapter() != null && i < people.getAdapter().getCount(); i++) {
                Object o = people.getAdapter().getItem(i);
                if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof ContactSession
                        && bo.id.equals(((ContactSession) ((ContactItem<?>) o).getContact()).getUserId())) at[0] = i;
            }
            return at[0] >= 0 && shows(people.getChildAt(at[0] - people.getFirstVisiblePosition()));
        });
        tapRow(people, at[0]);
        tap(invite.findViewById(R.id.btn_right_text));
        MXStackActivity review = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));

        // both members listed, each whole on the screen once scrolled to
        ViewGroup members = review.findViewById(R.id.member_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView name = members.getChildAt(i).findViewById(R.id.tv_member_name);
            scrolledTo(review, name);
            shown.add(name.getText().toString());
        }
        assertEquals(List.of("Ann Lee", "Bo Ray"), shown.stream().sorted().collect(Collectors.toList()));
        // Plans and Trips, each with its Open button, whole on the screen once scrolled to, the label whole within it; each opens its binder
        ViewGroup binders = review.findViewById(R.id.binder_list);
        assertEquals(2, binders.getChildCount());
        for (int i = 0; i < binders.getChildCount(); i++) {
            String name = ((TextView) binders.getChildAt(i).findViewById(R.id.tv_binder_name)).getText().toString();
            TextView open = binders.getChildAt(i).findViewById(R.id.btn_open);
            scrolledTo(review, open);
            assertTrue(name, open.getHeight() >= open.getLayout().getHeight() + open.getTotalPaddingTop() + open.getTotalPaddingBottom());
            tap(open);
            mainScreen.newIntent(StandIn.started(MainActivity.class));
            assertEquals(name, ids.get(name), StandIn.started(MXConversationActivity.class).getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
        }
    }

    /** The screen swiped up until the view shows whole on it. */
    private static void scrolledTo(Activity screen, View v) throws Exception {
        View window = screen.getWindow().getDecorView();
        Rect r = new Rect();
        frames(screen, "whole on the screen: " + v, () -> {
            if (shows(v) && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight()) return true;
            swipe(window, window.getWidth() / 2f, window.getHeight() * 0.8f, window.getWidth() / 2f, window.getHeight() * 0.5f);
            return false;
        });
    }

    @Test
    public void removedMemberLeavesTheMemberStrip() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        Hub.Account bo = other("Bo");
        hub.addMember(b, bo, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_INVITED);
        hub.touch(b);
        hub.pushUser(me.id);
        MXStackActivity settings = settings(main(), "Plans");
        ViewGroup strip = (ViewGroup) settings.findViewById(R.id.member_group);
        until("Bo in the member strip", () -> avatar(strip, "Bo Ray") != null);

        tap(avatar(strip, "Bo Ray"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.Remove));
        confirm();

        until("Bo off the binder", () -> hub.access(b, bo.id) == null && !hub.invited(b, bo.id));
        until("Bo off the member strip", () -> avatar(strip, "Bo Ray") == null);
    }


    @Test
    public void settingsLeaveAnotherOnesBinder() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(other("Bo"), "Club");
        hub.addMember(b, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);
        // the settings build their Leave row only when the app knows the binder's owner as they open: opened
        // before the pushed binder is loaded, they are left and opened again, as a user would
        MainActivity main = main();
        MXStackActivity[] settings = {settings(main, "Club")};
        until("the Leave row", () -> {
            if (rowOrNull((UITableView) settings[0].findViewById(R.id.tableView), 8) != null) return true;
            settings[0].finish();
            settings[0] = settings(main, "Club");
            return false;
        });
        UITableView table = (UITableView) settings[0].findViewById(R.id.tableView);
        assertEquals(R.string.Leave, row(table, 8).getTitleResId());

        click(table, 8);
        confirm();

        until("me off the binder", () -> hub.access(b, me.id) == null);
        assertNotNull(hub.board(b.id));
    }

    @Test
    public void binderMovedBackToTheDefaultCategoryShowsOnItsPage() throws Exception {
        Hub.Account me = logIn();
        synchronized (hub) {
            me.categories.add(UserBoardCategory.newBuilder().setCategoryId(2).setSequence(2).setCount(2).setName("Hobbies"));
            me.boards.get(binderOf(me, "Plans").id).setCategory(2).setRevision(9);
        }
        binderOf(me, "Trips");
        MainActivity main = main();
        timeline(main);
        shelf(main);
        until("Trips alone on the default page", () -> shownBinders(main).equals(List.of("Trips")));
        sideMenu(main, 1);
        MXStackActivity settings = settings(main, "Plans");
        click((UITableView) settings.findViewById(R.id.tableView), 3);
        until("the picker", () -> fragment(settings.getSupportFragmentManager(), CategorySelectionFragment.class) != null);
        ListView picker = (ListView) fragment(settings.getSupportFragmentManager(), CategorySelectionFragment.class).getView().findViewById(R.id.tableView);
        String page = RuntimeEnvironment.getApplication().getString(R.string.Default_Category);
        until("the default category listed", () -> shownRow(picker, page) >= 0);
        tapRow(picker, shownRow(picker, page));
        tap(settings.findViewById(R.id.btn_right_text)); // Done

        until("Plans in no category on the server", () -> hub.userView(me, null).getBoardsList().stream()
                .anyMatch(ub -> ub.getBoard().getName().equals("Plans") && ub.getCategory() == 0));
        shelf(main);
        until("Plans back on the default page", () -> shownBinders(main).containsAll(List.of("Plans", "Trips")));
        sideMenu(main, 1);
        shelf(main);
        until("Plans still there", () -> shownBinders(main).containsAll(List.of("Plans", "Trips")));
    }

    @Test
    public void topicScreensCancelClosesIt() throws Exception {
        Hub.Account me = logIn();
        MainActivity main = main();
        timeline(main);
        View plus = main.findViewById(R.id.create_conversation_button);
        until("the + button", () -> plus.getVisibility() == View.VISIBLE);
        tap(plus);
        MXStackActivity add = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        tap(add.findViewById(R.id.btn_add_new_binder));
        Activity topic = openScreen(com.belrazo.binder.activity.DialogFragmentActivity.class,
                StandIn.started(com.belrazo.binder.activity.DialogFragmentActivity.class));
        ((EditText) topic.findViewById(R.id.et_topic)).setText("Garden");

        tap(topic.findViewById(R.id.btn_left_text)); // Cancel

        until("the topic screen closed", topic::isFinishing);
        assertTrue(hub.boardsOf(me).isEmpty());
    }

    @Test
    public void markAsReadClearsTheBadge() throws Exception {
        Hub.Account me = logIn();
        Hub.Board b = binderOf(me, "Plans");
        synchronized (hub) {
            me.boards.get(b.id).setPendingCount(3).setRevision(9);
            me.revision++;
        }
        hub.pushUser(me.id);
        MainActivity main = main();
        ListView list = timeline(main);
        until("the badge 3", () -> "3".equals(badge(list, "Plans")));

        TimelineFragment timeline = fragment(main.getSupportFragmentManager(), TimelineFragment.class);
        timeline.onContextItemSelected(contextMenu(timeline, list, row(list, "Plans")).get(R.string.Mark_As_Read));

        until("read on the server", () -> hub.userView(me, null).getBoards(0).getPendingCount() == 0);
        until("no badge", () -> badge(list, "Plans") == null);
        ListView again = timeline(main());
        row(again, "Plans");
        assertEquals(null, badge(again, "Plans"));
    }

    @Test
    public void coverChosenFromABinderIsTheNewBindersCover() throws Exception {
        Hub.Account me = logIn();
        Hub.Board photos = binderOf(me, "Photos");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        hub.addFile(photos, me, hub.store(me.id, photos.id, "beach.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
        hub.pushUser(me.id);
        MainActivity main = main();
        timeline(main);
        MXStackActivity review = openScreen(MXStackActivity.class, new Intent(main, MXStackActivity.class)
                .putExtra("primary_fragment_clazz", ReviewFragment.class.getName()).putExtra("primary_fragment_args", new Bundle()));
        String topic = ((TextView) review.findViewById(R.id.tv_topic)).getText().toString();

        android.widget.ImageView cover = review.findViewById(R.id.iv_cover);
        Bitmap placeholder = shownBitmap(cover);
        tap(review.findViewById(R.id.row_cover_image));
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0); // Choose from Binder
        ShadowActivity.IntentForResult pick = shadowOf(review).getNextStartedActivityForResult();
        MXStackActivity picker = openScreen(MXStackActivity.class, pick.intent);
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        View[] row = new View[1];
        frames(picker, "the binder Photos", () -> {
            for (int i = 0; i < binders.getChildCount(); i++) {
                Object item = binders.getItemAtPosition(binders.getFirstVisiblePosition() + i);
                if (item instanceof BoardState && "Photos".equals(((BoardState) item).getTitle()) && shows(binders.getChildAt(i))) row[0] = binders.getChildAt(i);
            }
            return row[0] != null;
        });
        tapRow(binders, binders.getPositionForView(row[0]));
        frames(picker, "the page", () -> {
            android.support.v7.widget.RecyclerView pages = pageGrid(picker.getWindow().getDecorView());
            return pages != null && pages.getChildCount() > 0 && shows(pages.getChildAt(pages.getChildCount() - 1));
        });
        android.support.v7.widget.RecyclerView pages = pageGrid(picker.getWindow().getDecorView());
        frames(picker, "the page's picture on its tile", () -> drawsPicture(pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.iv_thumbnail), 8, 6));
        tap(pages.getChildAt(pages.getChildCount() - 1));
        until("the picker closed", picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(review).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // the picture loaded from the chosen file in place of the placeholder
        frames(review, "the picture on the cover row", () -> shows(cover) && !shownBitmap(cover).sameAs(placeholder));
        tap(review.findViewById(R.id.btn_right_text)); // Create
        mainScreen.newIntent(StandIn.started(MainActivity.class));

        until("the new binder's cover", () -> hub.boardsOf(me).stream().anyMatch(x -> x.info.getName().equals(topic)
                && x.info.getThumbnailSequence() != 0 && x.info.getFilesList().stream().anyMatch(f -> Arrays.equals(png.toByteArray(), hub.resource(f.getId()).bytes))));
        // its row on the timeline draws the cover
        ListView list = timeline(main);
        frames(main, "the new binder's cover on its row", () -> drawsPicture(rowView(list, topic).findViewById(R.id.iv_thumbnail), 8, 6));
    }

    private static Bitmap shownBitmap(android.widget.ImageView v) {
        return ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static android.support.v7.widget.RecyclerView pageGrid(View v) {
        if (v instanceof android.support.v7.widget.RecyclerView && v.isShown()) return (android.support.v7.widget.RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.RecyclerView r = pageGrid(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** The unread badge that the binder's row shows, or null when it shows none. */
    private static String badge(ListView list, String name) throws Exception {
        TextView badge = (TextView) rowView(list, name).findViewById(R.id.tv_badge);
        return badge.isShown() ? badge.getText().toString() : null;
    }

    /** The position of the list's row that shows this text, or -1. */
    private static int shownRow(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isShown() && showsText(list.getChildAt(i), text)) return list.getFirstVisiblePosition() + i;
        return -1;
    }

    private static boolean showsText(View v, String text) {
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Delete and Leave from the settings that the binder's own screen opens: Cancel keeps the binder, two binders deleted,
     * two of another's left, on the stand-in and off the timeline, reopened and after a fresh log-in.
     */
    @Test
    public void ownScreensSettingsDeleteAndLeaveBinders() throws Exception {
        Hub.Account me = logIn();
        Hub.Board plans = binderOf(me, "Plans"), trips = binderOf(me, "Trips");
        binderOf(me, "Notes");
        Hub.Account bo = other("Bo");
        Hub.Board club = binderOf(bo, "Club"), team = binderOf(bo, "Team");
        for (Hub.Board b : List.of(club, team)) hub.addMember(b, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);
        MainActivity main = main();

        fromItsOwnScreen(main, "Plans", R.string.delete_binder, AlertDialog.BUTTON_NEGATIVE);
        fromItsOwnScreen(main, "Trips", R.string.delete_binder, AlertDialog.BUTTON_POSITIVE);
        until("Trips deleted", () -> hub.board(trips.id) == null);
        assertNotNull(hub.board(plans.id));
        fromItsOwnScreen(main, "Plans", R.string.delete_binder, AlertDialog.BUTTON_POSITIVE);
        fromItsOwnScreen(main, "Club", R.string.Leave, AlertDialog.BUTTON_POSITIVE);
        fromItsOwnScreen(main, "Team", R.string.Leave, AlertDialog.BUTTON_POSITIVE);
        until("Plans deleted, me off Club and Team", () -> hub.board(plans.id) == null && hub.access(club, me.id) == null && hub.access(team, me.id) == null);
        assertTrue(hub.board(club.id) != null && hub.board(team.id) != null && hub.access(club, bo.id) != null);

        List<String> gone = List.of("Plans", "Trips", "Club", "Team");
        mainScreen.pause().stop().destroy();
        screens.remove(mainScreen);
        ListView reopened = timeline(main());
        until("Notes alone on the reopened timeline", () -> shownRow(reopened, "Notes") >= 0 && gone.stream().allMatch(n -> shownRow(reopened, n) == -1));
        sideMenu(mainScreen.get(), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn(me.email, "secret-1");
        mainScreen.pause().stop().destroy();
        screens.remove(mainScreen);
        ListView fresh = timeline(main());
        until("Notes alone on the timeline after a fresh log-in", () -> shownRow(fresh, "Notes") >= 0 && gone.stream().allMatch(n -> shownRow(fresh, n) == -1));
    }

    /**
     * The binder opened from its timeline row, the settings that its screen's binder menu button opens, their row of this
     * title (Delete, Leave) touched where it shows, and the dialog's button of this kind tapped; the screens then closed.
     */
    private void fromItsOwnScreen(MainActivity main, String binder, int title, int button) throws Exception {
        ListView list = timeline(main);
        tapRow(list, row(list, binder));
        ActivityController<MXConversationActivity> chat = Robolectric.buildActivity(MXConversationActivity.class, StandIn.started(MXConversationActivity.class)).setup();
        screens.add(chat);
        View more = chat.get().findViewById(R.id.btn_binder_more);
        // the screen follows its binder half a second after it opens (AbsConversationFragment.initBoardViewModel)
        frames(chat.get(), "the binder loaded", () -> shows(more) && ConversationScreensTest.conversation(chat.get()).getBoardModel() != null
                && ConversationScreensTest.conversation(chat.get()).getBoardModel().getBoardState() != null);
        // the settings build their Leave row only when the app knows the binder's owner as they open: opened before
        // the binder's members are in, they are left and opened again, as a user would
        List<ActivityController<MXStackActivity>> opened = new ArrayList<>();
        until("the Delete or Leave row", () -> {
            if (!opened.isEmpty()) {
                UITableView shown = (UITableView) opened.get(0).get().findViewById(R.id.tableView);
                if (shown.getAdapter() == null || shown.getAdapter().getCount() == 0) return false;
                if (rowOrNull(shown, 8) != null) return true;
                opened.get(0).pause().stop().destroy();
                screens.remove(opened.remove(0));
            }
            tap(more);
            opened.add(Robolectric.buildActivity(MXStackActivity.class, StandIn.started(MXStackActivity.class)).setup());
            screens.add(opened.get(0));
            return false;
        });
        ActivityController<MXStackActivity> settings = opened.get(0);
        UITableView table = (UITableView) settings.get().findViewById(R.id.tableView);
        assertEquals(title, row(table, 8).getTitleResId());
        click(table, 8);
        confirm(button);
        Activity asked = ShadowDialog.getLatestDialog().getOwnerActivity();
        until("the dialog answered", asked::isFinishing);
        // the binder's screen closes on Delete or Leave, and stays on Cancel
        assertEquals(button == AlertDialog.BUTTON_POSITIVE, chat.get().isFinishing());
        for (ActivityController<?> c : List.of(settings, chat)) {
            c.pause().stop().destroy();
            screens.remove(c);
        }
        until(binder + " on the timeline as answered", () -> (shownRow(list, binder) == -1) == (button == AlertDialog.BUTTON_POSITIVE));
    }

    // ---------------------------------------------------------------- helpers

    private Hub.Account logIn() throws Exception {
        String email = "s" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Hub.Account a = hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("secret-1").setFirstName("Ann").setLastName("Lee").build());
        StandIn.logIn(email, "secret-1");
        return a;
    }

    private static Hub.Board binderOf(Hub.Account owner, String name) {
        Hub.Board b = hub.createBoard(owner, BoardInfo.newBuilder().setName(name).build());
        hub.feed(b, owner, FeedType.FEED_BOARD_CREATE);
        hub.pushUser(owner.id);
        return b;
    }

    /** Another account (first name given, last name Ray). */
    private static Hub.Account other(String first) {
        String email = first.toLowerCase() + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        return hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("secret-1").setFirstName(first).setLastName("Ray").build());
    }

    /** The binder's row as the list draws it. */
    private static View rowView(ListView list, String name) throws Exception {
        int at = row(list, name);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    /** The fragment of that class, in the manager or a fragment's children. */
    private static <T> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The items of a row's context menu as its listener builds them, by title; each carries the row. */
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

    /** The binder's settings, as its timeline row's Settings item opens them. */
    private MXStackActivity settings(MainActivity main, String binder) throws Exception {
        ListView list = timeline(main);
        TimelineFragment timeline = fragment(main.getSupportFragmentManager(), TimelineFragment.class);
        timeline.onContextItemSelected(contextMenu(timeline, list, row(list, binder)).get(R.string.Settings));
        MXStackActivity settings = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        UITableView table = (UITableView) settings.findViewById(R.id.tableView);
        until("the settings rows", () -> table.getAdapter() != null && table.getAdapter().getCount() > 0);
        return settings;
    }

    /** Taps the settings row of that type, the table swiped to it. */
    private static void click(UITableView table, int type) throws Exception {
        ListAdapter a = table.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == row(table, type)) {
                swipedTo(table, i);
                tapRow(table, i);
                return;
            }
        }
    }

    /** The settings' category row, the picker's "+", the name typed: the picker closes. */
    private static void newCategoryFromPicker(MXStackActivity settings, String name) throws Exception {
        click((UITableView) settings.findViewById(R.id.tableView), 3);
        shadowOf(Looper.getMainLooper()).idle();
        tap(settings.findViewById(R.id.btn_right_image));
        type(name);
        until("the picker closed", () -> fragment(settings.getSupportFragmentManager(), CategorySelectionFragment.class) == null);
    }

    /** The settings row of that type. */
    private static TableItem row(UITableView table, int type) {
        TableItem row = rowOrNull(table, type);
        if (row == null) throw new AssertionError("no row of type " + type);
        return row;
    }

    /** The settings row of that type, or null while there is none. */
    private static TableItem rowOrNull(UITableView table, int type) {
        ListAdapter a = table.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof TableItem && ((TableItem) a.getItem(i)).getType() == type) return (TableItem) a.getItem(i);
        }
        return null;
    }

    /** The subtitle that the settings row of that type shows, the table scrolled to it. */
    private static String shownSubtitle(UITableView table, int type) {
        ListAdapter a = table.getAdapter();
        int at = 0;
        while (a.getItem(at) != row(table, type)) at++;
        table.setSelection(at);
        shadowOf(Looper.getMainLooper()).idle();
        View v = table.getChildAt(at - table.getFirstVisiblePosition());
        return v != null && v.isShown() ? ((TextTableCell) v).getSubtitle() : null;
    }

    /** The member strip's avatar that names this member, or null. */
    private static View avatar(ViewGroup strip, String name) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View v = strip.getChildAt(i);
            if (v.getTag() instanceof MemberListAdapter3.MemberViewHolder && v.findViewById(R.id.tv_member_name) != null
                    && name.equals(((TextView) v.findViewById(R.id.tv_member_name)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * The shelf, as its side-menu row shows it. The menu, closed, ends its closing some frames after it left the screen,
     * and its button opens it only then.
     */
    private static void shelf(MainActivity main) throws Exception {
        sideMenu(main, 3);
        frames(main, "the shelf", () -> main.findViewById(R.id.pager) != null && main.findViewById(R.id.pager).isShown());
    }

    /** The binders that the grid of the shelf's page in view shows, given a moment to load and draw. */
    private static List<String> shownBinders(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() != pager.getScrollX()) continue;
            ViewGroup grid = pager.getChildAt(i).findViewById(R.id.gridview);
            for (int j = 0; j < grid.getChildCount(); j++) {
                if (grid.getChildAt(j).isShown()) names.add(((TextView) grid.getChildAt(j).findViewById(R.id.tv_binder_name)).getText().toString());
            }
        }
        return names;
    }

    /** The cell of this binder that the grid of the shelf's page in view shows (given a moment to load), or an empty view. */
    private static View shelfCell(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() != pager.getScrollX()) continue;
            ViewGroup grid = pager.getChildAt(i).findViewById(R.id.gridview);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View cell = grid.getChildAt(j);
                if (name.equals(((TextView) cell.findViewById(R.id.tv_binder_name)).getText().toString())) return cell;
            }
        }
        return new View(main);
    }

    /** The user's other client, on its own connection to the stand-in, sends this request. */
    private static void fromOtherClient(Hub.Account me, RequestType type, UserInfo payload) throws Exception {
        StandIn.client(me.email, "secret-1", type, CachedObject.newBuilder().setUser(payload).build());
    }

    /** The category list, as the shelf's category label opens it. */
    private MXStackActivity categoryList(MainActivity main) throws Exception {
        tap(main.findViewById(R.id.tv_category));
        return openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
    }

    /** The names of the user's categories on the server, deleted ones left out. */
    private static List<String> categoryNames(Hub.Account a) {
        return hub.userView(a, null).getUserBoardCategoryList().stream().filter(c -> !c.getDeleted())
                .map(c -> c.getName()).collect(Collectors.toList());
    }

    /** Types into the open dialog's text field and presses its positive button. */
    private static void type(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(text);
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The confirmation screen's positive button. */
    private void confirm() throws Exception {
        confirm(AlertDialog.BUTTON_POSITIVE);
    }

    /** The confirmation screen's button of this kind (AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    private void confirm(int button) throws Exception {
        ActivityController<MXAlertDialog> c = Robolectric.buildActivity(MXAlertDialog.class, StandIn.started(MXAlertDialog.class)).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    private static int categoryRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CategoryEntry) list.getAdapter().getItem(i)).getCategoryName())) return i;
        }
        return -1;
    }

    private MainActivity main() {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(mainScreen);
        return mainScreen.get();
    }

    private static ListView timeline(MainActivity main) throws Exception {
        until("the timeline", () -> main.findViewById(android.R.id.list) instanceof ListView);
        return (ListView) main.findViewById(android.R.id.list);
    }

    /** The position of the binder's row, once the list shows it. */
    private static int row(ListView list, String name) throws Exception {
        int[] at = {-1};
        until("the row of " + name, () -> {
            ListAdapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                Object item = a.getItem(i);
                if (item instanceof BoardState && name.equals(((BoardState) item).getName())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }
}
