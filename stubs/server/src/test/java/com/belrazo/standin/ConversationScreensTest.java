package com.belrazo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.search.SearchItem;
import com.belrazo.binder.share2.OpenInFragment;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableCellView;
import com.belrazo.binder.widget.uitableview.view.UITableView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation screen of a binder with two members: its chat list follows the binder while
 * open, and its message actions, mentions, shares and search reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreensTest extends Screens {
    private static Hub hub;
    private static int accounts;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    /** A device has the downloads provider, which the message menu asks about. */
    @Before
    public void downloads() {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = "com.android.providers.downloads";
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Test
    public void chatListFollowsPostsRepliesAndRename() throws Exception {
        Hub.Board b = twoMemberBinder("Talk");
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        int before = rows(list);

        TextView input = (TextView) chat.findViewById(R.id.et_input);
        input.setText("hello there");
        tap(chat.findViewById(R.id.btn_send));
        until("my message in the open list", () -> rows(list) > before);
        assertEquals("hello there", hub.board(b.id).info.getComments(0).getText());

        int mine = rows(list);
        reply(b, "hi back");
        until("the other member's reply in the open list", () -> rows(list) > mine);

        // the binder's settings, from the binder menu: the name typed over, Done
        TextView title = (TextView) chat.findViewById(R.id.tv_title);
        MXStackActivity settings = settings(chat);
        EditText name = nameRow(settings);
        assertEquals("Talk", name.getText().toString());
        name.setText("Talk renamed");
        tap(settings.findViewById(R.id.btn_right_text));
        until("the new name in the title", () -> "Talk renamed".equals(title.getText().toString()));
        ListView binders = (ListView) main.findViewById(android.R.id.list);
        until("the new name in the binders list", () -> {
            for (int i = 0; i < rows(binders); i++) {
                View row = binders.getAdapter().getView(i, null, binders);
                if ("Talk renamed".equals(((TextView) row.findViewById(R.id.text2)).getText().toString())) return true;
            }
            return false;
        });
        until("the new name on the server", () -> "Talk renamed".equals(hub.board(b.id).info.getName()));
        assertEquals("Talk renamed", nameRow(settings(chat)).getText().toString());
        // nothing was copied or moved
        assertFalse(ShadowToast.showedToast(chat.getString(R.string.Copied_Successfully)));
        assertFalse(ShadowToast.showedToast(chat.getString(R.string.Move_successfully)));
    }

    /** The binder's settings, as the conversation's binder menu button opens them, once they show its members. */
    private MXStackActivity settings(MXConversationActivity chat) throws Exception {
        tap(chat.findViewById(R.id.btn_binder_more));
        MXStackActivity settings = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ViewGroup strip = (ViewGroup) settings.findViewById(R.id.member_group);
        until("the binder loaded (its members shown)", () -> {
            for (int i = 0; i < strip.getChildCount(); i++) {
                TextView name = (TextView) strip.getChildAt(i).findViewById(R.id.tv_member_name);
                if (name != null && name.isShown() && "Jon Jay".equals(name.getText().toString())) return true;
            }
            return false;
        });
        return settings;
    }

    /** The settings' name field, once it shows. */
    private static EditText nameRow(MXStackActivity settings) throws Exception {
        UITableView table = (UITableView) settings.findViewById(R.id.tableView);
        EditText[] field = new EditText[1];
        until("the name row", () -> {
            for (int i = 0; i < table.getChildCount(); i++) {
                View v = table.getChildAt(i);
                if (v instanceof TableCellView && ((TableCellView) v).getEditableSubtitleView().isShown()) field[0] = ((TableCellView) v).getEditableSubtitleView();
            }
            return field[0] != null;
        });
        return field[0];
    }

    @Test
    public void deleteRemovesTheMessageForBothMembers() throws Exception {
        Hub.Board b = twoMemberBinder("Cleanup");
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        post(chat, "oops, wrong binder");
        int shown = rows(list);

        longPress(chat, "oops, wrong binder", R.string.Delete);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        until("the message off the open list", () -> rows(list) < shown);
        assertTrue(b.info.getComments(0).getDeleted());
        assertTrue(b.info.getFeeds(b.info.getFeedsCount() - 1).getDeleted());
        assertFalse(hub.account(b.ownerId).boards.get(b.id).getIsFavorite());
    }

    @Test
    public void favoriteAndPinListTheMessageInSearchUntilUndone() throws Exception {
        Hub.Board b = twoMemberBinder("Keep");
        MXConversationActivity chat = openConversation(b);
        reply(b, "the plan we agreed");
        reply(b, "the date we set");
        FeedItem row = shown(chat, "the plan we agreed"), date = shown(chat, "the date we set");

        longPress(chat, "the plan we agreed", R.string.Favorite);
        until("a favorite of the message", () -> BinderModel.getInstance().getService().getFavorites().size() == 1);
        longPress(chat, "the date we set", R.string.Pin_to_This_Binder);
        until("the other message pinned", () -> date.getFeed().isPinned());

        // search across all binders: Favorited items
        ListFragment favorites = openCategory(chat, null, R.string.Favorited_Items);
        until("the favorite listed", () -> favorites.getListView().getAdapter().getCount() == 1);
        // search in the binder: the favorite (not pinned) under Favorited items, the pin under Pinned items
        BoardState binder = BinderModel.getInstance().getBoard(b.id);
        ListFragment binderFavorites = openCategory(chat, binder, R.string.Favorited_Items);
        until("the binder's favorite listed", () -> listsOnly(binderFavorites, row));
        ListFragment pins = openCategory(chat, binder, R.string.Pinned_Items);
        until("the pin listed", () -> listsOnly(pins, date));
        // the Pinned row's count is that of its list
        until("the Pinned row counting its list", () -> hasRow(pins, pins.getString(R.string.Pinned_Items) + "(1)"));

        // the same menu undoes both, also when a message comes in while it is open: the lists are empty again
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        View[] plan = new View[1];
        until("the message's row", () -> {
            list.setSelection(at(list, "the plan we agreed"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return shows(plan[0] = list.getChildAt(at(list, "the plan we agreed") - list.getFirstVisiblePosition()));
        });
        assertTrue(plan[0].performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        reply(b, "one more thing");
        shown(chat, "one more thing");
        ListView items = menu.getListView();
        int unfavorite = 0;
        while (!chat.getString(R.string.Unfavorite).equals(String.valueOf(((android.view.MenuItem) items.getItemAtPosition(unfavorite)).getTitle()))) unfavorite++;
        tapRow(items, unfavorite);
        frames(chat, "no favorite of the message", () -> BinderModel.getInstance().getService().getFavorites().isEmpty());
        longPress(chat, "the date we set", R.string.Unpin_to_This_Binder);
        frames(chat, "the other message unpinned", () -> !date.getFeed().isPinned());
        ListFragment noFavorites = openCategory(chat, null, R.string.Favorited_Items);
        // also the list loaded before the undo reached the stand-in
        until("no favorite listed", () -> noFavorites.getListView().getAdapter().getCount() == 0 && favorites.getListView().getAdapter().getCount() == 0);
        ListFragment noBinderFavorites = openCategory(chat, binder, R.string.Favorited_Items);
        until("no favorite listed in the binder", () -> noBinderFavorites.getListView().getAdapter().getCount() == 0);
        ListFragment noPins = openCategory(chat, binder, R.string.Pinned_Items);
        until("no pin listed", () -> noPins.getListView().getAdapter().getCount() == 0);
    }

    @Test
    public void aPicturesMenuEntriesDoWhatTheySay() throws Exception {
        // a device with its shared storage mounted: downloads are offered
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Hub.Board b = twoMemberBinder("Photos");
        hub.addFile(b, other, hub.store(other.id, b.id, "site.jpg", "image/jpeg", "jpeg bytes".getBytes("UTF-8")), null, null, null);
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        String added = "Jon Jay added a file";
        until("the picture's row", () -> rowShowing(list, added) >= 0);
        android.app.Application app = RuntimeEnvironment.getApplication();

        pick(chat, added, R.string.Share);
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("jpeg bytes", new String(hub.resource(link.substring(link.lastIndexOf('/') + 1)).bytes, "UTF-8"));
        pick(chat, added, R.string.Comments);
        assertEquals(com.belrazo.binder.pageview.PageViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pick(chat, added, R.string.Annotation);
        assertEquals(com.belrazo.binder.pageview.PageViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pick(chat, added, R.string.Save_to_Album);
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        assertEquals(link, shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString());
        // the binder opened again offers the menu too
        MXConversationActivity again = openConversation(b);
        until("the picture's row again", () -> rowShowing((ListView) again.findViewById(R.id.chat_list), added) >= 0);
        pick(again, added, R.string.Download);
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void meetOnAMessagesMenuStartsAMeetingWithItsAuthorInvited() throws Exception {
        StandIn.meetManagerOfThisApplication();
        Hub.Board b = twoMemberBinder("Huddle");
        hub.addFile(b, other, hub.store(other.id, b.id, "room.jpg", "image/jpeg", "jpeg bytes".getBytes("UTF-8")), null, null, null);
        MXConversationActivity chat = openConversation(b);
        until("the picture's row", () -> rowShowing((ListView) chat.findViewById(R.id.chat_list), "Jon Jay added a file") >= 0);
        pick(chat, "Jon Jay added a file", R.string.Meet);
        until("the meeting started", () -> MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress());
        String number = MeetManager.getMeetModel().getMeetUrl();
        until("Jon invited on the stand-in", () -> {
            synchronized (hub) {
                return other.boards.values().stream().anyMatch(ub -> !ub.getIsDeleted() && ub.getBoard().getMeetsCount() > 0
                        && number.equals(ub.getBoard().getMeets(0).getSessionKey()));
            }
        });
        // the meeting's screen opens
        StandIn.started(LiveMeetActivity.class);
        MeetManager.endMeet(null);
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        until("the meeting ended", () -> !MeetManager.isMeetStarted());
    }

    @Test
    public void aPictureAndAPdfAddedByTheMembersShowAsRowsWithTheirNamesAndThePicture() throws Exception {
        Hub.Board b = twoMemberBinder("Shared");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        for (int opened = 0; opened < 2; opened++) {
            MXConversationActivity chat = openConversation(b);
            if (opened == 0) {
                // while the binder is open, each member's app uploads a new file of it
                hub.addFile(b, other, hub.store(other.id, b.id, "red.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
                hub.addFile(b, hub.account(b.ownerId), hub.store(b.ownerId, b.id, "notes.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n".getBytes("UTF-8")), null, null, hub.newId("F"));
                hub.pushBoard(b, RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
            }
            ListView list = (ListView) chat.findViewById(R.id.chat_list);
            until("the two rows", () -> rowShowing(list, "Jon Jay added a file: red.png") >= 0 && rowShowing(list, "Ann added a file: notes.pdf") >= 0);
            list.setSelection(rowShowing(list, "Jon Jay added a file: red.png"));
            frames(chat, "the picture in its row", () -> {
                View row = list.getChildAt(rowShowing(list, "Jon Jay added a file: red.png") - list.getFirstVisiblePosition());
                return row != null && drawsPicture(row.findViewById(R.id.iv_pic_src), 40, 30);
            });
            // the PDF's row offers its menu: Share hands on the PDF's link
            pick(chat, "Ann added a file: notes.pdf", R.string.Share);
            String link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            assertEquals("%PDF-1.4\n%%EOF\n", new String(hub.resource(link.substring(link.lastIndexOf('/') + 1)).bytes, "UTF-8"));
        }
    }

    /** The menu of the row showing this text, from its More button, and the entry of this title tapped. */
    private static void pick(MXConversationActivity chat, String row, int title) throws Exception {
        pick(chat, rowShowing((ListView) chat.findViewById(R.id.chat_list), row), title);
    }

    /** The menu of the row at this position, from its More button, and the entry of this title tapped. */
    private static void pick(MXConversationActivity chat, int row, int title) throws Exception {
        PopupMenu menu = menu(chat, row);
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (chat.getString(title).equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + chat.getString(title) + " on the menu");
    }

    /** The menu that the More button of the row at this position opens. */
    private static PopupMenu menu(MXConversationActivity chat, int row) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        list.setSelection(row);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.iv_extra_button));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The titles on the menu of the row at this position. */
    private static List<String> titles(MXConversationActivity chat, int row) {
        PopupMenu menu = menu(chat, row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) titles.add(String.valueOf(menu.getMenu().getItem(i).getTitle()));
        menu.dismiss();
        return titles;
    }

    @Test
    public void aPicturesMenuOffersNeitherEditNorPlay() throws Exception {
        Hub.Board b = twoMemberBinder("Snaps");
        for (String name : new String[] {"site.jpg", "plan.jpg"}) {
            hub.addFile(b, other, hub.store(other.id, b.id, name, "image/jpeg", "jpeg bytes".getBytes("UTF-8")), null, null, null);
        }
        String edit = RuntimeEnvironment.getApplication().getString(R.string.Edit), play = RuntimeEnvironment.getApplication().getString(R.string.Play);
        for (int opened = 0; opened < 2; opened++) { // the binder opened, then again
            MXConversationActivity chat = openConversation(b);
            ListView list = (ListView) chat.findViewById(R.id.chat_list);
            until("the pictures' rows", () -> rowOf(list, "site.jpg") >= 0 && rowOf(list, "plan.jpg") >= 0);
            for (String name : new String[] {"site.jpg", "plan.jpg"}) {
                List<String> menu = titles(chat, rowOf(list, name));
                assertTrue(menu.toString(), menu.contains(chat.getString(R.string.Share)) && !menu.contains(edit) && !menu.contains(play));
            }
        }
    }

    /** The position of the chat's row of the page of this name, or -1. */
    private static int rowOf(ListView list, String page) {
        for (int i = 0; i < rows(list); i++) {
            Object o = list.getAdapter().getItem(i);
            BoardInfo about = o instanceof FeedItem && ((FeedItem) o).getFeed() != null ? ((FeedItem) o).getFeed().getEntry().getBoard() : null;
            if (about != null && about.getPagesCount() > 0 && page.equals(about.getPages(0).getName())) return i;
        }
        return -1;
    }

    /**
     * A picture from the Gallery and a clip from the Camera, added from the chat's "+": each row named by its file, the
     * picture drawn, the clip played from its button and from its menu's Play; on the stand-in, each a file whose page-create
     * feed carries it; also after reopening and after a fresh log-in.
     */
    @Test
    public void aPictureFromTheGalleryAndAClipFromTheCameraAddedFromTheChatsPlusShowNamedAndPlay() throws Exception {
        Hub.Board b = twoMemberBinder("Album");
        MXConversationActivity chat = openConversation(b);
        addedFromPlus(chat, 3, R.id.photo, android.net.Uri.fromFile(pictureOnDevice()));
        addedFromPlus(chat, 4, R.id.take_video, FilesScreensTest.clipOnDevice(chat, "party.mp4"));
        namedDrawnAndPlays(b, chat, "beach.png", "party.mp4");
    }

    /**
     * A picture and a clip of another binder (added from its chat's "+"), picked with the Binder of this chat's "+": each row
     * named by its file, the picture drawn, the clip played from its button and its menu's Play; on the stand-in, each a file
     * whose page-create feed carries it; also after reopening and after a fresh log-in.
     */
    @Test
    public void aPictureAndAClipOfAnotherBinderPickedWithTheChatsPlusShowNamedAndPlay() throws Exception {
        Hub.Board b = twoMemberBinder("Desk");
        Hub.Board archive = hub.createBoard(hub.account(b.ownerId), BoardInfo.newBuilder().setName("Archive").build());
        hub.pushUser(b.ownerId);
        MXConversationActivity there = openConversation(archive);
        addedFromPlus(there, 3, R.id.photo, android.net.Uri.fromFile(pictureOnDevice()));
        addedFromPlus(there, 4, R.id.take_video, FilesScreensTest.clipOnDevice(there, "party.mp4"));
        until("both files in the other binder", () -> {
            synchronized (hub) {
                return archive.info.getPagesCount() == 2;
            }
        });
        MXConversationActivity chat = openConversation(b);
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        FilesScreensTest.entry(chat, 7); // Binder
        FilesScreensTest.picked(this, "Archive", "beach.png", "party.mp4");
        namedDrawnAndPlays(b, chat, "beach.png", "party.mp4");
    }

    /** A 40x30 picture in the device's storage. */
    private static java.io.File pictureOnDevice() throws Exception {
        java.io.File photo = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "beach.png");
        photo.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** The chat's "+" (opened if it is not), the add menu's app (3 Gallery, 4 Camera), its menu's item; the picker or camera hands back the file. */
    private static void addedFromPlus(MXConversationActivity chat, long app, int item, android.net.Uri file) throws Exception {
        android.widget.CompoundButton plus = (android.widget.CompoundButton) chat.findViewById(R.id.btn_toolbar_toggle);
        if (!plus.isChecked()) tap(plus);
        added(chat, app, item, file);
    }

    /** The add menu that shows: its app (3 Gallery, 4 Camera), its menu's item; the picker or camera hands back the file. */
    private static void added(android.app.Activity a, long app, int item, android.net.Uri file) throws Exception {
        FilesScreensTest.entry(a, app);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss(); // as a tap on its item closes it
        FilesScreensTest.handedBack(a, file);
    }

    /** The names of the files that the binder's page-create feeds carry, in order. */
    private static List<String> fedFiles(Hub.Board b) {
        List<String> names = new ArrayList<>();
        for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : b.info.getFeedsList()) {
            if (f.getType() == com.belrazo.proto.BelrazoMessages.FeedType.FEED_PAGES_CREATE && f.getBoard().getFilesCount() > 0) names.add(f.getBoard().getFiles(0).getName());
        }
        return names;
    }

    /**
     * The binder's page-create feeds on the stand-in carrying the picture's and the clip's files, in that order; the chat's
     * rows of the picture and the clip, by the user (Ann), named by their files; the picture drawn in its row; the
     * clip's play button, and its menu's Play, each opening its page: at once, in the binder reopened, and after a fresh log-in
     * (Logout from the side menu, confirmed).
     */
    private void namedDrawnAndPlays(Hub.Board b, MXConversationActivity chat, String picture, String clip) throws Exception {
        until("both files' feeds on the stand-in", () -> {
            synchronized (hub) {
                return fedFiles(b).equals(java.util.Arrays.asList(picture, clip));
            }
        });
        namedDrawnAndPlays(chat, picture, clip);
        namedDrawnAndPlays(openConversation(b), picture, clip);
        loggedOutAndInAgain(b);
        namedDrawnAndPlays(openConversation(b), picture, clip);
    }

    private static void namedDrawnAndPlays(MXConversationActivity chat, String picture, String clip) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        String pictureRow = "Ann added a file: " + picture, clipRow = "Ann added a file: " + clip;
        until("the two rows named", () -> rowShowing(list, pictureRow) >= 0 && rowShowing(list, clipRow) >= 0);
        list.setSelection(rowShowing(list, pictureRow));
        frames(chat, "the picture in its row", () -> {
            View row = list.getChildAt(rowShowing(list, pictureRow) - list.getFirstVisiblePosition());
            return row != null && drawsPicture(row.findViewById(R.id.iv_pic_src), 40, 30);
        });
        list.setSelection(rowShowing(list, clipRow));
        View[] play = new View[1];
        frames(chat, "the clip's play button", () -> {
            View row = list.getChildAt(rowShowing(list, clipRow) - list.getFirstVisiblePosition());
            return row != null && shows(play[0] = row.findViewById(R.id.iv_video_play_btn));
        });
        tap(play[0]);
        StandIn.started(com.belrazo.binder.pageview.PageViewActivity.class);
        pick(chat, clipRow, R.string.Play);
        StandIn.started(com.belrazo.binder.pageview.PageViewActivity.class);
    }

    /**
     * Clips from Gallery > Video and Camera > Take video, added from the chat's "+" and from the Files tab's Add file: each one
     * file, whose frame its chat row and its Files tab row draw, and whose page, opened from its Files tab row and from its chat
     * row's play button and picture, hands a player the clip: at once, in the binder reopened, and after a fresh log-in.
     */
    @Test
    public void clipsAddedFromThePlusAndTheFilesTabPlayFromTheirFilesTabRowsAndChatRows() throws Exception {
        Hub.Board b = twoMemberBinder("Lighthouse");
        MXConversationActivity chat = openConversation(b);
        addedFromPlus(chat, 3, R.id.video, clipOnDevice(chat, "lamp-room-tour.mp4"));
        addedFromPlus(chat, 4, R.id.take_video, clipOnDevice(chat, "keeper-stairs.mp4"));
        until("the chat's two clips on the stand-in", () -> FilesScreensTest.onStandIn(b).size() == 2);
        com.belrazo.binder.filedialog.FilesFragment tab = filesTab(chat);
        OpenBinderFilesTest.option(tab, 0); // Add file
        added(tab.getActivity(), 3, R.id.video, clipOnDevice(chat, "tide-chart.mp4"));
        OpenBinderFilesTest.option(tab, 0);
        added(tab.getActivity(), 4, R.id.take_video, clipOnDevice(chat, "fog-horn.mp4"));
        until("the four clips on the stand-in", () -> FilesScreensTest.onStandIn(b).equals(java.util.Arrays.asList("fog-horn.mp4", "keeper-stairs.mp4", "lamp-room-tour.mp4", "tide-chart.mp4")));
        String[] clips = {"lamp-room-tour.mp4", "keeper-stairs.mp4", "tide-chart.mp4", "fog-horn.mp4"};
        play(b, clips);
        play(b, clips);
        loggedOutAndInAgain(b);
        play(b, clips);
    }

    /** A clip of this name in the device's storage, as FilesScreensTest makes one, its bytes its own (its name added): its address. */
    private static android.net.Uri clipOnDevice(android.app.Activity a, String name) throws Exception {
        android.net.Uri clip = FilesScreensTest.clipOnDevice(a, name);
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), name).toPath(), name.getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        return clip;
    }

    /**
     * The binder opened: each clip's chat row, named by it, draws its frame, and its play button and its picture each open its page,
     * which hands a player the clip; then, in the binder's Files tab, each clip's row draws its frame and opens its page, which plays it.
     */
    private void play(Hub.Board b, String... clips) throws Exception {
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        for (String clip : clips) {
            String name = "Ann added a file: " + clip;
            until("the row of " + clip, () -> rowShowing(list, name) >= 0);
            tap(clipRow(chat, name).findViewById(R.id.iv_video_play_btn));
            plays(clip);
            // the picture, touched beside the play button
            View picture = clipRow(chat, name).findViewById(R.id.iv_video_src);
            int[] at = new int[2];
            picture.getLocationInWindow(at);
            swipe(picture.getRootView(), at[0] + 10, at[1] + picture.getHeight() / 2f, at[0] + 10, at[1] + picture.getHeight() / 2f);
            plays(clip);
        }
        com.belrazo.binder.filedialog.FilesFragment files = filesTab(chat);
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) files.getView().findViewById(R.id.recyclerView);
        for (String clip : clips) {
            frames(files.getActivity(), "the frame of " + clip + " on its Files tab row", () -> {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    if (clip.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return framed(row.findViewById(R.id.iv_thumbnail));
                }
                return false;
            });
            OpenBinderFilesTest.click(rows, clip, 0);
            plays(clip);
        }
    }

    /** The chat's row of a clip that shows this text, scrolled to show whole: once it shows the clip's frame (its thumbnail) and its play button. */
    private static View clipRow(MXConversationActivity chat, String text) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        View[] row = new View[1];
        frames(chat, "the frame in the row " + text, () -> {
            int at = rowShowing(list, text);
            row[0] = list.getChildAt(at - list.getFirstVisiblePosition());
            if (row[0] == null || row[0].getTop() < 0 || row[0].getBottom() > list.getHeight()) list.setSelection(at);
            return shows(row[0]) && row[0].getTop() >= 0 && row[0].getBottom() <= list.getHeight() && framed(row[0].findViewById(R.id.iv_video_src)) && shows(row[0].findViewById(R.id.iv_video_play_btn));
        });
        return row[0];
    }

    /** Whether the image view draws a clip's thumbnail, its frame at 380 by 336, or the thumbnail scaled (to a pixel). */
    private static boolean framed(android.widget.ImageView v) {
        if (!(v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
        return b != null && Math.abs(b.getWidth() * 336 - b.getHeight() * 380) <= 380;
    }

    /** The conversation's Files tab, tapped: its files screen, once its binder has loaded. */
    static com.belrazo.binder.filedialog.FilesFragment filesTab(MXConversationActivity chat) throws Exception {
        tap(chat.findViewById(R.id.btn_files));
        com.belrazo.binder.filedialog.FilesFragment[] files = {null};
        until("the Files tab", () -> {
            for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof com.belrazo.binder.filedialog.FilesFragment && shows(c.getView())) files[0] = (com.belrazo.binder.filedialog.FilesFragment) c;
                }
            }
            return files[0] != null && files[0].getView().findViewById(R.id.pb_binder_loading).getVisibility() == View.GONE;
        });
        return files[0];
    }

    /** The page view that opened: it hands a player, from its page's play button, the bytes of the clip of this name; closed. */
    private void plays(String clip) throws Exception {
        com.belrazo.binder.pageview.PageViewActivity page = openScreen(com.belrazo.binder.pageview.PageViewActivity.class, StandIn.started(com.belrazo.binder.pageview.PageViewActivity.class));
        byte[] stored = java.nio.file.Files.readAllBytes(new java.io.File(android.os.Environment.getExternalStorageDirectory(), clip).toPath());
        org.junit.Assert.assertArrayEquals(clip, stored, PageViewScreensTest.handedToAPlayer(page));
        close(page);
    }

    /**
     * A PDF imported by Local in the Files tab and one shared in from another app: each one's chat row opens its first page, and a
     * drag goes on to its next; a web page bookmarked from the chat's "+" (Web, an address typed, Bookmark) has a row that reads
     * its actor, "added a web link" and its address: at once, in the binder reopened, and after a fresh log-in.
     */
    @Test
    public void aPdfsChatRowOpensItsFirstPageAndABookmarksRowReadsItsAddress() throws Exception {
        Hub.Board b = twoMemberBinder("Harbour");
        MXConversationActivity chat = openConversation(b);
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        FilesScreensTest.entry(chat, 5); // Web
        android.app.Activity web = openScreen(com.belrazo.binder.webclip.MXWebClipActivity.class, StandIn.started(com.belrazo.binder.webclip.MXWebClipActivity.class));
        EditText address = (EditText) web.findViewById(R.id.txtAddress);
        address.setText("example.org/tides");
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        tap(web.findViewById(R.id.btnBookmark));
        until("the bookmark on the stand-in", () -> {
            synchronized (hub) {
                return b.info.getPagesList().stream().anyMatch(p -> "http://example.org/tides".equals(p.getUrl()));
            }
        });
        java.io.File dir = android.os.Environment.getExternalStorageDirectory();
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "tides.pdf").toPath(), PdfPagesScreensTest.pdf(0xC62828, 0x2E7D32, 0x1565C0));
        FilesScreensTest.imported(this, filesTab(chat), "tides.pdf");
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "org.other.files";
        provider.packageName = "org.other";
        Robolectric.buildContentProvider(OtherAppFiles.class).create(provider);
        OtherAppFiles.given.put("charts.pdf", PdfPagesScreensTest.pdf(0xF9A825, 0x6A1B9A));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(home);
        pick(this, home, share(this, home, new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, OtherAppFiles.uri("charts.pdf"))), b);
        until("both PDFs' pages on the stand-in", () -> FilesScreensTest.pagesOf(b, "tides.pdf") == 3 && FilesScreensTest.pagesOf(b, "charts.pdf") == 2);
        for (int round = 0; round < 3; round++) {
            if (round == 2) loggedOutAndInAgain(b);
            MXConversationActivity again = openConversation(b);
            ListView list = (ListView) again.findViewById(R.id.chat_list);
            until("the bookmark's row", () -> rowShowing(list, "Ann added a web link: http://example.org/tides") >= 0);
            for (String pdf : new String[] {"tides.pdf", "charts.pdf"}) {
                String name = "Ann added a file: " + pdf;
                until("the row of " + pdf, () -> rowShowing(list, name) >= 0);
                list.setSelection(rowShowing(list, name));
                tapRow(list, rowShowing(list, name));
                com.belrazo.binder.pageview.PageViewActivity page = openScreen(com.belrazo.binder.pageview.PageViewActivity.class, StandIn.started(com.belrazo.binder.pageview.PageViewActivity.class));
                List<Long> pages = pages(b, pdf);
                frames(page, "the first page of " + pdf, () -> PageViewScreensTest.shown(page) != null && PageViewScreensTest.shown(page).getBoardPage() != null
                        && PageViewScreensTest.shown(page).getBoardPage().getSequence() == pages.get(0));
                page.onBackPressed(); // Back closes the comments that the page view opened with
                frames(page, "the comments closed", () -> !shows(page.findViewById(android.R.id.list)));
                PageTurnScreensTest.steadyDrag(page, -200);
                frames(page, "the second page of " + pdf, () -> PageViewScreensTest.shown(page) != null && PageViewScreensTest.shown(page).getBoardPage() != null
                        && PageViewScreensTest.shown(page).getBoardPage().getSequence() == pages.get(1));
                close(page);
            }
        }
    }

    /** The sequences of the stand-in's pages of the file of this name, in order. */
    private static List<Long> pages(Hub.Board b, String file) {
        List<Long> out = new ArrayList<>();
        synchronized (hub) {
            String uuid = null;
            for (com.belrazo.proto.BelrazoMessages.BoardPageGroup g : b.info.getPageGroupsList()) if (file.equals(g.getName())) uuid = g.getUuid();
            for (BoardPage p : b.info.getPagesList()) if (!p.getIsDeleted() && p.getPageGroupUuid().equals(uuid)) out.add(p.getSequence());
        }
        return out;
    }

    @Test
    public void aPinnedMessageShowsAsAPinRow() throws Exception {
        Hub.Board b = twoMemberBinder("Pins");
        MXConversationActivity chat = openConversation(b);
        reply(b, "the venue is booked");
        longPress(chat, "the venue is booked", R.string.Pin_to_This_Binder);

        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        String pin = chat.getString(R.string.Pinned_a_message) + "\nJon Jay";
        until("the pin row", () -> rowShowing(list, pin) >= 0);
        assertTrue(texts(list.getAdapter().getView(rowShowing(list, pin), null, list)).contains("\"the venue is booked\""));
        until("the pin on the server", () -> {
            synchronized (hub) {
                return b.info.getFeeds(b.info.getFeedsCount() - 1).getType() == com.belrazo.proto.BelrazoMessages.FeedType.FEED_PIN;
            }
        });
        ListView reopened = (ListView) openConversation(b).findViewById(R.id.chat_list);
        until("the pin row in the binder opened again", () -> rowShowing(reopened, pin) >= 0);
    }

    @Test
    public void aPinRowsPinnedItemsListsTheBindersPinsAndAPinTappedGoesBackToTheChat() throws Exception {
        Hub.Board b = twoMemberBinder("Pinboard");
        MXConversationActivity chat = openConversation(b);
        reply(b, "the venue is booked");
        reply(b, "the caterer is paid");
        longPress(chat, "the venue is booked", R.string.Pin_to_This_Binder);
        longPress(chat, "the caterer is paid", R.string.Pin_to_This_Binder);
        ListFragment pins = pinnedItems(chat, "\"the caterer is paid\"");
        until("both pins listed", () -> pins.getListView().getAdapter().getCount() == 2);
        tapRow(pins.getListView(), 0);
        assertTrue("the list closed on the chat", pins.getActivity().isFinishing());
        ListFragment again = pinnedItems(openConversation(b), "\"the venue is booked\"");
        until("both pins listed again", () -> again.getListView().getAdapter().getCount() == 2);
    }

    /** The pin row showing this text (it has no More button): its strip, which reads Pinned items, tapped, and the list it opens. */
    private ListFragment pinnedItems(MXConversationActivity chat, String pinned) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until("the pin row", () -> rowShowing(list, pinned) >= 0);
        list.setSelection(rowShowing(list, pinned));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getChildAt(rowShowing(list, pinned) - list.getFirstVisiblePosition());
        assertEquals(null, row.findViewById(R.id.iv_extra_button));
        TextView strip = (TextView) row.findViewById(R.id.tv_all_pinned_items);
        assertEquals(chat.getString(R.string.Pinned_Items), strip.getText().toString());
        tap(strip);
        return find(openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class)), com.belrazo.binder.search.PinListFragment.class);
    }

    /** The user's second binder, Archive, made and on their list. */
    private static Hub.Board archive(Hub.Account me) {
        Hub.Board archive = hub.createBoard(me, BoardInfo.newBuilder().setName("Archive").build());
        hub.feed(archive, me, com.belrazo.proto.BelrazoMessages.FeedType.FEED_BOARD_CREATE);
        hub.pushUser(me.id);
        return archive;
    }

    @Test
    public void copyToSendsTheMessageToTheBinderPickedInThePicker() throws Exception {
        Hub.Board b = twoMemberBinder("Venues");
        Hub.Account me = hub.account(b.ownerId);
        Hub.Board archive = archive(me);
        MXConversationActivity chat = openConversation(b);
        reply(b, "the hall is booked for May");

        longPress(chat, "the hall is booked for May", R.string.Copy_to);
        MXStackActivity picker = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        View[] row = {null};
        until("Archive in the picker", () -> (row[0] = binderRow(binders, "Archive")) != null);
        int at = binders.getPositionForView(row[0]);
        tapRow(binders, at);

        until("the picker closed", picker::isFinishing);
        until("the message in Archive", () -> {
            synchronized (hub) {
                return archive.info.getCommentsCount() == 1;
            }
        });
        assertEquals("the hall is booked for May", archive.info.getComments(0).getText());
        assertEquals(1, b.info.getCommentsCount());
        // Archive opened from the binder list shows it
        shown(openConversation(archive), "the hall is booked for May");
    }

    /**
     * A picture and a PDF copied from their chat rows (More, Copy to, the binder's row in the picker) to another binder: the
     * copied message; on the stand-in, both files of that binder; its Files tab lists them and its chat names them, the picture
     * drawn: at once, in the binder reopened, and after a fresh log-in.
     */
    @Test
    public void aPictureAndAPdfCopiedFromTheirChatRowsAreListedAndNamedInThePickedBinder() throws Exception {
        Hub.Board b = twoMemberBinder("Drafts");
        Hub.Account me = hub.account(b.ownerId);
        Hub.Board archive = archive(me);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        hub.addFile(b, other, hub.store(other.id, b.id, "red.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
        hub.addFile(b, me, hub.store(me.id, b.id, "notes.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n".getBytes("UTF-8")), null, null, hub.newId("F"));
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        for (String row : new String[] {"Jon Jay added a file: red.png", "Ann added a file: notes.pdf"}) {
            until(row, () -> rowShowing(list, row) >= 0);
            ShadowToast.reset();
            pick(chat, row, R.string.Copy_to);
            MXStackActivity picker = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
            ListView binders = (ListView) picker.findViewById(android.R.id.list);
            View[] at = {null};
            until("Archive in the picker", () -> (at[0] = binderRow(binders, "Archive")) != null);
            tapRow(binders, binders.getPositionForView(at[0]));
            until("the picker closed", picker::isFinishing);
            until("the copied message", () -> ShadowToast.showedToast(chat.getString(R.string.Copied_Successfully)));
        }
        until("both files in Archive on the stand-in", () -> FilesScreensTest.onStandIn(archive).equals(java.util.Arrays.asList("notes.pdf", "red.png")));
        copied(openConversation(archive));
        copied(openConversation(archive));
        loggedOutAndInAgain(archive);
        copied(openConversation(archive));
    }

    /** The binder's chat names the copied picture and PDF, the picture drawn; its Files tab lists them. */
    private static void copied(MXConversationActivity chat) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until("the two rows named", () -> rowShowing(list, "Ann added a file: red.png") >= 0 && rowShowing(list, "Ann added a file: notes.pdf") >= 0);
        list.setSelection(rowShowing(list, "Ann added a file: red.png"));
        frames(chat, "the picture in its row", () -> {
            View row = list.getChildAt(rowShowing(list, "Ann added a file: red.png") - list.getFirstVisiblePosition());
            return row != null && drawsPicture(row.findViewById(R.id.iv_pic_src), 40, 30);
        });
        tap(chat.findViewById(R.id.btn_files));
        frames(chat, "the two files listed in the Files tab", () -> {
            View files = FilesScreensTest.shown(chat.getWindow().getDecorView(), R.id.recyclerView);
            return files != null && OpenBinderFilesTest.rows((android.support.v7.widget.RecyclerView) files).containsAll(java.util.Arrays.asList("file red.png", "file notes.pdf"));
        });
    }

    /** The picker's shown row of the binder of this name, or null. */
    static View binderRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (o instanceof BoardState && name.equals(((BoardState) o).getTitle()) && list.getChildAt(i).isShown()) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aToDoMadeFromAMessageIsListedInTheBinder() throws Exception {
        Hub.Board b = twoMemberBinder("Supplies");
        MXConversationActivity chat = openConversation(b);
        reply(b, "we are out of printer paper");

        longPress(chat, "we are out of printer paper", R.string.Add_a_To_Do);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText box = find(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        assertEquals("we are out of printer paper", box.getText().toString());
        box.setText("buy printer paper");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        until("the to-do on the binder", () -> {
            synchronized (hub) {
                return b.info.getTodosCount() == 1;
            }
        });
        assertEquals("buy printer paper", b.info.getTodos(0).getName());
        // the chat's row of the new to-do shows its name
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        until("the to-do's name on its row in the chat", () -> {
            for (int i = 0; i < lines.getChildCount(); i++) {
                View content = lines.getChildAt(i).findViewById(R.id.layout_todo_text_content);
                TextView name = content == null ? null : (TextView) content.findViewById(R.id.tv_todo_content);
                if (shows(name) && "buy printer paper".equals(name.getText().toString())) return true;
            }
            return false;
        });
        todoListed(chat, "buy printer paper");
        // the binder opened again lists it
        todoListed(openConversation(b), "buy printer paper");
    }

    /** The conversation's To-do tab, tapped, once its list shows the to-do of this name. */
    private static void todoListed(MXConversationActivity chat, String name) throws Exception {
        View tab = chat.findViewById(R.id.btn_todo);
        assertTrue(tab.isShown());
        tap(tab);
        ListView list = (ListView) chat.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
        until("the to-do " + name + " listed", () -> {
            for (int i = 0; i < rows(list); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof com.belrazo.binder.board.BoardItem && name.equals(((com.belrazo.binder.board.BoardItem) o).getName())
                        && ((com.belrazo.binder.board.BoardItem) o).getSequence() > 0) return list.isShown();
            }
            return false;
        });
    }

    /** Whether the search screen showing this list has a category row of this title. */
    private static boolean hasRow(ListFragment shown, String title) {
        ListView categories = (ListView) shown.getActivity().findViewById(R.id.main_search_result_listview);
        for (int i = 0; i < rows(categories); i++) {
            View v = categories.getAdapter().getView(i, null, categories);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return true;
        }
        return false;
    }

    private static boolean listsOnly(ListFragment list, FeedItem row) {
        ListAdapter a = list.getListView().getAdapter();
        return a.getCount() == 1 && ((FeedItem) a.getItem(0)).getFeed().getSequence() == row.getFeed().getSequence();
    }

    @Test
    public void replyMentionsTheAuthorAndSendsWithIt() throws Exception {
        Hub.Board b = twoMemberBinder("Minutes");
        MXConversationActivity chat = openConversation(b);
        reply(b, "who takes the minutes?");

        longPress(chat, "who takes the minutes?", R.string.Reply);
        TextView input = (TextView) chat.findViewById(R.id.et_input);
        assertEquals("@Jon Jay ", input.getText().toString());
        input.append("I will");
        tap(((View) input.getParent()).findViewById(R.id.btn_send));
        until("the mention recorded for Jon", () -> {
            synchronized (hub) {
                return other.info.getMentionsCount() == 1;
            }
        });
        assertEquals("@Jon Jay I will", b.info.getComments(1).getText());
        shown(openConversation(b), "@Jon Jay I will");
    }

    @Test
    public void aTapOnAPictureOpensItsPageAndOnAnAvatarItsAuthorsProfile() throws Exception {
        Hub.Board b = twoMemberBinder("Faces2");
        hub.addFile(b, other, hub.store(other.id, b.id, "plan.jpg", "image/jpeg", "jpeg bytes".getBytes("UTF-8")), null, null, null);
        MXConversationActivity chat = openConversation(b);
        reply(b, "hello from Jon");
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        shown(chat, "hello from Jon");
        int picture = rowShowing(list, "Jon Jay added a file");
        list.setSelection(picture);
        tapRow(list, picture);
        StandIn.started(com.belrazo.binder.pageview.PageViewActivity.class);
        list.setSelection(at(list, "hello from Jon"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        tap(list.getChildAt(at(list, "hello from Jon") - list.getFirstVisiblePosition()).findViewById(R.id.avatar));
        MXStackActivity profile = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        until("Jon's address on his profile", () -> other.email.equals(((TextView) profile.findViewById(R.id.tv_email)).getText().toString()));
    }

    @Test
    public void holdToTalkRecordsAndSendsTheClip() throws Exception {
        Hub.Board b = twoMemberBinder("Voice");
        MXConversationActivity chat = openConversation(b);
        View talk = chat.findViewById(R.id.btn_voice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(talk));

        long down = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // held for two seconds: the recording's ticks run
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));

        until("the clip on the binder", () -> {
            synchronized (hub) {
                return b.info.getCommentsCount() == 1;
            }
        });
        // what the app sends for it: a message of the clip's file name
        String clip = b.info.getComments(0).getText();
        assertTrue(clip, clip.startsWith("voice") && clip.endsWith(".3gp"));
        shown(openConversation(b), clip);
    }

    @Test
    public void theChatBoxShowsTheBindersChatState() throws Exception {
        Hub.Board b = twoMemberBinder("Quiet");
        MXConversationActivity chat = openConversation(b);
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        android.widget.CheckBox box = (android.widget.CheckBox) chat.findViewById(R.id.cb_chat_mode);
        assertTrue("chat is on", box.isChecked());
        tap(box);
        assertFalse(box.isChecked());
        assertEquals(chat.getString(R.string.Chat_paused), ((TextView) chat.findViewById(R.id.et_input)).getHint().toString());
        // as a minute's ticks do: the binders' flags are synced with the user's binders, and the pause stays
        com.belrazo.binder.BinderApplicationDelegate.getSession().getHeartbeatManager().syncBoardFlags();

        MXConversationActivity again = openConversation(b);
        tap(again.findViewById(R.id.btn_toolbar_toggle));
        android.widget.CheckBox reopened = (android.widget.CheckBox) again.findViewById(R.id.cb_chat_mode);
        until("chat is paused (the binder loaded)", () -> !reopened.isChecked());
        tap(reopened);
        post(again, "chat is back on");
        assertEquals("chat is back on", b.info.getComments(0).getText());
        assertTrue(((android.widget.CheckBox) openConversation(b).findViewById(R.id.cb_chat_mode)).isChecked());
    }

    @Test
    public void theChatBoxFollowsWhoCanChat() throws Exception {
        Hub.Board b = twoMemberBinder("Hush");
        Hub.Board loud = hub.createBoard(hub.account(b.ownerId), BoardInfo.newBuilder().setName("Loud").build());
        hub.pushUser(b.ownerId);
        MXConversationActivity chat = openConversation(b);
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        android.widget.CheckBox box = (android.widget.CheckBox) chat.findViewById(R.id.cb_chat_mode);
        whoCanChat(chat, R.string.Paused);
        assertFalse("chat paused", box.isChecked());
        whoCanChat(chat, R.string.Editors_only);
        assertTrue("chat on for editors", box.isChecked());
        whoCanChat(chat, R.string.Paused);
        inputClosed(chat);

        inputClosed(openConversation(b));
        loggedOutAndInAgain(b);
        assertTrue("the other binder's chat is open", openConversation(loud).findViewById(R.id.et_input).isEnabled());
        MXConversationActivity again = openConversation(b);
        tap(again.findViewById(R.id.btn_toolbar_toggle));
        android.widget.CheckBox reopened = (android.widget.CheckBox) again.findViewById(R.id.cb_chat_mode);
        inputClosed(again);
        assertFalse("still paused", reopened.isChecked());
        whoCanChat(again, R.string.Everyone);
        assertTrue("chat on for everyone", reopened.isChecked());
        post(again, "we may talk again");
        assertEquals("we may talk again", b.info.getComments(0).getText());
    }

    /** Logout from the side menu, confirmed; then the binder's owner logs in again. */
    private void loggedOutAndInAgain(Hub.Board b) throws Exception {
        sideMenu(main, 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn(hub.account(b.ownerId).email, "s3cret");
    }

    /** The paused chat's input, once its binder has loaded: closed, and saying so. */
    private static void inputClosed(MXConversationActivity chat) throws Exception {
        TextView input = (TextView) chat.findViewById(R.id.et_input);
        until("the input closed", () -> !input.isEnabled());
        assertEquals(chat.getString(R.string.Chat_paused), input.getHint().toString());
    }

    /** The + bar's Who can chat, and its entry of this title tapped. */
    private static void whoCanChat(MXConversationActivity chat, int title) {
        tap(chat.findViewById(R.id.btn_view_mode));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (chat.getString(title).equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + chat.getString(title) + " in Who can chat");
    }

    @Test
    public void atOffersTheMembersAndTheMentionIsRecorded() throws Exception {
        Hub.Board b = twoMemberBinder("Mentions");
        MXConversationActivity chat = openConversation(b);
        AutoCompleteTextView input = (AutoCompleteTextView) chat.findViewById(R.id.et_input);

        input.requestFocus();
        input.setText("see this @");
        until("the members offered", () -> input.getAdapter() != null && input.getAdapter().getCount() == 2);
        input.setText("see this @jo");
        until("one member left", () -> input.getAdapter().getCount() == 1);
        // a tap on the offered member
        input.showDropDown();
        tapRow(((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(input, "mPopup")).getListView(), 0);
        assertEquals("see this @Jon Jay ", input.getText().toString());
        tap(chat.findViewById(R.id.btn_send));

        until("the mention recorded for Jon", () -> {
            synchronized (hub) {
                return other.info.getMentionsCount() == 1;
            }
        });
        com.belrazo.proto.BelrazoMessages.ObjectFeed f = other.info.getMentions(0).getBoard().getFeeds(0);
        assertEquals("see this @Jon Jay", f.getBoard().getComments(0).getText());
        assertEquals(0, hub.accountByEmail(b.info.getUsers(0).getUser().getEmail()).info.getMentionsCount());
    }

    @Test
    public void theMentionedMemberFindsTheMessageUnderMentions() throws Exception {
        Hub.Board b = twoMemberBinder("Asks");
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        int before = rows(list);
        reply(b, "@Ann can you check the numbers?");
        until("Jon's message in the open list", () -> rows(list) > before);

        ListFragment mentions = openCategory(chat, null, R.string.Mentions);
        until("the mention listed", () -> mentions.getListView().getAdapter().getCount() > 0);
        // its row names the author and shows the message
        until("the mention's row", () -> rowShowing(mentions.getListView(), "@Ann can you check the numbers?") >= 0);
        assertTrue(texts(mentions.getListView().getAdapter().getView(rowShowing(mentions.getListView(), "@Ann can you check the numbers?"), null, mentions.getListView())).contains("Jon Jay  •  "));
        assertEquals(0, other.info.getMentionsCount());
        // the binder's own search: its Mentions row counts the mention, and its list shows it
        ListFragment inBinder = openCategory(chat, BinderModel.getInstance().getBoard(b.id), R.string.Mentions);
        until("the binder's mention listed", () -> inBinder.getListView().getAdapter().getCount() > 0);
        assertTrue(hasRow(inBinder, inBinder.getString(R.string.Mentions) + "(1)"));
    }

    @Test
    public void searchInABinderFindsAMessageAPageAndATodo() throws Exception {
        Hub.Board b = twoMemberBinder("Numbers");
        reply(b, "the quarterly numbers are in");
        asOther(RequestType.BOARD_REQUEST_CREATE_PAGE, BoardInfo.newBuilder().setId(b.id)
                .addPages(BoardPage.newBuilder().setName("Quarterly sheet").setClientUuid(java.util.UUID.randomUUID().toString())).build());
        asOther(RequestType.BOARD_REQUEST_CREATE_TODO, BoardInfo.newBuilder().setId(b.id)
                .addTodos(BoardTodo.newBuilder().setName("Quarterly review").setClientUuid(java.util.UUID.randomUUID().toString())).build());
        MainActivity main = mainScreen(b);

        MXSearchActivity.start(main, BinderModel.getInstance().getBoard(b.id));
        ActivityController<MXSearchActivity> c = Robolectric.buildActivity(MXSearchActivity.class, StandIn.started(MXSearchActivity.class)).setup();
        screens.add(c);
        TextView keyword = (TextView) c.get().findViewById(R.id.msb_keyword);
        android.widget.TabHost tabs = (android.widget.TabHost) c.get().findViewById(R.id.main_search_result_tabhost);
        String[][] wanted = {{"Messages", "ItemBinderFeed"}, {"Pages", "ItemBinderPage"}, {"Todo", "ItemBinderTodo"}};
        for (String[] tab : wanted) {
            tabs.setCurrentTabByTag(tab[0]);
            until("the " + tab[0] + " tab", () -> c.get().getSupportFragmentManager().findFragmentByTag(tab[0]) != null);
            keyword.setText("");
            keyword.setText("quarterly");
            ListFragment results = (ListFragment) c.get().getSupportFragmentManager().findFragmentByTag(tab[0]);
            until("a hit under " + tab[0], () -> {
                ListAdapter a = results.getListAdapter();
                for (int i = 0; a != null && i < a.getCount(); i++) {
                    Object o = a.getItem(i);
                    // a message's hit starts with its author's name
                    if (o instanceof SearchItem && tab[1].equals(String.valueOf(((SearchItem) o).itemType))
                            && (!tab[0].equals("Messages") || ((SearchItem) o).getLabel().startsWith("Jon Jay: "))) return true;
                }
                return false;
            });
        }
    }

    @Test
    public void aToDoFoundInTheBinderOpensItsDetails() throws Exception {
        Hub.Board b = twoMemberBinder("Reviews");
        asOther(RequestType.BOARD_REQUEST_CREATE_TODO, BoardInfo.newBuilder().setId(b.id)
                .addTodos(BoardTodo.newBuilder().setName("Quarterly review").setClientUuid(java.util.UUID.randomUUID().toString())).build());
        MXConversationActivity chat = openConversation(b);

        MXSearchActivity.start(chat, BinderModel.getInstance().getBoard(b.id));
        ActivityController<MXSearchActivity> c = Robolectric.buildActivity(MXSearchActivity.class, StandIn.started(MXSearchActivity.class)).setup();
        screens.add(c);
        android.widget.TabHost tabs = (android.widget.TabHost) c.get().findViewById(R.id.main_search_result_tabhost);
        tabs.setCurrentTabByTag("Todo");
        until("the Todo tab", () -> c.get().getSupportFragmentManager().findFragmentByTag("Todo") != null);
        ((TextView) c.get().findViewById(R.id.msb_keyword)).setText("quarterly");
        ListFragment results = (ListFragment) c.get().getSupportFragmentManager().findFragmentByTag("Todo");
        int[] at = {-1};
        until("the to-do's hit", () -> {
            ListAdapter a = results.getListAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (a.getItem(i) instanceof SearchItem && ((SearchItem) a.getItem(i)).itemType == SearchItem.ItemType.ItemBinderTodo) at[0] = i;
            }
            return at[0] >= 0;
        });
        tapRow(results.getListView(), at[0]);
        // the search closes and the binder's screen shows the to-do's details
        assertTrue(c.get().isFinishing());
        android.support.v4.widget.DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        TextView title = drawer.findViewById(R.id.title_text);
        frames(chat, "the to-do's details", () -> drawer.isDrawerOpen(android.view.Gravity.END) && shows(title)
                && "Quarterly review".equals(title.getText().toString()));
    }

    @Test
    public void binderEmailAddressShowsAndCopies() throws Exception {
        Hub.Board b = twoMemberBinder("Inbox");
        MXConversationActivity chat = openConversation(b);
        String address = b.info.getEmailAddress();
        assertTrue(address.contains("@"));

        tap(chat.findViewById(R.id.btn_binder_more));
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, StandIn.started(MXStackActivity.class)).setup();
        screens.add(c);
        UITableView table = find(c.get().getWindow().getDecorView(), UITableView.class);
        int[] at = {-1};
        until("the email row", () -> {
            for (int i = 0; i < rows(table); i++) {
                Object item = table.getAdapter().getItem(i);
                if (item instanceof TableItem && ((TableItem) item).getTitleResId() == R.string.Binder_Email_Address) at[0] = i;
            }
            return at[0] >= 0;
        });
        tapRow(table, at[0]);
        until("the binder's address", () -> {
            View shown = c.get().findViewById(R.id.tv_binder_email);
            return shown != null && address.equals(((TextView) shown).getText().toString());
        });

        tap(c.get().findViewById(R.id.btn_copy_to_clipboard));
        android.content.ClipboardManager clip = (android.content.ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(address, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void textSharedFromAnotherAppArrivesInThePickedBinder() throws Exception {
        Hub.Board b = twoMemberBinder("Clippings");
        reply(b, "post what you find here");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        // another app offers this one for a PDF and for pictures too
        assertEquals(MainActivity.class.getName(), SignUpLogInTest.routed(new Intent(Intent.ACTION_SEND).setType("application/pdf")).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), SignUpLogInTest.routed(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")).getComponent().getClassName());
        MXConversationActivity chat = pick(this, main, share(main, "an article worth reading"), b);
        until("the shared text in the binder", () -> {
            synchronized (hub) {
                return b.info.getFilesCount() == 1;
            }
        });
        assertEquals("an article worth reading", new String(hub.resource(b.info.getFiles(0).getId()).bytes, "UTF-8"));
        assertEquals(b.id, conversation(chat).getBoardModel().getBoardState().getBoardUid());
    }

    @Test
    public void aPdfAndPicturesSharedFromAnotherAppsProviderArriveInThePickedBinder() throws Exception {
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "org.other.files";
        provider.packageName = "org.other";
        Robolectric.buildContentProvider(OtherAppFiles.class).create(provider);
        Hub.Board b = twoMemberBinder("Scans");
        reply(b, "scans go here");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);

        pick(this, main, share(this, main, new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, OtherAppFiles.uri("report.pdf"))), b);
        until("the PDF in the binder", () -> files(b).contains("report.pdf"));
        ArrayList<android.net.Uri> pictures = new ArrayList<>();
        pictures.add(OtherAppFiles.uri("one.jpg"));
        pictures.add(OtherAppFiles.uri("two.jpg"));
        MXConversationActivity chat = pick(this, main, share(this, main, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, pictures)), b);
        until("the pictures in the binder", () -> files(b).containsAll(java.util.Arrays.asList("one.jpg", "two.jpg")));
        assertEquals(3, b.info.getFilesCount());
        assertEquals("bytes of two.jpg", new String(hub.resource(b.info.getFiles(2).getId()).bytes, "UTF-8"));
        assertEquals(b.id, conversation(chat).getBoardModel().getBoardState().getBoardUid());
        // the binder's files, opened again
        com.belrazo.binder.filedialog.FilesFragment shown = OpenBinderFilesTest.filesScreen(b);
        until("the files listed", () -> OpenBinderFilesTest.rows(shown).containsAll(java.util.Arrays.asList("file report.pdf", "file one.jpg", "file two.jpg")));
    }

    /** The position of the list's row that shows this text, drawn as the list draws it, or -1. */
    private static int rowShowing(android.widget.AbsListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    /** The texts that the view and the views in it show, one a line. */
    static String texts(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    /** The names of the binder's files on the stand-in. */
    private static List<String> files(Hub.Board b) {
        synchronized (hub) {
            List<String> names = new ArrayList<>();
            for (com.belrazo.proto.BelrazoMessages.FileInfo f : b.info.getFilesList()) names.add(f.getName());
            return names;
        }
    }

    /** Another app's file provider: as such providers do, it answers only the display name and size, and opens the file. */
    public static class OtherAppFiles extends android.content.ContentProvider {
        /** The files' bytes where a test gives them, by name; else "bytes of" the name. */
        static final java.util.Map<String, byte[]> given = new java.util.HashMap<>();

        static android.net.Uri uri(String name) {
            return android.net.Uri.parse("content://org.other.files/shared/" + name);
        }

        private static byte[] bytes(android.net.Uri uri) {
            return given.getOrDefault(uri.getLastPathSegment(), ("bytes of " + uri.getLastPathSegment()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String c : projection) {
                if (android.provider.OpenableColumns.DISPLAY_NAME.equals(c)) values.add(uri.getLastPathSegment());
                else if (android.provider.OpenableColumns.SIZE.equals(c)) values.add(bytes(uri).length);
                else continue;
                columns.add(c);
            }
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns.toArray(new String[0]));
            cursor.addRow(values.toArray());
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                java.io.File f = java.io.File.createTempFile("other", ".bin");
                java.nio.file.Files.write(f.toPath(), bytes(uri));
                return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        public boolean onCreate() { return true; }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Text shared from another app to the main screen: the binder picker that opens. */
    private ActivityController<MXStackActivity> share(ActivityController<MainActivity> main, String text) throws Exception {
        return share(this, main, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /** What another app shares, routed to the main screen: the binder picker that opens. */
    static ActivityController<MXStackActivity> share(Screens test, ActivityController<MainActivity> main, Intent outside) throws Exception {
        // as Android routes it: to the main screen, which shows on top (singleTop) and takes it as a new intent
        Intent shared = SignUpLogInTest.routed(outside);
        assertEquals(MainActivity.class.getName(), shared.getComponent().getClassName());
        main.newIntent(shared);
        ActivityController<MXStackActivity> picker = Robolectric.buildActivity(MXStackActivity.class, StandIn.started(MXStackActivity.class)).setup();
        test.screens.add(picker);
        return picker;
    }

    /** The binder picked in the picker, handed back to the main screen: the conversation that opens. */
    static MXConversationActivity pick(Screens test, ActivityController<MainActivity> main, ActivityController<MXStackActivity> picker, Hub.Board b) throws Exception {
        ListFragment binders = find(picker.get(), OpenInFragment.class);
        int[] at = {-1};
        until("the binder to pick", () -> {
            ListAdapter a = binders.getListAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (a.getItem(i) instanceof BoardState && b.id.equals(((BoardState) a.getItem(i)).getBoardUid())) at[0] = i;
            }
            return at[0] >= 0;
        });
        tapRow(binders.getListView(), at[0]);
        assertTrue(picker.get().isFinishing());
        shadowOf(main.get()).receiveResult(picker.getIntent(), shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        return test.openScreen(MXConversationActivity.class, StandIn.started(MXConversationActivity.class));
    }

    @Test
    public void aShareLeftAtThePickerLandsInNoBinderOpenedLater() throws Exception {
        Hub.Board b = twoMemberBinder("Elsewhere");
        reply(b, "hello");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        ActivityController<MXStackActivity> picker = share(main, "not for this binder");
        find(picker.get(), OpenInFragment.class);
        picker.get().onBackPressed();
        shadowOf(main.get()).receiveResult(picker.getIntent(), android.app.Activity.RESULT_CANCELED, null);

        // the user opens the binder from the list instead
        MXConversationActivity.openChat(main.get(), b.id, null);
        ActivityController<MXConversationActivity> chat = Robolectric.buildActivity(MXConversationActivity.class, StandIn.started(MXConversationActivity.class)).setup();
        screens.add(chat);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        until("binder loaded", () -> conversation(chat.get()).getBoardModel().isOpen());
        long end = System.currentTimeMillis() + 2000;
        until("a while", () -> System.currentTimeMillis() > end);
        assertEquals(0, b.info.getFilesCount());
        // nor does it go with the next share into the binder picked for that
        pick(this, main, share(main, "for this binder"), b);
        until("the next share in the binder", () -> b.info.getFilesCount() > 0);
        long settled = System.currentTimeMillis() + 1000;
        until("a while", () -> System.currentTimeMillis() > settled);
        assertEquals(1, b.info.getFilesCount());
        assertEquals("for this binder", new String(hub.resource(b.info.getFiles(0).getId()).bytes, "UTF-8"));
    }

    @Test
    public void aVerifiedMembersProfileDoesNotSayNotVerified() throws Exception {
        Hub.Board b = twoMemberBinder("Faces");
        tap(openConversation(b).findViewById(R.id.btn_binder_more));
        ViewGroup strip = (ViewGroup) openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class)).findViewById(R.id.member_group);
        until("Jon in the member strip", () -> avatar(strip, "Jon Jay") != null);
        tap(avatar(strip, "Jon Jay"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.Profile));

        TextView status = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class)).findViewById(R.id.tv_status);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(status.getText().toString(), status.isShown() && status.getText().toString().contains(status.getContext().getString(R.string.Not_Verified)));
    }

    /** The member strip's avatar that names this member, or null. */
    private static View avatar(ViewGroup strip, String name) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView v = (TextView) strip.getChildAt(i).findViewById(R.id.tv_member_name);
            if (v != null && name.equals(v.getText().toString())) return strip.getChildAt(i);
        }
        return null;
    }

    /**
     * A user push's favorites and mentions: one already held (by sequence) is replaced, a new one
     * added, and each goes on as a change; pushes without them leave the held ones.
     */
    @Test
    public void userPushesMergeFavoritesAndMentionsBySequence() {
        com.belrazo.proto.BelrazoMessages.BoardMeta held = com.belrazo.proto.BelrazoMessages.BoardMeta.newBuilder().setSequence(1)
                .setBoard(BoardInfo.newBuilder().setId("B1")).build();
        UserInfo.Builder user = UserInfo.newBuilder().setId("U1").setRevision(1).addFavorites(held)
                .addMentions(com.belrazo.proto.BelrazoMessages.ResourceInfo.newBuilder().setSequence(1));
        UserInfo.Builder changes = UserInfo.newBuilder();
        com.belrazo.binder.offline.OfflineMerger.mergeUser(UserInfo.newBuilder().setId("U1").setRevision(2)
                .addFavorites(held.toBuilder().setDeleted(true)).addFavorites(held.toBuilder().setSequence(2))
                .addMentions(com.belrazo.proto.BelrazoMessages.ResourceInfo.newBuilder().setSequence(2)).build(), user, changes);

        assertEquals(2, user.getFavoritesCount());
        assertTrue(user.getFavorites(0).getDeleted());
        assertEquals(2, user.getFavorites(1).getSequence());
        assertEquals(2, user.getMentionsCount());
        assertEquals(2, changes.getFavoritesCount());
        assertEquals(1, changes.getMentionsCount());

        UserInfo.Builder none = UserInfo.newBuilder();
        com.belrazo.binder.offline.OfflineMerger.mergeUser(UserInfo.newBuilder().setId("U1").setRevision(3).build(), user, none);
        assertEquals(2, user.getFavoritesCount());
        assertEquals(0, none.getFavoritesCount() + none.getMentionsCount());
    }

    // ---- helpers

    /** The fragment of this type that the activity shows. */
    private static <T extends Fragment> T find(android.support.v4.app.FragmentActivity a, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        until(type.getSimpleName(), () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The first view of this type in v (v itself included). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types a message and sends it; answers its row once the binder has it. */
    private static FeedItem post(MXConversationActivity chat, String text) throws Exception {
        TextView input = (TextView) chat.findViewById(R.id.et_input);
        input.setText(text);
        // the input bar's send (a chat row has a btn_send of its own)
        tap(((View) input.getParent()).findViewById(R.id.btn_send));
        return shown(chat, text);
    }

    /** The row of the message with this text, once the open list shows it from the binder. */
    private static FeedItem shown(MXConversationActivity chat, String text) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until("the message on the binder", () -> at(list, text) >= 0);
        return (FeedItem) list.getAdapter().getItem(at(list, text));
    }

    private static int at(ListView list, String text) {
        for (int i = 0; i < rows(list); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof FeedItem && ((FeedItem) o).getFeed() != null && ((FeedItem) o).getFeed().getSequence() > 0
                    && ((FeedItem) o).getFeed().getComment() != null && text.equals(((FeedItem) o).getFeed().getComment().getText())) return i;
        }
        return -1;
    }

    /** Holds the message's row, as a user does, and taps the item of this title in the menu that opens. */
    private static void longPress(MXConversationActivity chat, String text, int title) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        String wanted = chat.getString(title);
        until(wanted + " on the message's menu", () -> {
            list.setSelection(at(list, text));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View row = list.getChildAt(at(list, text) - list.getFirstVisiblePosition());
            return longPressPick(row, wanted);
        });
    }

    /** The search screen (of one binder, or of all with null) and the result list of one category row. */
    private ListFragment openCategory(android.app.Activity from, BoardState binder, int title) throws Exception {
        MXSearchActivity.start(from, binder);
        ActivityController<MXSearchActivity> c = Robolectric.buildActivity(MXSearchActivity.class, StandIn.started(MXSearchActivity.class)).setup();
        screens.add(c);
        ListView categories = (ListView) c.get().findViewById(R.id.main_search_result_listview);
        String name = c.get().getString(title);
        int[] at = {-1};
        until("the category " + name, () -> {
            for (int i = 0; i < rows(categories); i++) {
                View v = categories.getAdapter().getView(i, null, categories);
                if (((TextView) v.findViewById(R.id.tv_title)).getText().toString().startsWith(name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        tapRow(categories, at[0]);
        until("the category's list", () -> c.get().getSupportFragmentManager().findFragmentById(R.id.stack_container) != null);
        return (ListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.stack_container);
    }

    private Hub.Account other;
    /** The main screen that the test opened last. */
    private MainActivity main;

    /** A logged-in account with a binder that a second member (Jon Jay) shares. */
    private Hub.Board twoMemberBinder(String name) throws Exception {
        int n = ++accounts;
        Hub.Board b = ChatTest.loggedInWithBinder("conv" + n + "@example.com", name);
        other = hub.signUp(UserInfo.newBuilder().setEmail("jon" + n + "@example.com").setPassword("s3cret")
                .setFirstName("Jon").setLastName("Jay").build());
        // Jon follows the verification link of his sign-up
        new java.net.URL(StandIn.verificationLink(other.email)).openStream().close();
        hub.addMember(b, other, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(b.ownerId);
        return b;
    }

    /** The other member's message, as the stand-in takes it from that member's app. */
    private void reply(Hub.Board b, String text) {
        asOther(RequestType.BOARD_REQUEST_CREATE_COMMENT, BoardInfo.newBuilder().setId(b.id).addComments(Comment.newBuilder().setText(text)).build());
    }

    /** A request of the other member's app, as the stand-in answers it. */
    private void asOther(RequestType type, BoardInfo board) {
        Hub.Peer app = new Hub.Peer() {
            public String userId() { return other.id; }
            public String token() { return null; }
            public void signedIn(String userId, String token) { }
            public boolean follows(String key) { return false; }
            public void follow(String key, boolean on) { }
            public void send(com.belrazo.proto.BelrazoMessages.Response response) { }
        };
        Response r = new Handler(hub).handle(app, new Req(OfflineRequest.newBuilder().setRequestType(type).setBoard(board).build()));
        assertEquals(ResponseCode.RESPONSE_SUCCESS, r.getCode());
    }

    /** The main screen, once it lists the binder. */
    private MainActivity mainScreen(Hub.Board b) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        return main = c.get();
    }

    /** The main screen, then the binder opened from it as the binder list does. */
    private MXConversationActivity openConversation(Hub.Board b) throws Exception {
        MXConversationActivity.openChat(mainScreen(b), b.id, null);
        Intent i = StandIn.started(MXConversationActivity.class);
        ActivityController<MXConversationActivity> c = Robolectric.buildActivity(MXConversationActivity.class, i).setup();
        screens.add(c);
        // the screen follows its binder half a second after it opens (AbsConversationFragment.initBoardViewModel)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        until("binder loaded", () -> conversation(c.get()).getBoardModel() != null
                && conversation(c.get()).getBoardModel().getBoardState() != null);
        until("binder writable", () -> conversation(c.get()).getBoardModel().isOpen());
        return c.get();
    }

    static AbsConversationFragment conversation(MXConversationActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return (AbsConversationFragment) f;
    }

    /** StandIn.until, letting the screens' delayed posts run as time goes by. */
    static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        StandIn.until(what, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return done.call();
        });
    }

    private static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount();
    }
}
