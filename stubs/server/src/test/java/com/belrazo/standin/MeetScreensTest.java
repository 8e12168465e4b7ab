package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.view.WindowManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import com.belrazo.binder.board.BinderTypes.ParticipantStatus;
import com.belrazo.binder.livemeet.MXMeetIndicatorFloatView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import org.robolectric.shadows.ShadowToast;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.conversation.MeetRingManager;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import android.widget.TextView;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.proto.BelrazoMessages.AudioStatus;
import com.belrazo.proto.BelrazoMessages.RecordingStatusCode;
import java.util.ArrayList;
import com.belrazo.binder.livemeet.MeetJoinFragment;
import com.belrazo.binder.livemeet.ParticipantGridAdapter;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.livemeet.MeetRingActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.Roster;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import android.os.Bundle;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.meet.ScheduleMeetFragment;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import java.util.Arrays;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.meet.AttendeeAdapter;
import com.belrazo.binder.meet.MeetInfoFragment;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;
import com.belrazo.binder.widget.uitableview.view.SwitchTableCell;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;
import java.lang.reflect.Field;
import android.widget.ListView;
import android.widget.GridView;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import android.widget.PopupMenu;
import android.net.Uri;
import android.os.Environment;
import java.io.File;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.meet.MeetDayAdapter;
import com.belrazo.binder.meet.MeetListFragment;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The meet screens against the stand-in: the meet list, meeting info, scheduling, joining, ringing, the meeting. */
@RunWith(RobolectricTestRunner.class)
public class MeetScreensTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @Before
    public void meetManager() throws Exception {
        StandIn.meetManagerOfThisApplication();
        // nothing rings, as in a new process: a ring whose screen an earlier test never showed keeps its meeting as the one that
        // Accept joins (MeetRingManager.setSession, the first one kept)
        java.lang.reflect.Field ring = MeetRingManager.class.getDeclaredField("instance");
        ring.setAccessible(true);
        ring.set(null, null);
    }

    private static void logIn(String email, String first) throws Exception {
        if (hub.accountByEmail(email) == null) {
            hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("pw").setFirstName(first).setLastName("Screens").build());
        }
        StandIn.logIn(email, "pw");
    }

    /** A stack activity showing the fragment, as UiUtils.startStackActivity opens it. */
    private static MXStackActivity open(Class<?> fragment) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class).putExtra("primary_fragment_clazz", fragment.getName());
        MXStackActivity a = Robolectric.buildActivity(MXStackActivity.class, i).setup().get();
        // the screens' delayed work (the meet list loads 600 ms after it opens)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return a;
    }

    static void schedule(String topic, long start) {
        MeetScheduler scheduler = MeetScheduler.getInstance();
        scheduler.setTopic(topic);
        scheduler.setStartDate(new Date(start));
        scheduler.setEndDate(new Date(start + 3600_000L));
        scheduler.submitMeet(false, false);
    }

    /**
     * The meet list's row for the topic, or -1, looked for as a user does: on the week of the app's meeting of the topic, that
     * the list's previous- or next-week control turns to (a meeting an hour ahead falls in the next week in a week's last hour).
     */
    private static int row(ListView list, String topic) {
        BoardState meet = listed(topic);
        MeetDayAdapter week = (MeetDayAdapter) list.getAdapter();
        long start = meet == null ? 0 : meet.getSessionStartTime();
        if (start > week.getEnd().getTime() || start > 0 && start < week.getBegin().getTime()) {
            tap(list.getRootView().findViewById(start > week.getEnd().getTime() ? R.id.btn_next : R.id.btn_prev));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (topic.equals(((BoardState) list.getAdapter().getItem(i)).getBoardName())) return i;
        }
        return -1;
    }

    static void end() throws Exception {
        MeetManager.endMeet(null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
        until("the meeting ended", () -> !MeetManager.isMeetStarted());
    }

    @Test
    public void ownerStartsScheduledMeetingFromItsRowAndItStaysListedUntilItEnds() throws Exception {
        logIn("ora@meetscreens.example", "Ora");
        long start = System.currentTimeMillis() + 3600_000L;
        schedule("Planning", start);
        startFromRow(this, "Planning");
        ListView list = (ListView) meetList.findViewById(android.R.id.list);
        until("the running meeting on the list", () -> row(list, "Planning") >= 0
                && ((BoardState) list.getAdapter().getItem(row(list, "Planning"))).isStarted());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(meetList.getString(R.string.Join_Now), ((Button) shown(list, "Planning").findViewById(R.id.btn_action)).getText().toString());
        // it ends as scheduled
        String times = ((TextView) shown(list, "Planning").findViewById(R.id.tv_scheduled_time)).getText().toString();
        assertTrue(times, times.contains(DateUtils.formatDateTime(meetList, start + 3600_000L, DateUtils.FORMAT_SHOW_TIME)));
        end();
        until("the ended meeting off the list", () -> row(list, "Planning") < 0);
    }

    @Test
    public void aMeetingStartedAtOnceReadsOnlyItsStartOnTheMeetList() throws Exception {
        logIn("ned@meetscreens.example", "Ned");
        Other host = new Other("ola@meetscreens.example", "Ola");
        String number = host.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setTopic("Huddle").build()).getSessionPayload();
        host.send(RequestType.SESSION_REQUEST_INVITE, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setUser(UserInfo.newBuilder().setEmail("ned@meetscreens.example"))).build());
        for (int i = 0; i < 2; i++) {
            ListView list = (ListView) open(MeetListFragment.class).findViewById(android.R.id.list);
            TextView times = (TextView) shown(list, "Huddle").findViewById(R.id.tv_scheduled_time);
            BoardState meet = (BoardState) list.getAdapter().getItem(row(list, "Huddle"));
            assertTrue(times.isShown() && meet.isStarted());
            assertEquals(DateUtils.formatDateTime(list.getContext(), meet.getSessionStartTime(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME), times.getText().toString());
        }
        host.close();
    }

    /** The first view under v of the class, or null. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || (v instanceof TextTableCell && text.equals(((TextTableCell) v).getTitle())))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the app's last confirm dialog (an MXAlertDialog screen) with its positive button. */
    static void confirm() throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(MXAlertDialog.class.getName())) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MXAlertDialog.class, i).setup();
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static BoardState listed(String topic) {
        for (BoardState b : BinderManager2.getInstance().getBinders()) if (topic.equals(b.getBoardName())) return b;
        return null;
    }

    @Test
    public void meetingInfoShowsTimesAndAgendaAfterItsSyncAndDeleteRemovesTheMeeting() throws Exception {
        logIn("ida@meetscreens.example", "Ida");
        BinderManager2.getInstance().initialize();
        long start = (System.currentTimeMillis() / 60_000L + 120) * 60_000L;
        MeetScheduler.getInstance().setAgenda("Roadmap");
        schedule("Review", start);
        until("the meeting listed", () -> listed("Review") != null);
        MeetInfoFragment info = info("Review", session -> true);
        MXStackActivity a = (MXStackActivity) info.getActivity();
        BinderSession session = controller(info);

        View root = info.getView();
        until("the meeting's times and agenda shown", () -> find(root, DateTimeRowView.class, a.getString(R.string.Starts)).getTimeInMillis() == start
                && find(root, DateTimeRowView.class, a.getString(R.string.Ends)).getTimeInMillis() == start + 3600_000L
                && "Roadmap".equals(((EditText) root.findViewById(R.id.tv_agenda)).getText().toString()));

        // the link row shows and shares the meeting's number, which another user joins with
        String number = hub.board(session.getLabel()).meet.getSessionKey();
        TextTableCell link = find(root, TextTableCell.class, number);
        assertEquals(a.getString(R.string.Meet_Link), link.getSubtitle());
        tap(link);
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_SEND.equals(shared.getAction())) shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(number, shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(find(a.getWindow().getDecorView(), TextTableCell.class, a.getString(R.string.Delete_Meet)));
        confirm();
        String id = session.getLabel();
        until("the meeting off the list", () -> listed("Review") == null);
        assertEquals("the owner deletes the meeting", null, hub.board(id));
    }

    /** The info screen of the listed meeting of this topic, opened, once it has synced the meeting's binder and that binder meets this. */
    private static MeetInfoFragment info(String topic, java.util.function.Predicate<BinderSession> synced) throws Exception {
        MeetInfoFragment.setMeet(listed(topic));
        MXStackActivity a = open(MeetInfoFragment.class);
        MeetInfoFragment info = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof MeetInfoFragment) info = (MeetInfoFragment) f;
        BinderSession session = controller(info);
        until("the meeting's binder synced", () -> topic.equals(session.getKey()) && synced.test(session));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return info;
    }

    /** The info screen's meeting binder. */
    private static BinderSession controller(MeetInfoFragment info) throws Exception {
        Field c = MeetInfoFragment.class.getDeclaredField("controller");
        c.setAccessible(true);
        return (BinderSession) c.get(info);
    }

    private static String property(Hub.Board b, String name) {
        for (com.belrazo.proto.BelrazoMessages.BoardProperty p : b.info.getPropertiesList()) if (name.equals(p.getName())) return p.getValue();
        return null;
    }

    /** A meeting scheduled to record from its start and already over: Done on its info screen, which shows no auto-record switch then, keeps it recording. */
    @Test
    public void doneOnTheInfoOfAnEndedMeetingKeepsItsAutoRecord() throws Exception {
        logIn("rex@meetscreens.example", "Rex");
        BinderManager2.getInstance().initialize();
        long start = (System.currentTimeMillis() / 60_000L - 180) * 60_000L;
        MeetScheduler scheduler = MeetScheduler.getInstance();
        scheduler.setTopic("Recorded");
        scheduler.setStartDate(new Date(start));
        scheduler.setEndDate(new Date(start + 3600_000L));
        scheduler.submitMeet(false, true);
        until("the meeting listed", () -> listed("Recorded") != null);
        MeetInfoFragment info = info("Recorded", BinderSession::isRecordingOnStart);
        String id = controller(info).getLabel();
        tap(info.getActivity().findViewById(R.id.btn_right_text));
        // a meeting scheduled after it: the stand-in has had the Done's changes before it
        schedule("Later", System.currentTimeMillis() + 3600_000L);
        until("the next meeting listed", () -> listed("Later") != null);
        assertEquals("still recorded from its start", "1", property(hub.board(id), "START_WITH_RECORDING"));
    }

    /**
     * A meeting put into the device's calendar from its info screen (Add to calendar, Done) while it was to come, then started:
     * Done on its info screen, which shows no calendar switch then, leaves the event in the calendar.
     */
    @Test
    public void doneOnTheInfoOfAStartedMeetingLeavesItsCalendarEvent() throws Exception {
        DeviceCalendar calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create(android.provider.CalendarContract.AUTHORITY).get();
        logIn("cal@meetscreens.example", "Cal");
        BinderManager2.getInstance().initialize();
        // scheduled with the schedule screen's Add to calendar off
        MeetScheduler.getInstance().setEnabled(false);
        schedule("Standup", System.currentTimeMillis() + 3600_000L);
        until("the meeting listed", () -> listed("Standup") != null);
        MeetInfoFragment info = info("Standup", session -> true);
        View root = info.getView();
        tap(find(root, SwitchTableCell.class, info.getString(R.string.Add_to_calendar)).getSwitch());
        tap(info.getActivity().findViewById(R.id.btn_right_text));
        until("the meeting's event in the device's calendar", () -> calendar.events.size() == 1);
        String event = calendar.events.get(0);
        startFromRow(this, "Standup");
        until("the meeting started on the list", () -> listed("Standup").isStarted());
        MeetInfoFragment started = info("Standup", session -> true);
        assertNull("no calendar switch on a started meeting's info", find(started.getView(), SwitchTableCell.class, null));
        tap(started.getActivity().findViewById(R.id.btn_right_text));
        until("the meeting's event still in the device's calendar", () -> calendar.events.equals(Arrays.asList(event)));
        end();
    }

    /** The device's calendar: one calendar, and the locations of the events put into it, by which an event is found and deleted. */
    public static class DeviceCalendar extends android.content.ContentProvider {
        final List<String> events = new CopyOnWriteArrayList<>();

        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_id"});
            if (u.getPath().startsWith("/calendars")) c.addRow(new Object[] {1L});
            else if (args != null && events.contains(args[0])) c.addRow(new Object[] {events.indexOf(args[0]) + 1L});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) {
            events.add(v.getAsString(android.provider.CalendarContract.Events.EVENT_LOCATION));
            return android.content.ContentUris.withAppendedId(u, events.size());
        }
        public int delete(Uri u, String where, String[] args) { return events.remove(args[0]) ? 1 : 0; }
        public int update(Uri u, android.content.ContentValues v, String where, String[] args) { return 0; }
    }

    /** The meeting info screen's attendee tile of this contact (AttendeeAdapter.ADD_ITEM: the invite tile), or null. */
    private static View attendee(MXStackActivity info, Object contact) {
        ViewGroup tiles = (ViewGroup) info.findViewById(R.id.attendees_group);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            Object h = tiles.getChildAt(i).getTag();
            if (h instanceof AttendeeAdapter.ViewHolder && (contact.equals(((AttendeeAdapter.ViewHolder) h).contact)
                    || contact.equals(((AttendeeAdapter.ViewHolder) h).name.getText().toString()))) return tiles.getChildAt(i);
        }
        return null;
    }

    @Test
    public void anAttendeeAddedInMeetingInfoIsInvitedToTheMeeting() throws Exception {
        Other eve = new Other("eve@meetscreens.example", "Eve");
        logIn("dan@meetscreens.example", "Dan");
        BinderManager2.getInstance().initialize();
        schedule("Offsite", System.currentTimeMillis() + 7200_000L);
        until("the meeting listed", () -> listed("Offsite") != null);
        MeetInfoFragment.setMeet(listed("Offsite"));
        MXStackActivity info = open(MeetInfoFragment.class);
        until("the invite tile", () -> attendee(info, AttendeeAdapter.ADD_ITEM) != null);
        tap(attendee(info, AttendeeAdapter.ADD_ITEM));
        openScreen(MXInviteActivity.class, StandIn.started(MXInviteActivity.class));
        // the invite screen made again, as on a rotation: the address picked then shows in its strip of chosen people
        MXInviteActivity invite = (MXInviteActivity) screens.get(screens.size() - 1).recreate().get();
        ((EditText) invite.findViewById(R.id.search_query)).setText("eve@meetscreens.example");
        tapRow((ListView) invite.findViewById(android.R.id.list), 0);
        assertEquals(1, ((ViewGroup) invite.findViewById(R.id.layout_avatar)).getChildCount());
        tap(invite.findViewById(R.id.btn_right_text));
        until("invited, and told so on their client", () -> invitedTo("eve@meetscreens.example", "Offsite") && offered(eve, "Offsite"));
        MeetInfoFragment.setMeet(listed("Offsite"));
        MXStackActivity again = open(MeetInfoFragment.class);
        until("the attendee on the reopened screen", () -> shows(attendee(again, "Eve")));
        eve.close();
    }

    /** A stack activity showing the fragment with its arguments. */
    private static MXStackActivity open(Class<?> fragment, Bundle args) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class)
                .putExtra("primary_fragment_clazz", fragment.getName()).putExtra("primary_fragment_args", args);
        MXStackActivity a = Robolectric.buildActivity(MXStackActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return a;
    }

    private static boolean invitedTo(String email, String topic) {
        for (UserBoard.Builder ub : hub.accountByEmail(email).boards.values()) {
            if (!ub.getIsDeleted() && topic.equals(ub.getBoard().getName())) return true;
        }
        return false;
    }

    @Test
    public void meetingScheduledWithATypedTopicReachesAMemberPickedByNameAndATypedAddress() throws Exception {
        Hub.Board crew = ChatTest.loggedInWithBinder("sam@meetscreens.example", "Crew");
        Hub.Account pia = hub.signUp(UserInfo.newBuilder().setEmail("pia@meetscreens.example").setPassword("pw")
                .setFirstName("Pia").setName("Pia Invitee").build());
        hub.signUp(UserInfo.newBuilder().setEmail("quinn@meetscreens.example").setPassword("pw").setFirstName("Quinn").build());
        hub.addMember(crew, pia, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushMembers(crew);
        BoardController binder = ChatTest.open(crew);
        Member[] picked = new Member[1];
        until("the member listed", () -> {
            for (Member m : binder.getSession().getSummaries()) if ("pia@meetscreens.example".equals(m.getEmail())) picked[0] = m;
            return picked[0] != null;
        });
        // the binder's meet options pick the member by name; the invite screen takes a typed address
        ContactItem<Object> typed = new ContactItem<Object>();
        typed.setContact("quinn@meetscreens.example");
        MeetScheduler.getInstance().addContacts(Arrays.<ContactItem<?>>asList(new ContactItem<Member>(picked[0]), typed));
        Bundle args = new Bundle();
        args.putInt("schedule_type", 1);
        MXStackActivity a = open(ScheduleMeetFragment.class, args);

        TextTableCell topic = find(a.getWindow().getDecorView(), TextTableCell.class, a.getString(R.string.Meet_Topic));
        assertEquals("the user's name in the default topic", a.getString(R.string._Meet, AccountManager.getInstance().getDisplayName()), topic.getSubtitle());
        assertFalse(topic.getSubtitle().contains(AccountManager.getInstance().getUserId()));
        tap(topic);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(editor.getWindow().getDecorView(), EditText.class, null).setText("Budget review");
        tap(editor.getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Budget review", topic.getSubtitle());

        tap(a.findViewById(R.id.btn_right_text));
        until("both invitees reached", () -> invitedTo("pia@meetscreens.example", "Budget review")
                && invitedTo("quinn@meetscreens.example", "Budget review"));
    }

    /** The grid's cell of the member of this name, laid out whole, waited for. */
    private static View cell(GridView grid, String name) throws Exception {
        return cell(grid, R.id.tv_member_name, name);
    }

    /** The grid's cell whose view of this id reads the name, laid out whole, waited for. */
    private static View cell(GridView grid, int nameView, String name) throws Exception {
        View[] found = new View[1];
        ConversationScreensTest.until(name + " on the grid", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (name.equals(((TextView) grid.getChildAt(i).findViewById(nameView)).getText().toString())) found[0] = grid.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aBindersMeetTabListsItsMembersAndSchedulesAMeetingForThoseTicked() throws Exception {
        logIn("kit@meetscreens.example", "Kit");
        Hub.Account kit = hub.accountByEmail("kit@meetscreens.example");
        Hub.Board desk = hub.createBoard(kit, BoardInfo.newBuilder().setName("Desk").build());
        for (String first : new String[] {"Lou", "Max"}) {
            hub.addMember(desk, hub.signUp(UserInfo.newBuilder().setEmail(first.toLowerCase() + "@meetscreens.example").setPassword("pw")
                    .setFirstName(first).setName(first + " Member").build()), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        }
        hub.feed(desk, kit, FeedType.FEED_BOARD_CREATE);
        hub.pushUser(kit.id);
        MXConversationActivity binder = meetTab(desk);

        // the members, all ticked: Max's tap unticks him
        GridView grid = (GridView) binder.findViewById(R.id.meet_container).findViewById(android.R.id.list);
        assertTrue(((CheckBox) cell(grid, "Lou Member").findViewById(R.id.cb_indicator)).isChecked());
        View max = cell(grid, "Max Member");
        assertTrue(max.isShown() && ((CheckBox) max.findViewById(R.id.cb_indicator)).isChecked());
        tapRow(grid, grid.getPositionForView(max));
        assertFalse(((CheckBox) cell(grid, "Max Member").findViewById(R.id.cb_indicator)).isChecked());
        String topic = ((TextView) binder.findViewById(R.id.tv_meet_topic)).getText().toString();
        View schedule = binder.findViewById(R.id.btn_schedule_meet);
        assertTrue(schedule.isShown());
        tap(schedule);
        View done = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class)).findViewById(R.id.btn_right_text);
        assertTrue(done.isShown());
        tap(done);
        until("Lou invited", () -> invitedTo("lou@meetscreens.example", topic));
        assertFalse(invitedTo("max@meetscreens.example", topic));
        // the meet list, reopened, lists it
        ListView meetings = (ListView) open(MeetListFragment.class).findViewById(android.R.id.list);
        assertTrue(shown(meetings, topic).isShown());
    }

    /** The binder opened from its row on the main screen: its Meet tab, tapped. */
    private MXConversationActivity meetTab(Hub.Board desk) throws Exception {
        MainActivity main = openScreen(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        until("the timeline", () -> main.findViewById(android.R.id.list) instanceof ListView);
        ListView binders = (ListView) main.findViewById(android.R.id.list);
        int[] at = {-1};
        until("the binder's row", () -> {
            for (int i = 0; binders.getAdapter() != null && i < binders.getAdapter().getCount(); i++) {
                if (binders.getAdapter().getItem(i) instanceof BoardState && desk.info.getName().equals(((BoardState) binders.getAdapter().getItem(i)).getName())) at[0] = i;
            }
            return at[0] >= 0 && binders.getChildAt(at[0] - binders.getFirstVisiblePosition()) != null;
        });
        tapRow(binders, at[0]);
        MXConversationActivity binder = openScreen(MXConversationActivity.class, StandIn.started(MXConversationActivity.class));
        View tab = binder.findViewById(R.id.btn_meet);
        until("the meet tab", tab::isShown);
        tap(tab);
        return binder;
    }

    /** Whether the other user's client was last told of a binder of this name on their list. */
    private static boolean offered(Other o, String name) {
        return o.user != null && o.user.getUserBoardList().stream().anyMatch(ub -> !ub.getIsDeleted() && name.equals(ub.getBoard().getName()));
    }

    @Test
    public void meetNowOnABindersMeetTabInvitesItsMemberWhoShowsOnTheMeetingsGrid() throws Exception {
        // the binder is there when the user logs in
        Hub.Account meg = hub.signUp(UserInfo.newBuilder().setEmail("meg@meetscreens.example").setPassword("pw").setFirstName("Meg").build());
        Hub.Board corner = hub.createBoard(meg, BoardInfo.newBuilder().setName("Corner").build());
        Other nia = new Other("nia@meetscreens.example", "Nia");
        hub.addMember(corner, hub.accountByEmail("nia@meetscreens.example"), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.feed(corner, meg, FeedType.FEED_BOARD_CREATE);
        logIn("meg@meetscreens.example", "Meg");
        MXConversationActivity binder = meetTab(corner);
        GridView members = (GridView) binder.findViewById(R.id.meet_container).findViewById(android.R.id.list);
        assertTrue(((CheckBox) cell(members, "Nia").findViewById(R.id.cb_indicator)).isChecked());
        String topic = ((TextView) binder.findViewById(R.id.tv_meet_topic)).getText().toString();
        tap(binder.findViewById(R.id.btn_start_meet));
        until("the meeting started", MeetScreensTest::inProgress);
        LiveMeetActivity meeting = openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
        until("the member invited, and told so on their client", () -> invitedTo("nia@meetscreens.example", topic) && offered(nia, topic));
        View invitee = cell((GridView) meeting.findViewById(R.id.meet_control_container).findViewById(android.R.id.list), R.id.tv_username, "Nia");
        assertTrue(shows(invitee));
        end();
        nia.close();
    }

    @Test
    public void anAddressTypedOnTheMeetingsInviteScreenIsInvitedAndShowsOnTheGridOnceUntilTheyJoin() throws Exception {
        logIn("cal@meetscreens.example", "Cal");
        schedule("Kickoff", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Kickoff");
        Other cyd = new Other("cyd@meetscreens.example", "Cyd");
        GridView grid = grid(meeting);
        until("the grid's invite cell", () -> grid.getCount() > 0 && grid.getItemAtPosition(grid.getCount() - 1) == ParticipantGridAdapter.inviteItem);
        tapRow(grid, grid.getCount() - 1);
        MXInviteActivity invite = openScreen(MXInviteActivity.class, StandIn.started(MXInviteActivity.class));
        ((EditText) invite.findViewById(R.id.search_query)).setText("cyd@meetscreens.example");
        tapRow((ListView) invite.findViewById(android.R.id.list), 0);
        tap(invite.findViewById(R.id.btn_right_text));
        until("invited, and told so on their client", () -> invitedTo("cyd@meetscreens.example", "Kickoff") && offered(cyd, "Kickoff"));
        assertTrue(shows(cell(grid, R.id.tv_username, "Cyd")));

        // the screen reopened, the invitee stays; unanswered (half a minute into the meeting), their cell offers Invite again
        LiveMeetActivity reopened = reopened(meeting);
        GridView again = grid(reopened);
        assertEquals(1, cells(again, "Cyd"));
        for (long deadline = System.currentTimeMillis() + 60_000; !inState(again, "Cyd", ParticipantStatus.NO_RESPONSE); Thread.sleep(20)) {
            assertTrue("timed out waiting for no answer from Cyd", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tapRow(again, position(again, "Cyd"));
        tap(R.string.Invite_again);
        until("invited again, waiting for their answer", () -> inState(again, "Cyd", ParticipantStatus.WAIT_FOR_RESPONSE));
        for (long until = System.currentTimeMillis() + 3000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, cells(again, "Cyd"));
        GridView third = grid(reopened(reopened));
        assertEquals(1, cells(third, "Cyd"));
        // until they answer: they join
        cyd.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        until("the invitee joined, once on the grid", () -> inState(third, "Cyd", ParticipantStatus.JOINED) && cells(third, "Cyd") == 1);
        end();
        cyd.close();
    }

    private static GridView grid(LiveMeetActivity meeting) {
        return (GridView) meeting.findViewById(R.id.meet_control_container).findViewById(android.R.id.list);
    }

    /**
     * The meeting's screen left for its floating indicator (it finishes, and goes), the main screen opened, and the meeting's
     * screen reopened by a tap on the indicator.
     */
    private LiveMeetActivity reopened(LiveMeetActivity meeting) throws Exception {
        tap(meeting.findViewById(R.id.btn_switch_to_floating));
        for (ActivityController<?> c : new ArrayList<>(screens)) {
            if (c.get() == meeting) {
                c.pause().stop().destroy();
                screens.remove(c);
            }
        }
        openScreen(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View[] indicator = new View[1];
        until("the meeting's floating indicator", () -> {
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) if (v instanceof MXMeetIndicatorFloatView && shows(v.findViewById(R.id.layout_mask))) indicator[0] = v;
            return indicator[0] != null;
        });
        tap(indicator[0].findViewById(R.id.layout_mask));
        return openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
    }

    /** The grid's position of the entry of this first name, or -1. */
    private static int position(GridView grid, String first) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object e = grid.getItemAtPosition(i);
            if (e instanceof BoardEntry && e != ParticipantGridAdapter.inviteItem && first.equals(((BoardEntry) e).getFirstName())) return i;
        }
        return -1;
    }

    /** Whether the grid's entry of this first name is in this state and its cell shows. */
    private static boolean inState(GridView grid, String first, ParticipantStatus state) {
        int at = position(grid, first);
        return at >= 0 && ((BoardEntry) grid.getItemAtPosition(at)).getJoinState() == state && shows(grid.getChildAt(at - grid.getFirstVisiblePosition()));
    }

    /** How many of the grid's cells read this name. */
    private static int cells(GridView grid, String name) throws Exception {
        cell(grid, R.id.tv_username, name);
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_username)).getText().toString())) n++;
        }
        return n;
    }

    /** Another user's own client on the stand-in's socket: its answers and the pushes it gets. */
    static final class Other extends WebSocketClient {
        final BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
        final List<SessionInfo> sessions = new CopyOnWriteArrayList<>();
        /** The meeting binder's pages, as last pushed, less those marked deleted (a client drops them). */
        volatile List<BoardPage> pages = new ArrayList<>();
        /** The meeting binder's chat lines, as last pushed. */
        volatile List<Comment> comments = new ArrayList<>();
        /** The user, as last pushed. */
        volatile UserInfo user;
        private int seq;

        Other(String email, String first) throws Exception {
            super(new URI("ws://127.0.0.1:" + (Integer.parseInt(System.getProperty("binder.server").split(":")[1]) + 1) + "/board"));
            if (hub.accountByEmail(email) == null) {
                hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("pw").setFirstName(first).build());
            }
            assertTrue(connectBlocking());
            send(OfflineRequest.newBuilder().setRequestType(RequestType.USER_REQUEST_LOGIN)
                    .setPayload(CachedObject.newBuilder().setUser(UserInfo.newBuilder().setEmail(email).setPassword("pw"))));
        }

        Response send(RequestType type, SessionInfo session) throws Exception {
            return send(OfflineRequest.newBuilder().setRequestType(type).setPayload(CachedObject.newBuilder().setSession(session)));
        }

        private Response send(OfflineRequest.Builder r) throws Exception {
            String id = "o" + (++seq);
            send(r.setMessageId(id).build().toByteArray());
            for (Response a; (a = answers.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (id.equals(a.getSequence())) {
                    assertEquals(ResponseCode.RESPONSE_SUCCESS, a.getCode());
                    return a;
                }
            }
            throw new AssertionError("no answer to " + r.getRequestType());
        }

        public void onOpen(ServerHandshake h) { }
        public void onMessage(String m) { }
        public void onMessage(ByteBuffer b) {
            try {
                Response r = Response.parseFrom(b);
                if (r.getData().hasSession()) sessions.add(r.getData().getSession());
                if (r.getData().hasBoard()) pages = r.getData().getBoard().getPagesList().stream().filter(p -> !p.getIsDeleted()).collect(java.util.stream.Collectors.toList());
                if (r.getData().hasBoard()) comments = r.getData().getBoard().getCommentsList();
                if (r.getData().hasUser()) user = r.getData().getUser();
                answers.add(r);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        public void onClose(int c, String r, boolean remote) { }
        public void onError(Exception e) { }
    }

    private static boolean inProgress() {
        return MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress();
    }

    @Test
    public void secondUserJoinsByTheMeetingsNumberOnTheJoinScreen() throws Exception {
        Other host = new Other("rex@meetscreens.example", "Rex");
        String number = host.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setTopic("Stand-up").build()).getSessionPayload();
        assertTrue("a meeting number is digits: " + number, number.matches("[0-9]+"));
        logIn("sue@meetscreens.example", "Sue");
        MXStackActivity a = open(MeetJoinFragment.class);
        // typed as the number is read out, in groups
        ((EditText) a.findViewById(R.id.et_meet_number)).setText(number.replaceAll("(.{3})", "$1 "));
        tap(a.findViewById(R.id.btn_right_text));
        until("the meeting joined, with both", () -> inProgress() && MeetManager.getMeetModel().getParticipants().size() == 2);
        end();
        // joined by its number, not invited: the meeting, still running, does not ring once left
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(MeetRingActivity.class.getName()));
        }
        host.close();
    }

    @Test
    public void inviteeDeclinesOnTheMeetListAndTheMeetingLeavesTheirList() throws Exception {
        logIn("dee@meetscreens.example", "Dee");
        MXStackActivity a = open(MeetListFragment.class);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Other host = new Other("hob@meetscreens.example", "Hob");
        invite(host, "Retro", System.currentTimeMillis() + 3600_000L, "dee@meetscreens.example");
        View decline = shown(list, "Retro").findViewById(R.id.btn_reject);
        assertTrue(decline.isShown());
        tap(decline);
        until("the declined meeting off the list", () -> row(list, "Retro") < 0);
        assertFalse(invitedTo("dee@meetscreens.example", "Retro"));
        host.close();
    }

    /** A meeting of an hour that the host schedules to start then and invites this email to: its number. */
    private static String invite(Other host, String topic, long start, String email) throws Exception {
        String number = host.send(RequestType.SESSION_REQUEST_SCHEDULE, SessionInfo.newBuilder().setTopic(topic)
                .setScheduledStartTime(start).setScheduledEndTime(start + 3600_000L).build()).getData().getSession().getSessionKey();
        host.send(RequestType.SESSION_REQUEST_INVITE, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setUser(UserInfo.newBuilder().setEmail(email))).build());
        return number;
    }

    /** The ring screen's intent among the activities started since the last look, or null. */
    private static Intent ringScreen() {
        Intent ring = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(MeetRingActivity.class.getName())) ring = i;
        }
        return ring;
    }

    @Test
    public void invitedUserIsOfferedJoinAndRingsOnceEachTimeTheMeetingStartsAndAcceptJoinsIt() throws Exception {
        logIn("tia@meetscreens.example", "Tia");
        MXStackActivity a = open(MeetListFragment.class);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Other host = new Other("uma@meetscreens.example", "Uma");
        String number = invite(host, "Sync", System.currentTimeMillis() + 600_000L, "tia@meetscreens.example");
        until("the invitation on the meet list", () -> row(list, "Sync") >= 0);
        // not the owner's: its row joins (it starts within half an hour), and nothing rings before it starts
        assertEquals(a.getString(R.string.Join_Now), ((Button) list.getAdapter().getView(row(list, "Sync"), null, list)
                .findViewById(R.id.btn_action)).getText().toString());
        assertNull(ringScreen());
        host.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setSessionKey(number).build());
        Intent[] ring = new Intent[1];
        until("the ring screen", () -> (ring[0] = ringScreen()) != null);
        // the ring tone plays as a short sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MeetRingActivity> declined = Robolectric.buildActivity(MeetRingActivity.class, ring[0]).setup();
        tap(declined.get().findViewById(R.id.btn_decline));
        declined.pause().stop().destroy();
        // declined, the running meeting rings no more as it changes: another participant joins
        Other vic = new Other("vic@meetscreens.example", "Vic");
        vic.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(number).build());
        until("the joiner on the meet list", () -> row(list, "Sync") >= 0 && ((BoardState) list.getAdapter().getItem(row(list, "Sync")))
                .getBoard().getBoard().getNotes(0).getSession().getRostersCount() == 2);
        for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ringScreen());
        // started again, it rings again
        host.send(RequestType.SESSION_REQUEST_END, SessionInfo.newBuilder().setSessionKey(number).build());
        host.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setSessionKey(number).build());
        until("the ring screen again", () -> (ring[0] = ringScreen()) != null);
        MeetRingActivity r = Robolectric.buildActivity(MeetRingActivity.class, ring[0]).setup().get();
        tap(r.findViewById(R.id.btn_accept));
        until("the meeting joined", MeetScreensTest::inProgress);
        assertEquals(number, MeetManager.getMeetModel().getMeetUrl());
        end();
        vic.close();
        host.close();
    }

    @Test
    public void theMissedCallNoticeTappedAfterTheProcessEndedClosesWithoutAFault() throws Exception {
        logIn("mia@meetscreens.example", "Mia");
        open(MeetListFragment.class);
        Other host = new Other("ned@meetscreens.example", "Ned");
        String number = invite(host, "Late call", System.currentTimeMillis() + 600_000L, "mia@meetscreens.example");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringScreen();
        host.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setSessionKey(number).build());
        Intent[] ring = new Intent[1];
        until("the ring screen", () -> (ring[0] = ringScreen()) != null);
        // the ring screen left unanswered: the missed-call notice
        Robolectric.buildActivity(MeetRingActivity.class, ring[0]).setup().pause().stop();
        Notification missed = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4112);
        // the app's process ended, nothing rings; the notice tapped opens the ring screen, which closes
        meetManager();
        MeetRingActivity opened = Robolectric.buildActivity(MeetRingActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup().get();
        assertTrue(opened.isFinishing());
        host.close();
    }

    @Test
    public void startCallInvitesThePeer() throws Exception {
        logIn("val@meetscreens.example", "Val");
        hub.signUp(UserInfo.newBuilder().setEmail("wes@meetscreens.example").setPassword("pw").setFirstName("Wes").build());
        // the member profile's call button
        Intent call = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("com.belrazo.action.START_CALL")
                .putExtra("peer_email", "wes@meetscreens.example").putExtra("peer_user_id", hub.accountByEmail("wes@meetscreens.example").id);
        // the profile's intent reaches the running main screen
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(call);
        until("the call started", MeetScreensTest::inProgress);
        String number = MeetManager.getMeetModel().getMeetUrl();
        until("the peer invited", () -> {
            for (UserBoard.Builder ub : hub.accountByEmail("wes@meetscreens.example").boards.values()) {
                if (!ub.getIsDeleted() && ub.getBoard().getMeetsCount() > 0 && number.equals(ub.getBoard().getMeets(0).getSessionKey())) return true;
            }
            return false;
        });
        end();
    }

    private static Roster rosterOf(SessionInfo s, String userId) {
        for (Roster r : s.getRostersList()) if (r.getUser().getId().equals(userId)) return r;
        return null;
    }

    static SessionInfo lastSession(Other o) {
        return o.sessions.isEmpty() ? SessionInfo.getDefaultInstance() : o.sessions.get(o.sessions.size() - 1);
    }

    /** The meet list that startFromRow opened. */
    private static MXStackActivity meetList;

    /** Starts a scheduled meeting as its owner does, with Start on its row of the meet list; the meeting's screen. */
    static LiveMeetActivity startFromRow(Screens s, String topic) throws Exception {
        meetList = open(MeetListFragment.class);
        Button button = (Button) shown((ListView) meetList.findViewById(android.R.id.list), topic).findViewById(R.id.btn_action);
        assertTrue(button.isShown());
        assertEquals(meetList.getString(R.string.Start), button.getText().toString());
        tap(button);
        until("the meeting started", MeetScreensTest::inProgress);
        return s.openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
    }

    /** The meet list's row for the topic as the list shows it, waited for. */
    private static View shown(ListView list, String topic) throws Exception {
        until("the meeting's row shown", () -> row(list, topic) >= list.getFirstVisiblePosition()
                && list.getChildAt(row(list, topic) - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(row(list, topic) - list.getFirstVisiblePosition());
    }

    /** Taps the entry of this text on the dialog on top: a row of its list, or a button. */
    static void tap(int text) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String title = RuntimeEnvironment.getApplication().getString(text);
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (!title.equals(((TextView) v).getText().toString()) || !v.isShown()) continue;
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
            if (row.getParent() instanceof ListView) {
                ListView l = (ListView) row.getParent();
                tapRow(l, l.getPositionForView(row));
            } else {
                tap(v);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no " + title + " on the dialog");
    }

    /** Taps the meeting's voice button, then the entry of this text on the list or menu it opens. */
    private static void voice(LiveMeetActivity meeting, int item) throws Exception {
        tap(meeting.findViewById(R.id.btn_voice));
        shadowOf(Looper.getMainLooper()).idle();
        // the join-audio list is a dialog screen of its own
        if (item == R.string.Dial_in || item == R.string.Call_using_Internet_Audio) {
            Robolectric.buildActivity(MXAlertDialog.class, StandIn.started(MXAlertDialog.class)).setup();
        }
        tap(item);
    }

    /** The drawable that the meeting's voice button shows. */
    private static int voiceIcon(LiveMeetActivity meeting) {
        return shadowOf(((ImageButton) meeting.findViewById(R.id.btn_voice)).getDrawable()).getCreatedFromResId();
    }

    /** The grid's position of the user's cell once it shows them on audio, else -1. */
    private static int onAudio(GridView grid, String userId) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object e = grid.getItemAtPosition(i);
            if (e instanceof BoardEntry && userId.equals(((BoardEntry) e).getUserId()) && ((BoardEntry) e).isVoipJoined()
                    && grid.getChildAt(i - grid.getFirstVisiblePosition()) != null) return i;
        }
        return -1;
    }

    @Test
    public void inTheMeetingTheVoiceButtonDialsInJoinsAudioMutesAndUnmutesAndTheRosterMenuMutesTheOther() throws Exception {
        logIn("xia@meetscreens.example", "Xia");
        schedule("Audio call", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Audio call");
        LiveMeetPresenter live = MeetManager.getMeetModel();
        Other yan = new Other("yan@meetscreens.example", "Yan");
        String yanId = joinAudio(yan, "yan@meetscreens.example");
        String xiaId = hub.accountByEmail("xia@meetscreens.example").id;

        // on audio once the meeting starts: Leave Audio (each step waits for this device's own entry too, which its voice menu reads)
        until("on audio at the start", () -> rosterOf(lastSession(yan), xiaId).getVoip().getJoined() && live.getMyRoster().isVoipJoined());
        voice(meeting, R.string.Leave_Audio);
        until("off audio for the other participant", () -> !rosterOf(lastSession(yan), xiaId).getVoip().getJoined() && !live.getMyRoster().isVoipJoined());
        // Dial in: the dial-in screen, the meeting's numbers and this participant's id
        voice(meeting, R.string.Dial_in);
        MXStackActivity dialIn = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        assertTrue(((ListView) dialIn.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
        long id = rosterOf(lastSession(yan), xiaId).getParticipantId();
        assertTrue(id > 0);
        assertEquals(id + " #", ((TextView) dialIn.findViewById(R.id.tv_participant_id)).getText().toString());
        // a number's row, then Dial: the call dials the meeting's number and this participant's id
        tapRow((ListView) dialIn.findViewById(android.R.id.list), 0);
        confirm();
        Intent[] call = new Intent[1];
        until("the call", () -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && Intent.ACTION_CALL.equals(call[0].getAction()));
        assertTrue(call[0].getData().getSchemeSpecificPart(), call[0].getData().getSchemeSpecificPart().endsWith(",,," + live.getMeetUrl() + "#,," + id + "#"));

        // internet audio, then Mute and Unmute, which the other participant sees
        voice(meeting, R.string.Call_using_Internet_Audio);
        until("on audio again for the other participant", () -> rosterOf(lastSession(yan), xiaId).getVoip().getJoined() && live.getMyRoster().isVoipJoined());
        voice(meeting, R.string.Mute);
        until("muted for the other participant and on the voice button", () -> rosterOf(lastSession(yan), xiaId).getVoip().getMuted()
                && live.getMyRoster().isVoipMuted() && voiceIcon(meeting) == R.drawable.liveshare_audio_muted);
        // the meeting's screen, made again as on a rotation, shows it too
        LiveMeetActivity again = madeAgain(meeting);
        assertEquals(R.drawable.liveshare_audio_muted, voiceIcon(again));
        voice(again, R.string.Unmute);
        until("unmuted for the other participant and on the voice button", () -> !rosterOf(lastSession(yan), xiaId).getVoip().getMuted()
                && !live.getMyRoster().isVoipMuted() && voiceIcon(again) == R.drawable.liveshare_audio_on);

        // the other participant mutes themselves, which the screen announces, and unmutes
        GridView grid = (GridView) again.findViewById(R.id.meet_control_container).findViewById(android.R.id.list);
        until("the other participant on audio in the grid", () -> onAudio(grid, yanId) >= 0);
        String muted = again.getString(R.string._is_muted, ((BoardEntry) grid.getItemAtPosition(onAudio(grid, yanId))).getName());
        audio(yan, yanId, true);
        until("the other participant's mute announced", () -> muted.equals(ShadowToast.getTextOfLatestToast()));
        audio(yan, yanId, false);
        // the roster menu of the other participant, on audio and unmuted: Mute
        until("the other participant unmuted in the grid", () -> onAudio(grid, yanId) >= 0 && !((BoardEntry) grid.getItemAtPosition(onAudio(grid, yanId))).isVoipMuted());
        int at = onAudio(grid, yanId);
        View cell = grid.getChildAt(at - grid.getFirstVisiblePosition());
        assertTrue(cell.isShown());
        tapRow(grid, at);
        tap(R.string.Mute);
        until("the participant muted", () -> rosterOf(lastSession(yan), yanId).getVoip().getMuted());

        // the record button in the meeting's info panel: the first tap starts recording
        tap(again.findViewById(R.id.tv_call_id));
        Field panel = LiveMeetActivity.class.getDeclaredField("meetInfoPanel");
        panel.setAccessible(true);
        View rec = ((View) panel.get(again)).findViewById(R.id.btn_rec);
        assertTrue(rec.isShown());
        tap(rec);
        until("the recording started for the other participant", () -> lastSession(yan).getRecordingStatesCount() > 0
                && lastSession(yan).getRecordingStates(lastSession(yan).getRecordingStatesCount() - 1).getStatus() == RecordingStatusCode.RECORDING_STARTED);
        end();
        yan.close();
    }

    @Test
    public void muteAllOnACellsMenuMutesTheOtherParticipantOnTheirClientAndTheGrid() throws Exception {
        logIn("abe@meetscreens.example", "Abe");
        schedule("Town hall", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Town hall");
        Other bea = new Other("bea@meetscreens.example", "Bea");
        String beaId = joinAudio(bea, "bea@meetscreens.example");
        GridView grid = (GridView) meeting.findViewById(R.id.meet_control_container).findViewById(android.R.id.list);
        until("the host and the other participant on audio, unmuted", () -> MeetManager.getMeetModel().getMyRoster().isVoipJoined()
                && onAudio(grid, beaId) >= 0 && !((BoardEntry) grid.getItemAtPosition(onAudio(grid, beaId))).isVoipMuted());
        tapRow(grid, onAudio(grid, beaId));
        tap(R.string.Mute_All);
        until("the other participant muted on their client, the stand-in and the grid", () -> rosterOf(lastSession(bea), beaId).getVoip().getMuted()
                && rosterOf(hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl()).meet.build(), beaId).getVoip().getMuted()
                && ((BoardEntry) grid.getItemAtPosition(onAudio(grid, beaId))).isVoipMuted());
        assertFalse("the host stays unmuted", MeetManager.getMeetModel().getMyRoster().isVoipMuted());
        end();
        bea.close();
    }

    /** The row of the meeting chat's line of this text, or -1. */
    private static int line(ListView chat, String text) {
        for (int i = 0; i < chat.getCount(); i++) {
            View row = chat.getChildAt(i - chat.getFirstVisiblePosition());
            if (row != null && text.equals(((TextView) row.findViewById(R.id.tv_talk_content)).getText().toString())) return i;
        }
        return -1;
    }

    /** A long press on the chat's line of this text, then the item of this title on its menu. */
    private static void pick(ListView chat, String text, int title) throws Exception {
        until(chat.getContext().getString(title) + " on the line's menu", () -> line(chat, text) >= 0
                && longPressPick(chat.getChildAt(line(chat, text) - chat.getFirstVisiblePosition()), chat.getContext().getString(title)));
    }

    @Test
    public void theMeetingsChatListsEachLineAndCopiesDeletesAndRepliesToThem() throws Exception {
        logIn("fay@meetscreens.example", "Fay");
        schedule("Chat room", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Chat room");
        Other gus = new Other("gus@meetscreens.example", "Gus");
        String gusId = joinAudio(gus, "gus@meetscreens.example");
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());
        tap(meeting.findViewById(R.id.btn_livechat));
        View panel = meeting.findViewById(R.id.livechat_holder);
        ((EditText) panel.findViewById(R.id.et_comments)).setText("Hello all");
        tap(panel.findViewById(R.id.btn_send));
        ListView chat = (ListView) panel.findViewById(android.R.id.list);
        until("the user's line on the meeting's binder", () -> room.info.getCommentsList().stream().anyMatch(c -> "Hello all".equals(c.getText())));
        // the other participant's client then posts two lines from their roster (by ids that the app's map of lines holds in the other order)
        for (String[] said : new String[][] {{"Hi Fay", "g2"}, {"And all", "g1"}}) {
            says(gus, room, gusId, Comment.newBuilder().setText(said[0]).setClientUuid(said[1]).setId(said[1]));
        }
        until("the three lines listed", () -> line(chat, "Hello all") >= 0 && line(chat, "Hi Fay") >= 0 && line(chat, "And all") >= 0);
        assertTrue(line(chat, "Hello all") < line(chat, "Hi Fay") && line(chat, "Hi Fay") < line(chat, "And all"));
        pick(chat, "Hi Fay", R.string.Copy);
        assertEquals("Hi Fay", ((android.content.ClipboardManager) meeting.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        pick(chat, "Hi Fay", R.string.Reply);
        String reply = ((EditText) panel.findViewById(R.id.et_comments)).getText().toString();
        assertTrue(reply, reply.startsWith("@Gus"));
        pick(chat, "Hello all", R.string.Delete);
        until("the line deleted, on the screen and the stand-in", () -> line(chat, "Hello all") < 0
                && room.info.getCommentsList().stream().anyMatch(c -> "Hello all".equals(c.getText()) && c.getDeleted()));
        // the other two in the order they were sent when the meeting's screen is made again (as on a rotation) and its chat opened
        LiveMeetActivity again = madeAgain(meeting);
        tap(again.findViewById(R.id.btn_livechat));
        ListView lines = (ListView) again.findViewById(R.id.livechat_holder).findViewById(android.R.id.list);
        until("both lines listed again", () -> line(lines, "Hi Fay") >= 0 && line(lines, "And all") >= 0);
        assertTrue(line(lines, "Hi Fay") < line(lines, "And all"));
        end();
        gus.close();
    }

    @Test
    public void anInviteeJoinedByTheRingOrFromTheListChatsWithTheHostAlsoAfterAFreshLogIn() throws Exception {
        logIn("ivy@meetscreens.example", "Ivy");
        // the meet list open, which hears of the meetings and rings
        open(MeetListFragment.class);
        Other hal = new Other("hal@meetscreens.example", "Hal");
        String rung = invite(hal, "Call back", System.currentTimeMillis() + 600_000L, "ivy@meetscreens.example");
        String listed = invite(hal, "Catch-up", System.currentTimeMillis() + 600_000L, "ivy@meetscreens.example");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringScreen();
        hal.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setSessionKey(rung).build());
        ActivityController<MeetRingActivity> accepted = answerRing(R.id.btn_accept);
        until("the rung meeting joined", () -> inProgress() && rung.equals(MeetManager.getMeetModel().getMeetUrl()));
        accepted.pause().stop().destroy();
        chatted(openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class)), hal, "Ring ring", "Here I am");
        end();
        // the other one's ring declined, then Join now on its row of the meet list
        hal.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setSessionKey(listed).build());
        answerRing(R.id.btn_decline).pause().stop().destroy();
        chatted(joinNow("Catch-up"), hal, "Welcome Ivy", "Thanks Hal");
        end();
        // a fresh log-in, and the meeting joined again: its earlier lines, then new ones
        sideMenu(openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        logIn("ivy@meetscreens.example", "Ivy");
        chatted(joinNow("Catch-up"), hal, "Back again?", "Yes", "Welcome Ivy", "Thanks Hal");
        end();
        hal.close();
    }

    /** The ring screen that a meeting's start opened, answered with this button. */
    private static ActivityController<MeetRingActivity> answerRing(int button) throws Exception {
        Intent[] ring = new Intent[1];
        until("the ring screen", () -> (ring[0] = ringScreen()) != null);
        ActivityController<MeetRingActivity> screen = Robolectric.buildActivity(MeetRingActivity.class, ring[0]).setup();
        tap(screen.get().findViewById(button));
        return screen;
    }

    /** Join now on the meet list's row of the running meeting of this topic: the meeting's screen. */
    private LiveMeetActivity joinNow(String topic) throws Exception {
        MXStackActivity a = open(MeetListFragment.class);
        Button join = (Button) shown((ListView) a.findViewById(android.R.id.list), topic).findViewById(R.id.btn_action);
        assertEquals(a.getString(R.string.Join_Now), join.getText().toString());
        tap(join);
        until("the meeting joined", MeetScreensTest::inProgress);
        return openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
    }

    /**
     * The meeting's chat opened, its earlier lines shown in order, then the host's line, then this user's typed and sent: the two in
     * that order on the screen (scrolled to them), the stand-in and the host's client.
     */
    private static void chatted(LiveMeetActivity meeting, Other host, String theirs, String mine, String... earlier) throws Exception {
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());
        tap(meeting.findViewById(R.id.btn_livechat));
        View panel = meeting.findViewById(R.id.livechat_holder);
        ListView chat = (ListView) panel.findViewById(android.R.id.list);
        until("the earlier lines", () -> inOrder(chat, earlier));
        says(host, room, room.ownerId, Comment.newBuilder().setText(theirs).setClientUuid(theirs));
        until("the host's line listed", () -> chat.getCount() == earlier.length + 1);
        swipedTo(chat, earlier.length);
        until("the host's line", () -> inOrder(chat, theirs));
        ((EditText) panel.findViewById(R.id.et_comments)).setText(mine);
        tap(panel.findViewById(R.id.btn_send));
        List<String> both = Arrays.asList(theirs, mine);
        until("both lines on the stand-in and the host's client, in order", () -> chat.getCount() == earlier.length + 2
                && lastTwo(room.info.getCommentsList()).equals(both) && lastTwo(host.comments).equals(both));
        swipedTo(chat, earlier.length + 1);
        until("both lines shown, in order", () -> inOrder(chat, theirs, mine));
    }

    /** Whether the chat shows lines of these texts, in this order. */
    private static boolean inOrder(ListView chat, String... texts) {
        int at = -1;
        for (String t : texts) {
            if (line(chat, t) <= at) return false;
            at = line(chat, t);
        }
        return true;
    }

    private static List<String> lastTwo(List<Comment> comments) {
        List<String> texts = new ArrayList<>();
        for (Comment c : comments) texts.add(c.getText());
        return texts.subList(Math.max(0, texts.size() - 2), texts.size());
    }

    @Test
    public void theChatsNewestLineShowsForEveryoneAsItArrivesAndOnceThePanelOrTheMeetingsScreenIsOpenedAgain() throws Exception {
        logIn("joy@meetscreens.example", "Joy");
        schedule("Long chat", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Long chat");
        Other[] others = {new Other("kit@meetscreens.example", "Kit"), new Other("lex@meetscreens.example", "Lex")};
        String[] ids = {joinAudio(others[0], "kit@meetscreens.example"), joinAudio(others[1], "lex@meetscreens.example")};
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());
        tap(meeting.findViewById(R.id.btn_livechat));
        View panel = meeting.findViewById(R.id.livechat_holder);
        ListView chat = (ListView) panel.findViewById(android.R.id.list);
        // fifteen lines, in turn from this user (typed and sent on the panel) and from each other participant's client
        for (int i = 0; i < 15; i++) {
            String text = "Line " + i;
            if (i % 3 == 0) {
                ((EditText) panel.findViewById(R.id.et_comments)).setText(text);
                tap(panel.findViewById(R.id.btn_send));
            } else {
                Other o = others[i % 3 - 1];
                says(o, room, ids[i % 3 - 1], Comment.newBuilder().setText(text).setClientUuid(text));
            }
            until(text + " last on the stand-in and both other clients", () -> Stream.of(room.info.getCommentsList(), others[0].comments,
                    others[1].comments).allMatch(l -> !l.isEmpty() && l.get(l.size() - 1).getText().equals(text)));
            frames(meeting, text + " shown, the newest line", () -> newest(chat, text));
        }
        // the panel closed (a tap on its dimmed top) and opened again, then the meeting's screen made again (as on a rotation)
        tap(panel);
        tap(meeting.findViewById(R.id.btn_livechat));
        frames(meeting, "the newest line shown on the panel opened again", () -> newest(chat, "Line 14"));
        LiveMeetActivity again = madeAgain(meeting);
        tap(again.findViewById(R.id.btn_livechat));
        ListView lines = (ListView) again.findViewById(R.id.livechat_holder).findViewById(android.R.id.list);
        frames(again, "the newest line shown on the screen made again", () -> newest(lines, "Line 14"));
        end();
        for (Other o : others) o.close();
    }

    /** The meeting's screen made again, as on a rotation. */
    private LiveMeetActivity madeAgain(LiveMeetActivity meeting) {
        ActivityController<?> screen = null;
        for (ActivityController<?> c : screens) if (c.get() == meeting) screen = c;
        return (LiveMeetActivity) screen.recreate().get();
    }

    /** A chat line that another participant's client posts to the meeting's binder, from their roster (that of this user). */
    private static void says(Other o, Hub.Board room, String userId, Comment.Builder line) throws Exception {
        o.send(OfflineRequest.newBuilder().setRequestType(RequestType.BOARD_REQUEST_CREATE_COMMENT).setPayload(CachedObject.newBuilder().setBoard(BoardInfo.newBuilder()
                .setId(room.id).addComments(line.setRoster(Roster.newBuilder().setId(rosterOf(lastSession(o), userId).getId()))))));
    }

    /** Whether the chat's newest line is of this text and shows whole within the list, laid out with a size. */
    private static boolean newest(ListView chat, String text) {
        View row = chat.getChildAt(chat.getCount() - 1 - chat.getFirstVisiblePosition());
        return shows(row) && line(chat, text) == chat.getCount() - 1 && row.getTop() >= 0 && row.getBottom() <= chat.getHeight();
    }

    /** The other participant's own audio, as their client sets it: on, muted or not. */
    private static void audio(Other o, String userId, boolean muted) throws Exception {
        o.send(RequestType.SESSION_REQUEST_UPDATE, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).addRosters(Roster.newBuilder()
                .setId(rosterOf(lastSession(o), userId).getId()).setVoip(AudioStatus.newBuilder().setEnabled(true).setMuted(muted))).build());
    }

    /** The other participant, joined to the running meeting and on its audio, unmuted: their user id. */
    private static String joinAudio(Other o, String email) throws Exception {
        o.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        audio(o, hub.accountByEmail(email).id, false);
        return hub.accountByEmail(email).id;
    }

    @Test
    public void theEndOfAScreenShareAndStopSharingEndTheSharingForTheOtherParticipantWhoStaysUnmuted() throws Exception {
        logIn("noa@meetscreens.example", "Noa");
        schedule("Demo", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Demo");
        Other ola = new Other("ola@meetscreens.example", "Ola");
        String olaId = joinAudio(ola, "ola@meetscreens.example");
        until("the other participant on audio", () -> rosterOf(lastSession(ola), olaId).getVoip().getJoined());
        // a screen share, which the stand-in's engine ends as disconnected
        View sharing = meeting.findViewById(R.id.btn_sharing);
        assertTrue(sharing.isShown());
        int before = ola.sessions.size();
        tap(sharing);
        tap(R.string.Share_Screen);
        ConversationScreensTest.until("the screen shared to the other participant", () -> ola.sessions.subList(before, ola.sessions.size()).stream()
                .anyMatch(x -> x.getPageSwitch().getSequence() != 0));
        ConversationScreensTest.until("the screen share ended for the other participant", () -> lastSession(ola).getPageSwitch().getSequence() == 0);
        assertFalse(rosterOf(lastSession(ola), olaId).getVoip().getMuted());
        // a page shared, then Stop sharing
        addWhiteboard(meeting, R.string.Share_Pages);
        until("the page shown to the other participant", () -> ola.pages.size() == 1 && lastSession(ola).getPageSwitch().getSequence() == ola.pages.get(0).getSequence());
        tap(sharing);
        tap(R.string.Stop_Sharing);
        until("the sharing ended for the other participant", () -> lastSession(ola).getPageSwitch().getSequence() == 0);
        assertFalse(rosterOf(lastSession(ola), olaId).getVoip().getMuted());
        until("the meeting's controls back on the presenter's screen", () -> meeting.findViewById(R.id.meet_control_container).isShown()
                && !meeting.findViewById(R.id.sharing_container).isShown());
        end();
        ola.close();
    }

    /**
     * Swipes the pager from left to right, as a finger turns back to the previous page, all in one go: with time
     * passing between the moves (Screens.swipe), a page switch heard back mid-gesture marks the swipe as set from
     * code (PagesViewPager), and it never reaches the other participant.
     */
    private static void swipe(View pager) {
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 1; i <= 8; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
    }

    /** The sharing button, the entry of this text on its menu, then the whiteboard on the add menu (app 1). */
    static void addWhiteboard(LiveMeetActivity meeting, int entry) throws Exception {
        tap(meeting.findViewById(R.id.btn_sharing));
        tap(entry);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1);
    }

    @Test
    public void pagesAddedInTheSharingViewReachTheOtherParticipantAndASwipeSwitchesTheirPage() throws Exception {
        logIn("zoe@meetscreens.example", "Zoe");
        schedule("Slides", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Slides");
        Other ann = new Other("ann@meetscreens.example", "Ann");
        ann.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());

        addWhiteboard(meeting, R.string.Share_Pages);
        ViewPager pager = find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("the page in the sharing view and shown to the other participant", () -> pager.isShown() && pager.getAdapter().getCount() == 1
                && ann.pages.size() == 1 && lastSession(ann).getPageSwitch().getSequence() == ann.pages.get(0).getSequence());
        addWhiteboard(meeting, R.string.Add_File);
        until("the second page shown in the sharing view and to the other participant", () -> pager.getAdapter().getCount() == 2
                && pager.getCurrentItem() == 1 && ann.pages.size() == 2 && lastSession(ann).getPageSwitch().getSequence() == ann.pages.get(1).getSequence());
        swipe(pager);
        // an older switch heard back late may turn the view for a moment; it settles on the swiped page
        until("the swipe switched the other participant's page and the sharing view's", () -> lastSession(ann).getPageSwitch().getSequence() == ann.pages.get(0).getSequence()
                && pager.getCurrentItem() == 0);
        end();
        ann.close();
    }

    /** The sharing button, the entry of this text on its menu, then the add menu's Gallery (app 3), its Photo; the picker hands back this picture. */
    private static void addPhoto(LiveMeetActivity meeting, int entry, String name) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), name);
        photo.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        tap(meeting.findViewById(R.id.btn_sharing));
        tap(entry);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 3);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.photo));
        menu.dismiss(); // as a tap on its item closes it
        FilesScreensTest.handedBack(meeting, Uri.fromFile(photo));
    }

    /** Whether the sharing view shows this many pages, the last one current, and the other participant has them, switched to the last. */
    private static boolean presented(ViewPager pager, Other o, int n) {
        return pager.isShown() && pager.getAdapter().getCount() == n && pager.getCurrentItem() == n - 1
                && o.pages.size() == n && lastSession(o).getPageSwitch().getSequence() == o.pages.get(n - 1).getSequence();
    }

    @Test
    public void aGalleryPhotoSharedAndANoteAddedWhileSharingAreEachShownToThePresenterAndTheOtherParticipant() throws Exception {
        logIn("liv@meetscreens.example", "Liv");
        schedule("Harbour", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Harbour");
        Other kai = new Other("kai@meetscreens.example", "Kai");
        kai.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());

        addPhoto(meeting, R.string.Share_Pages, "dock.png");
        ViewPager pager = find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("the photo in the sharing view and shown to the other participant", () -> presented(pager, kai, 1));
        // while sharing, the sheet's Add file, then the add menu's note (app 0), saved
        tap(meeting.findViewById(R.id.btn_sharing));
        tap(R.string.Add_File);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0);
        FilesScreensTest.saved(this, meeting, "<html><body><p>Tide times</p></body></html>");
        until("the note in the sharing view and shown to the other participant", () -> presented(pager, kai, 2));
        assertEquals(Arrays.asList("dock.png", "Tide times"), Arrays.asList(kai.pages.get(0).getName(), kai.pages.get(1).getName()));
        tap(meeting.findViewById(R.id.btn_sharing));
        tap(R.string.Stop_Sharing);
        until("the sharing ended for the other participant and the presenter", () -> lastSession(kai).getPageSwitch().getSequence() == 0
                && meeting.findViewById(R.id.meet_control_container).isShown() && !meeting.findViewById(R.id.sharing_container).isShown());
        end();
        kai.close();
    }

    @Test
    public void aScreenShareAfterAPageShareShowsTheOtherParticipantItsOwnPageAndAtItsEndDeletesOnlyThatPage() throws Exception {
        logIn("eli@meetscreens.example", "Eli");
        schedule("Walkthrough", System.currentTimeMillis() + 3600_000L);
        LiveMeetActivity meeting = startFromRow(this, "Walkthrough");
        Other uma = new Other("uma@meetscreens.example", "Uma");
        uma.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        addWhiteboard(meeting, R.string.Share_Pages);
        until("the page shown to the other participant", () -> uma.pages.size() == 1 && lastSession(uma).getPageSwitch().getSequence() == uma.pages.get(0).getSequence());
        long shared = uma.pages.get(0).getSequence();
        View sharing = meeting.findViewById(R.id.btn_sharing);
        tap(sharing);
        tap(R.string.Stop_Sharing);
        until("the sharing ended for the other participant", () -> lastSession(uma).getPageSwitch().getSequence() == 0);
        // a screen share, which the stand-in's engine ends as disconnected
        int before = uma.sessions.size();
        tap(sharing);
        tap(R.string.Share_Screen);
        ConversationScreensTest.until("the screen's own page shown to the other participant", () -> uma.sessions.subList(before, uma.sessions.size()).stream()
                .anyMatch(x -> x.getPageSwitch().getSequence() != 0 && x.getPageSwitch().getSequence() != shared));
        ConversationScreensTest.until("the screen share ended for the other participant", () -> lastSession(uma).getPageSwitch().getSequence() == 0);
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());
        until("the screen's page deleted on the stand-in and the shared page kept, there and for the other participant", () -> {
            synchronized (hub) {
                return room.info.getPagesCount() == 2 && !room.info.getPages(0).getIsDeleted() && room.info.getPages(0).getSequence() == shared
                        && room.info.getPages(1).getIsDeleted() && uma.pages.size() == 1 && uma.pages.get(0).getSequence() == shared;
            }
        });
        end();
        uma.close();
    }
}
