package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.contacts.TeamListFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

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

/** Teams: one made from the team list with two contacts is listed and shows them in its details. */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {
    private static Hub hub;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    @Test
    public void aTeamMadeWithTwoContactsIsListedWithThemInItsDetails() throws Exception {
        Hub.Board b = loggedInWithBinder("lead@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("lead@team.test");
        Hub.Account amy = account("amy@team.test", "Amy");
        Hub.Account ben = account("ben@team.test", "Ben");
        // co-members are contacts
        hub.addMember(b, amy, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.addMember(b, ben, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);

        // the team list's add row opens the team's name, whose Next opens the invite screen
        Activity teams = stack(TeamListFragment.class, null);
        ListView list = (ListView) teams.findViewById(android.R.id.list);
        teams.findViewById(R.id.add_team).performClick();
        Activity name = started();
        ((EditText) name.findViewById(R.id.et_topic)).setText("Movers");
        name.findViewById(R.id.btn_right_text).performClick();
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Bundle args = invite.getBundleExtra("primary_fragment_args");

        // the invite screen's people list: tick both, then Create (InviteMembersFragment's right button)
        Activity people = stack(PeopleListFragment.class, args);
        ListView contacts = (ListView) people.findViewById(android.R.id.list);
        until("contacts listed", () -> contact(contacts, amy.id) >= 0 && contact(contacts, ben.id) >= 0);
        click(contacts, contact(contacts, amy.id));
        click(contacts, contact(contacts, ben.id));
        InviteController.getInstance().handleAction(people, args.getInt("invite_type"), args);

        until("team on the server with both", () -> members(team(me, "Movers")) == 3);
        until("team listed", () -> row(list, "Movers") >= 0);
        // a later change to the team, pushed to its followers and in the user's groups, keeps it listed
        synchronized (hub) {
            team(me, "Movers").setLastModified(System.currentTimeMillis());
            me.revision++;
        }
        hub.pushGroup(team(me, "Movers"), RequestType.GROUP_REQUEST_UPDATE_TEAM);
        hub.pushUser(me.id);
        long settle = System.currentTimeMillis() + 1000;
        until("the pushes handled", () -> System.currentTimeMillis() > settle);
        assertTrue(row(list, "Movers") >= 0);

        // its row opens the details with both members
        click(list, row(list, "Movers"));
        Activity details = started();
        ListView memberList = (ListView) details.findViewById(android.R.id.list);
        until("members in the details", () -> names(memberList).contains("amy@team.test") && names(memberList).contains("ben@team.test"));
    }

    // ---------------------------------------------------------------- helpers

    private static Hub.Account account(String email, String first) {
        return hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName(first).build());
    }

    private static GroupInfo.Builder team(Hub.Account a, String name) {
        synchronized (hub) {
            for (String gid : a.groups) {
                GroupInfo.Builder g = hub.group(gid);
                if (g != null && name.equals(g.getName())) return g;
            }
        }
        return null;
    }

    private static int members(GroupInfo.Builder g) {
        return g == null ? 0 : g.getMembersCount();
    }

    private Activity stack(Class<?> fragment, Bundle args) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class).putExtra("primary_fragment_clazz", fragment.getName());
        if (args != null) i.putExtra("primary_fragment_args", args);
        return build(i);
    }

    private Activity started() {
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Activity build(Intent i) {
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static int contact(ListView list, String userId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof ContactSession
                    && userId.equals(((ContactSession) ((ContactItem<?>) o).getContact()).getName())) return i;
        }
        return -1;
    }

    private static int row(ListView list, String team) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof GroupWrapper
                    && team.equals(((ContactItem<?>) o).getName())) return i;
        }
        return -1;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof MemberEntry) {
                out.add(((MemberEntry) ((ContactItem<?>) o).getContact()).getEmail());
            }
            if (o instanceof MemberEntry) out.add(((MemberEntry) o).getEmail());
        }
        return out;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }
}
