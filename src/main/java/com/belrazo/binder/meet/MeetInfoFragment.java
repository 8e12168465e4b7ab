/*
 * Shows and edits one scheduled meet, held in the static field meet, which setMeet fills and
 * onPause clears when the activity finishes. onViewCreated loads the meet's session, registers a
 * MeetShareListener and copies title, agenda and times into fields. Sync callbacks on that
 * listener reload the fields with defaultTopic and shouldGenerateFeed, or just rebuild attendees
 * with submit. shouldGenerateFeed pushes the fields into the rows inherited from
 * ScheduleMeetFragment. Done runs saveMeet, which sends only changed values to the service and
 * updates the device calendar, while rows, menus and bus tokens drive playing, sharing, copying,
 * deleting and starting the meet.
 */
package com.belrazo.binder.meet;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderSource;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.NoOpMeetListener;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.TeamDetailsFragment;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ViewStubInflater;
import com.belrazo.binder.fragment.ViewStubProvider;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.ContactDetailFragment;
import com.belrazo.binder.member.InviteeProfileFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.share2.ShareMenu;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.CalendarUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.view.SubtitleTableCell;
import com.belrazo.binder.widget.uitableview.view.SwitchTableCell;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetInfoFragment extends ScheduleMeetFragment implements ViewStubProvider {
    private static Logger log = LoggerFactory.getLogger(MeetInfoFragment.class);
    /**
     * Static so the helper listener classes in this package read the same meet; it outlives the
     * fragment until onPause clears it.
     */
    static BoardState meet;
    private String title;
    private String agenda;
    private long startTime;
    private long endTime;
    /**
     * Set in initDefaultTimes and released in onDestroy; the methods that check it skip their work
     * while it is null.
     */
    protected BinderSession controller;
    private TextTableCell meetLinkCell;
    private SubtitleTableCell recordCell;
    private TextTableCell deleteCell;
    String sharedRecordUrl;
    /**
     * True once the record cell is registered for a context menu, so onDestroy knows to unregister
     * it.
     */
    private boolean contextMenuPending;
    /**
     * Whether the device calendar already holds an event for this meet; saveMeet skips rewriting
     * an unchanged event when it does.
     */
    private boolean calendarEventAdded;
    /**
     * Only defaultTopic loads this, so it stays false until the first sync callback.
     */
    private boolean autoRecord;
    /**
     * Inflated once by MeetBottomBarInflater and kept here so later inflate calls only toggle its
     * visibility.
     */
    View bottomBarView;

    public static void setMeet(BoardState object) {
        meet = object;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add entry is present from the start; submit later keeps or removes it depending on
        // ownership and meet state.
        attendeeAdapter.addItem(AttendeeAdapter.ADD_ITEM);
        // Registration lets processEvent receive bus tokens; onDestroy unregisters.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields must be loaded before shouldGenerateFeed copies them into the rows.
        initDefaultTimes();
        shouldGenerateFeed();
    }

    private void initDefaultTimes() {
        if (meet != null) {
            controller = BinderApplicationDelegate.getSession().getBinderSession();
            // The share listener is what later calls defaultTopic, shouldGenerateFeed and submit
            // when the session changes.
            controller.handleRequestForFlag(new MeetShareListener(this), meet, false);
            title = meet.getBoardName();
            agenda = meet.getFirstPageUrl();
            startTime = meet.getSessionStartTime();
            // A zero start time falls back to getSessionDuration and a zero end time to
            // getSessionCount; defaultTopic applies the same fallbacks.
            if (startTime == 0) {
                startTime = meet.getSessionDuration();
            }
            endTime = meet.getSessionEndTime();
            if (endTime == 0) {
                endTime = meet.getSessionCount();
            }
        }
    }

    /**
     * Reloads the fields from the meet's session after a sync, as initDefaultTimes loads them.
     * Callers follow it with shouldGenerateFeed so the rows show the new values.
     */
    final void defaultTopic() {

        if (controller != null) {
            // Unlike initDefaultTimes, the title here comes from the session key rather than the
            // board name.
            title = controller.getKey();
            agenda = meet.getFirstPageUrl();

            startTime = meet.getSessionStartTime();
            if (startTime == 0) {
                startTime = meet.getSessionDuration();
            }
            endTime = meet.getSessionEndTime();
            if (endTime == 0) {
                endTime = meet.getSessionCount();
            }
            autoRecord = controller.isRecordingOnStart();
        }
    }

    /**
     * Rebuilds the attendee list from the session's member summaries and decides whether the add
     * entry is shown; it does nothing unless the meet, the session and the adapter all exist.
     */
    final void submit() {
        if (meet != null) {
            if (controller != null) {
                if (attendeeAdapter != null) {
                    // Clearing also drops the add entry, so it is re-added below only when
                    // allowed.
                    attendeeAdapter.clear();
                    if (attendeesLayout != null) {
                        attendeesLayout.removeAllViews();
                    }

                    //build our new contact list
                    List<Member> summaries = controller.getSummaries();
                    List<ContactItem<?>> items = new ArrayList<ContactItem<?>>();
                    // With no summaries the list stays empty and only the add entry can appear.
                    if (summaries != null) {
                        for (Member summary : summaries) {
                            items.add(new ContactItem(summary));
                        }

                        attendeeAdapter.addAttendees(items);
                    }
                    boolean ended = meet.isEnded();
                    Date date = new Date();// current date
                    // A future start overrides the ended flag: a meet marked ended whose start row
                    // reads tomorrow counts as not ended.
                    if (startRow.getDate().after(date)) {
                        ended = false;
                    }

                    // The add entry shows only for the owner of a meet that has neither started
                    // nor ended.
                    if (meet.isCurrentUserOwner() && !meet.isStarted() && !ended) {
                        attendeeAdapter.addItem(AttendeeAdapter.ADD_ITEM);
                    } else {
                        attendeeAdapter.removeItem(AttendeeAdapter.ADD_ITEM);

                    }
                    attendeeAdapter.refresh();

                    int count = attendeeAdapter.getCount();

                    if (attendeesLayout != null) {
                        attendeesLayout.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
                    }


                    super.addAttendeeViews();
                }
            }


        }

    }

    @Override
    protected void refreshAttendees() {
        // Only newly picked contacts are imported. Groups are sent whole, other contacts by their
        // address or else by their email (a user id), and duplicates within one pick are dropped.
        List<ContactItem<?>> items = super.getNewContacts();
        if (items != null && !items.isEmpty()) {

            List<String> phones = new ArrayList<String>();
            List<String> emails = new ArrayList<String>();
            List<GroupWrapper> groups = new ArrayList<GroupWrapper>();
            for (ContactItem item : items) {
                if (item == null) {
                    continue;
                }

                if (item.getContact() instanceof GroupWrapper) {

                    groups.add(((GroupWrapper) item.getContact()));
                } else {

                    String name = item.getInviteAddress();
                    String email = item.getEmail();

                    // A contact with an address is sent by it only, and its email is ignored.
                    if (!TextUtils.isEmpty(name)) {
                        if (!phones.contains(name)) {
                            phones.add(name);
                        }
                    } else if (!TextUtils.isEmpty(email)) {
                        if (!emails.contains(email)) {
                            emails.add(email);
                        }
                    }
                }
            }


            if (controller != null) {
                // Invitees get board read access; the three lists may be empty but are never null.
                controller.importItems(emails, phones, groups, BinderTypes.AccessLevel.BOARD_READ, null, false);
            }
        }
    }

    @Override
    protected void addRows() {
        BoardPage record = getMeetRecord();
        // nextIdx is 3 when a record exists and 2 otherwise, one more for the extra record cell;
        // it goes to the topic row and to both IndexPaths.
        int nextIdx = record == null ? 2 : 3;
        super.addTopicRow(nextIdx);

        int index = 1;
        // index starts at 1 and is bumped for each cell, so the link gets 1 and the record gets 2.
        IndexPath linkPath = new IndexPath(0, 0, index++, 2, nextIdx, 0);
        meetLinkCell = new TextTableCell(getActivity(), linkPath);
        // The link cell shows the session key, or an empty string when there is no meet.
        String title = "";
        if (meet != null) {
            title = meet.getSessionKey();
        }

        meetLinkCell.setTitle(title);
        meetLinkCell.setTitleTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
        meetLinkCell.setSubtitle(R.string.Meet_Link);

        meetLinkCell.setOnCellClickListener(this);
        topContainer.addView(meetLinkCell);
        if (record != null) {
            IndexPath indexPath = new IndexPath(0, 0, index++, 2, nextIdx, 1);
            recordCell = new SubtitleTableCell(getActivity(), indexPath);
            // updateRecordCell later replaces this title with the record label and the record's
            // file name.
            recordCell.setTitle(title);
            recordCell.setOnCellClickListener(this);
            topContainer.addView(recordCell);
        }
        super.addDateRows();
    }

    /**
     * Copies the loaded fields into the rows and sets which rows are editable, then rebuilds
     * attendees and refreshes the calendar, record and auto-record rows; it runs after every
     * reload of the fields.
     */
    final void shouldGenerateFeed() {
        super.setTopicSubtitle(title);
        // Time, agenda and switch rows are editable only while BinderUtils.isMeetingInProgress
        // holds for the meet.
        boolean editable = BinderUtils.isMeetingInProgress(meet);
        super.setStartTime(startTime);
        startRow.setEnabled(editable);
        super.setEndTime(endTime);
        endRow.setEnabled(editable);
        // A stored agenda is shown as text; otherwise the owner of an unstarted meet sees the
        // Agenda hint and everyone else sees the Notes hint.
        if (!TextUtils.isEmpty(agenda)) {
            agendaInput.setText(agenda);
        } else if (meet != null && meet.isCurrentUserOwner() && !meet.isStarted()) {
            agendaInput.setHint(R.string.Agenda);
        } else {
            agendaInput.setHint(R.string.Notes);
        }
        agendaInput.setEnabled(editable);

        submit();

        if (addToCalendarRow != null) {
            Date d = new Date(startTime);

            // Adding to the calendar is enabled only for a future start: a start one hour from now
            // makes compareTo positive and enables the row.
            boolean show = d.compareTo(new Date()) > 0;

            addToCalendarRow.setEnabled(show);
            if (meet != null) {
                // The location built from the board uid is the key for finding, replacing and
                // removing this meet's calendar event; saveMeet builds the same string.
                String location = String.format("belrazo://?action=meetlist&boardid=%s", meet.getBoardUid());
                // getEventIdByLocation returns -1 when no event matches, so any other id means an
                // event exists and the switch starts on.
                calendarEventAdded = CalendarUtils.getEventIdByLocation(BinderApplicationDelegate.getContext(), location) != -1;
                addToCalendarRow.setStateOn(calendarEventAdded);
            }
        }

        updateRecordCell();
        if (autoRecordRow != null) {
            autoRecordRow.setEnabled(editable);
            autoRecordRow.setStateOn(autoRecord);
        }
    }

    private void updateRecordCell() {
        BoardPage record = getMeetRecord();
        // The cell is filled only when addRows created it, which happens only if a record existed
        // at that time.
        if (record != null && recordCell != null) {
            recordCell.setTitle(R.string.Record);
            recordCell.setSubtitle(record.getResourceName());
            recordCell.setSubtitleTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
        }
    }

    private BoardPage getMeetRecord() {
        // The subscription info holds the meet's record page; null means there is no record.
        BoardPage record = meet != null ? meet.getSubscriptionInfo() : null;
        return record;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (controller != null) {
            controller.cleanup();
            // Nulling the session makes the methods that check controller skip their work
            // afterwards.
            controller = null;
        }

        BusHolder.getInstance().unregister(this);
        // Unregister only when onRowLayout registered the record cell.
        if (contextMenuPending) {
            super.unregisterForContextMenu(recordCell);
            contextMenuPending = false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Item ids 0, 1 and 2 are matched in onContextItemSelected.
        if (v == recordCell) {
            menu.add(0, 0, 0, R.string.Play);
            menu.add(0, 1, 0, R.string.Share);
            menu.add(0, 2, 0, R.string.Copy_to);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                String url = null;
                if (meet == null) {
                    log.error("MeetInfo", "binder object is null, cannot play this record.");
                } else {
                    // Plays the record's URI through UiUtils.playVideo; nothing plays when the URI
                    // is null.
                    URI mp4Url = meet.getSubscriptionInfo().getUri();
                    if (mp4Url != null) {
                        url = mp4Url.toString();
                        UiUtils.playVideo(BinderApplicationDelegate.getContext(), url);
                    } else {
                        log.error("MeetInfo", "url is null, cannot play this record.");
                    }
                }

                break;
            case 1:
                if (controller != null) {
                    // The result goes to ErrorHelper; when it returns false, the item is reported
                    // as not handled and super is skipped.
                    int result = controller.requestRecordingViewToken();
                    if (!ErrorHelper.handleNetworkError(getActivity(), result))
                        return false;
                }

                break;
            case 2:
                // Go to "Copy to binder" page
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, CopyToBinderFragment.class.getName(), null);
                break;
            default:
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static meet is cleared only when the activity is finishing, so it survives ordinary
        // pauses and the next screen starts without it.
        if (getActivity().isFinishing()) {
            meet = null;
        }
    }

    /**
     * Receives tokens posted on the bus; only types 175 and 210 are acted on.
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            case 175:
                // Type 175 syncs the meet and closes this screen, the same steps as a confirmed
                // delete.
                BinderManager2.getInstance().syncBinder(meet);
                super.finishAndClose();
                break;
            case 210:
                // The copying message is shown only while the fragment is attached;
                // MeetShareListener dismisses the HUD in its copy callbacks.
                if (!super.isDetachedOrFinishing()) {
                    ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Copying));
                }

                // The token's spare value is the target board, and the meet's record page is moved
                // to it.
                BoardState target = (BoardState) token.getSpare();
                if (controller != null && meet != null && target != null) {
                    controller.moveEntry(meet.getSubscriptionInfo(), target);
                }
                break;
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean hasResultCode) {
        return new MeetActionBarInitializer(this);
    }

    @Override
    public ViewStubInflater getInflater(boolean targetView) {
        // targetView is ignored; every inflater writes into this fragment's bottomBarView, so
        // separate instances share one bar.
        return new MeetBottomBarInflater(this);
    }

    @Override
    public void onClick(View v) {
        // The start id comes from the bottom bar and the right-text id saves; any other id goes to
        // ScheduleMeetFragment.
        switch (v.getId()) {
            case R.id.btn_start_meet:
                startLiveMeet();
                break;

            case R.id.btn_right_text:
                saveMeet();
                break;
            default:
                super.onClick(v);
        }
    }

    //submit changes
    private void saveMeet() {
        // Nothing is saved and the screen stays open unless the meet, the session and the service
        // all exist.
        if (meet != null && controller != null) {
            BinderSource service = BinderManager2.getInstance().getService();
            if (service != null) {
                boolean enableCalendar = addToCalendarRow != null && addToCalendarRow.isStateOn();
                boolean needsCalendarUpdate = false;
                // A title change also marks the calendar event for rewriting.
                String title = topicRow.getSubtitle();
                if (!TextUtils.equals(title, meet.getBoardName())) {
                    service.setMeetTitle(meet, title);
                    needsCalendarUpdate = true;
                }
                Date fixed = startRow.getDate();

                Date stored = new Date(meet.getSessionStartTime());
                Date fixed1 = endRow.getDate();
                Date stored1 = new Date(meet.getSessionEndTime());
                // If either end of the range differs from what is stored, both times are sent
                // together.
                if (!org.apache.commons.lang3.time.DateUtils.isSameInstant(fixed, stored) || !org.apache.commons.lang3.time.DateUtils.isSameInstant(fixed1, stored1)) {
                    service.setMeetTime(meet, fixed.getTime(), fixed1.getTime());
                    needsCalendarUpdate = true;
                }
                String agendaStr = agendaInput.getText().toString();
                if (!TextUtils.equals(meet.getFirstPageUrl(), agendaStr)) {
                    service.setMeetAgenda(meet, agendaStr);
                }
                // Without the switch (the meet is not in progress) the stored value is kept.
                boolean dumbRecord = autoRecordRow == null && controller.isRecordingOnStart();
                // With the switch shown, its state decides: switch off while the stored flag is on
                // gives false, which differs, so "0" is sent.
                if (autoRecordRow != null && autoRecordRow.isStateOn()) {
                    dumbRecord = true;
                }

                if (controller.isRecordingOnStart() != dumbRecord) {
                    service.setMeetAutoRecord(meet, dumbRecord ? "1" : "0");
                }
                String loc = String.format("belrazo://?action=meetlist&boardid=%s", meet.getBoardUid());
                // With the switch off, any existing event is removed. With it on, the event is
                // written if none existed or if the title or time changed. Without the switch (the
                // meet is not in progress) the calendar is left as it is.
                if (!enableCalendar && addToCalendarRow != null) {
                    //delete old event
                    CalendarUtils.removeEventByLocation(BinderApplicationDelegate.getContext(), loc);
                } else if (enableCalendar && (needsCalendarUpdate || !calendarEventAdded)) {
                    //add or replace and existing event
                    CalendarUtils.replaceEvent(BinderApplicationDelegate.getContext(), fixed.getTime(), fixed1.getTime(), title,
                            agendaStr, loc);
                }

                // The screen closes after saving whether or not anything changed.
                finishAndClose();
            }
        }
    }

    private void startLiveMeet() {
        log.info("startButtonPressed() begin");

        // MeetLiveStartListener closes this screen and opens the live meet when MeetManager
        // reports the started call with data.
        MeetManager.getInstance().startScheduledCall(meet, new MeetLiveStartListener(this));
        log.info("startButtonPressed() end");
    }

    @Override
    protected void addCalendarRows() {
        boolean show = BinderUtils.isMeetingInProgress(meet);
        // size is the number of switches added to this group, passed to each switch's IndexPath.
        int size = show ? 2 : 0;
        boolean showDelete = BinderUtils.isBoardReady(meet);
        int i = 0;
        if (show) {
            IndexPath indexPath = new IndexPath(0, 1, i++, 2, size);
            addToCalendarRow = new SwitchTableCell(getActivity(), indexPath);
            addToCalendarRow.setStateOn(true);
            addToCalendarRow.setTitle(R.string.Add_to_calendar);
            bottomContainer.addView(addToCalendarRow);


            IndexPath auto = new IndexPath(0, 1, i++, 2, size);
            autoRecordRow = new SwitchTableCell(getActivity(), auto);
            autoRecordRow.setStateOn(true);
            autoRecordRow.setTitle(R.string.Auto_Record_Meet);
            bottomContainer.addView(autoRecordRow);
        }

        if (showDelete) {
            //dummy
            Space space = new Space(getActivity());
            // A width of -1 is MATCH_PARENT; the 10dp spacer separates the delete row from the
            // rows above it.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(getActivity(), 10));
            space.setLayoutParams(params);
            bottomContainer.addView(space);
            IndexPath sectionPath = new IndexPath(0, 2, 0, 3, 1);
            deleteCell = new TextTableCell(getActivity(), sectionPath);
            deleteCell.setOnCellClickListener(this);
            deleteCell.setTitle(R.string.Delete_Meet);
            deleteCell.setTitleTextColor(Color.RED);
            deleteCell.setSubtitle(0);
            bottomContainer.addView(deleteCell);
            // Once the meet has started, the delete row stays visible but is disabled and greyed
            // out.
            if (meet.isStarted()) {
                deleteCell.setEnabled(false);
                deleteCell.setClickable(false);
                deleteCell.setTitleTextColor(Color.GRAY);
            }
        }
        bottomContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRowLayout(View v, IndexPath path) {
        if (v == topicRow) {
            super.onRowLayout(v, path);
            return;
        }
        int section = path.getSection();
        // section 0's rows are told apart by their index: 0 the link, 1 the record
        int row = path.getIndex();
        // Only the delete row sets handled, so the link and record rows are also passed to super.
        boolean handled = false;
        switch (section) {
            case 0:
                switch (row) {
                    case 0:
                        if (meet != null) {
                            String url = meet.getSessionKey();
                            if (!TextUtils.isEmpty(url)) {
                                ShareMenu.shareText(url);
                            }
                        }
                        break;
                    case 1:
                        // The record cell is registered here on demand, so the flag tells
                        // onDestroy whether to unregister it.
                        contextMenuPending = true;
                        super.registerForContextMenu(v);
                        v.showContextMenu();
                        break;
                }
                break;
            case 2:
                switch (path.getIndex()) {
                    case 0:
                        confirmDelete();
                        handled = true;
                        break;
                }
                break;

        }
        if (!handled) {
            super.onRowLayout(v, path);
        }

    }

    @Override
    protected void populateAttendeeMenu(Menu menu, ContactItem<?> extraData) {
        // Profile (id 1) is offered to non-guests, and to guests only when hasShareableRecord
        // finds a matching group entry; Remove (id 0) is added every time. onAttendeeMenuItem
        // matches these ids.
        if (!extraData.isGuest() || hasShareableRecord(extraData)) {
            int func = extraData.isGuest() ? R.string.Team_Profile : R.string.Profile;
            menu.add(Menu.NONE, 1, Menu.NONE, func);
        }
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Remove);
    }

    /**
     * True only for a group member whose group has an entry for which matchesSearch is true; any
     * other contact gives false.
     */
    private boolean hasShareableRecord(ContactItem<?> extraData) {
        if (extraData.getContact() instanceof Member) {
            Member summary = (Member) extraData.getContact();
            if (summary.isGroupMember()) {
                GroupWrapper group = summary.getGroup();
                if (group != null) {
                    for (MemberEntry entry : group.getMembers()) {
                        if (entry.matchesSearch()) return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected void showAttendeeMenu(View v) {
        AttendeeAdapter.ViewHolder rowTag = (AttendeeAdapter.ViewHolder) v.getTag();
        if (rowTag != null) {
            ContactItem item = rowTag.contact;
            Object object = item.getContact();
            // Teams always open their details; other attendees get the menu only while the meet is
            // in progress and otherwise open directly.
            if (object instanceof Member && ((Member) object).isTeam()) {
                openMember(item);
            } else if (BinderUtils.isMeetingInProgress(meet)) {
                super.showAttendeeMenu(v);
            } else {
                openMember(item);
            }

        }

    }


    @Override
    protected void onAttendeeMenuItem(MenuItem item, View v, ContactItem<?> extraData) {
        switch (item.getItemId()) {
            case 0:
                // Removal is offered only for Member contacts, behind a confirmation whose
                // listener does the work.
                Object obj = (extraData != null ? extraData.getContact() : null);
                if (obj instanceof Member) {
                    String name = ContactItem.getUserName((Member) obj);
                    String text = BinderApplicationDelegate.getFormattedString(R.string.Do_you_want_to_remove_from_Meet,
                            name);
                    MXAlertDialog.showConfirmDialog(getActivity(), null, text, R.string.Remove, new MeetDeleteMemberListener(this, obj));
                }
                break;
            case 1:
                //open member

                openMember(extraData);
                break;

        }
    }

    /**
     * Routes by contact type: a contact session opens contact details, a group member opens
     * read-only team details and any other member opens the invitee profile; other types do
     * nothing.
     */
    private void openMember(ContactItem<?> extraData) {
        if (extraData != null) {
            Object obj = extraData.getContact();

            if (obj instanceof ContactSession) {
                // The chosen contact is handed over through BinderModel rather than through the
                // bundle.
                BinderModel.getInstance().setCurrentContact((com.belrazo.binder.contacts.ContactItem<ContactSession>) extraData);
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_remove_from_contacts", false);
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactDetailFragment.class.getName(),
                        bundle);
            } else if (obj instanceof Member) {

                if (((Member) obj).isGroupMember()) {  //group

                    // The group reaches the team screen through this static field.
                    NoOpMeetListener.currentItem = ((Member) obj).getGroup();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("read_only", true);
                    UiUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(),
                            bundle);

                } else {
                    BinderModel.getInstance().setCurrentBoard((Member) obj);

                    Bundle bundle = new Bundle();
                    bundle.putInt("invite_type", 7);
                    bundle.putBoolean("editable", false);

                    UiUtils.startStackActivity(getActivity(), MXStackActivity.class, InviteeProfileFragment.class.getName(),
                            bundle, true);
                }
            }
        }
    }


    /**
     * Refuses while the meet has started and not ended, showing a toast; otherwise it asks for
     * confirmation and leaves the work to MeetDeleteConfirmListener.
     */
    private void confirmDelete() {
        if (meet != null) {


            if (meet.isStarted() && !meet.isEnded()) {
                UiUtils.showToast(getActivity(), getString(R.string.Meet_In_Progress));
            } else {
                MXAlertDialog.showConfirmDialog(getActivity(), null, getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_),
                        R.string.Delete, new MeetDeleteConfirmListener(this));
            }
        }
    }

    @Override
    protected void onScheduleChanged() {
        submit();
    }
}
