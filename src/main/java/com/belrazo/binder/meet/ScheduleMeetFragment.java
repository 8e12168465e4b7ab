/*
 * Screen for scheduling a meet: it collects a topic, agenda, start and end times, calendar and
 * auto-record switches and an attendee list, and writes them into the MeetScheduler singleton on
 * submit. onCreate registers with the scheduler and seeds default times into it, and onViewCreated
 * builds rows that read those times back. The small listener classes in this package route date,
 * time, attendee and menu events back into its protected methods. Attendees live in
 * attendeeAdapter and in the contact list of type 7, and removal updates both. Submission either
 * calls submitMeet directly or posts a bus token, depending on scheduleType.
 */
package com.belrazo.binder.meet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.conversation.EditTopicDialog;
import com.belrazo.binder.contacts.ContactListFactory;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.FlowLayout;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.listener.OnRowLayoutListener;
import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;
import com.belrazo.binder.widget.uitableview.view.SwitchTableCell;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ScheduleMeetFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider, OnRowLayoutListener, Observer, EditTopicDialog.TopicListener {

    protected LinearLayout topContainer;
    protected LinearLayout bottomContainer;
    protected FlowLayout attendeesLayout;
    protected AttendeeAdapter attendeeAdapter;

    protected TextTableCell topicRow;
    protected EditText agendaInput;
    protected DateTimeRowView startRow;
    protected DateTimeRowView endRow;
    protected SwitchTableCell addToCalendarRow;
    protected SwitchTableCell autoRecordRow;

    /**
     * One shared instance is set on every attendee view, so the clicked view's tag tells attendees
     * apart.
     */
    private View.OnClickListener attendeeClickListener = new AttendeeClickListener(this);

    /**
     * Registered through addListener, separately from this fragment's own addObserver
     * registration; it triggers refreshAttendees on contact-list events.
     */
    private Observer dataObserver = new ScheduleObserver(this);

    private LinearLayout dateContainer;

    // 1 submits the meet directly; any other value posts an async create event
    private int scheduleType = 0;

    /**
     * Registers both observers before reading contacts, and always calls initDefaultTimes last, so
     * a recreated fragment also gets fresh default times.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields 0, which takes the bus-token path in submit.
            scheduleType = args.getInt("schedule_type");
        }

        // The scheduler is initialised before any listener is added or any state is read from it.
        MeetScheduler.getInstance().init();
        MeetScheduler.getInstance().addListener(dataObserver);
        MeetScheduler.getInstance().addObserver(this);
        attendeeAdapter = new AttendeeAdapter(BinderApplicationDelegate.getContext());
        ContactList contacts = MeetScheduler.getInstance().getManager();
        if (contacts != null) {
            // Outside type 1, a first creation clears leftover contacts, while a recreation with
            // saved state keeps them.
            if (scheduleType != 1) {
                if (savedInstanceState == null) {
                    contacts.clearContacts();
                }
            } else {
                // In type 1 the adapter is seeded from the scheduler's existing contacts, but only
                // when there are some.
                List<ContactItem<?>> attendees = contacts.getContacts();
                if (attendees != null && !attendees.isEmpty()) {
                    attendeeAdapter.addAttendees(attendees);
                    attendeeAdapter.refresh();
                }
            }
        }
        initDefaultTimes();
    }

    private String getTopic() {
        String topic = null;
        Bundle args = getArguments();
        if (args != null) {
            topic = args.getString("input_topic", null);
        }
        return topic;
    }

    // Start at the next half hour, end one hour later
    private void initDefaultTimes() {
        // Examples: 10:12 adds 18 to give 10:30, ending 11:30; 10:45 adds 15 to give 11:00;
        // exactly 10:30 adds 30 to give 11:00. Seconds and milliseconds are not cleared.
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 30) {
            calendar.add(Calendar.MINUTE, 30 - minute);
        } else {
            calendar.add(Calendar.MINUTE, 60 - minute);
        }
        MeetScheduler.getInstance().setStartDate(calendar.getTime());
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        MeetScheduler.getInstance().setEndDate(calendar.getTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_schedule_meet, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topContainer = (LinearLayout) view.findViewById(R.id.top);
        dateContainer = (LinearLayout) view.findViewById(R.id.top2);
        bottomContainer = (LinearLayout) view.findViewById(R.id.bottom);
        attendeesLayout = (FlowLayout) view.findViewById(R.id.attendees_group);
        attendeesLayout.setVisibility(View.VISIBLE);
        agendaInput = (EditText) view.findViewById(R.id.tv_agenda);

        // Order matters: addRows creates startRow and endRow before its fillDefaults call writes
        // times into them.
        addAttendeeViews();
        addRows();
        addCalendarRows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations on the singleton are removed here; otherwise the scheduler would keep
        // notifying a destroyed fragment.
        MeetScheduler.getInstance().deleteObserver(this);
        MeetScheduler.getInstance().removeListener(dataObserver);
    }

    protected void addAttendeeViews() {
        if (attendeeAdapter != null) {
            int count = attendeeAdapter.getCount();
            for (int i = 0; i < count; i++) {
                addAttendeeView(i);
            }
        }
    }

    protected void addAttendeeView(int position) {
        if (attendeeAdapter != null) {
            int count = attendeeAdapter.getCount();
            // Positions outside the adapter's range are skipped without error.
            if (position >= 0 && position < count) {
                View v = attendeeAdapter.getView(position, null, attendeesLayout);
                v.setOnClickListener(attendeeClickListener);
                // Inserting at the adapter position keeps chip order equal to adapter order, which
                // is why refreshAttendees empties the layout before calling addAttendeeViews
                // again.
                attendeesLayout.addView(v, position);
            }
        }
    }

    protected void addTopicRow(int position) {
        IndexPath tc = new IndexPath(0, 0, 0, 2, position);
        topicRow = new TextTableCell(getActivity(), tc);
        topicRow.setTitle(R.string.Meet_Topic);
        // Cell clicks come to this fragment; onRowLayout reacts only when the view is topicRow.
        topicRow.setOnCellClickListener(this);
        topContainer.addView(topicRow);
    }

    protected void addDateRows() {
        // Each row gets its own date and time listeners; picks on the start row push the end to
        // one hour after the start.
        IndexPath rc = new IndexPath(0, 2, 0, 3, 2);
        startRow = new DateTimeRowView(getActivity(), rc);
        startRow.setOnDateSetListener(new StartDateListener(this));
        startRow.setOnTimeSetListener(new StartTimeListener(this));
        startRow.setTitle(R.string.Starts);
        dateContainer.addView(startRow);
        rc = new IndexPath(0, 2, 1, 3, 2);
        endRow = new DateTimeRowView(getActivity(), rc);
        endRow.setOnDateSetListener(new EndDateListener(this));
        endRow.setOnTimeSetListener(new EndTimeListener(this));
        endRow.setTitle(BinderApplicationDelegate.getString(R.string.Ends));
        dateContainer.addView(endRow);
    }

    // Called after the start date changes; empty by default
    protected void onScheduleChanged() {

    }

    protected void addRows() {
        addTopicRow(1);
        addDateRows();
        fillDefaults();
    }

    protected void addCalendarRows() {
        IndexPath rc = new IndexPath(0, 1, 0, 2, 2);
        addToCalendarRow = new SwitchTableCell(getActivity(), rc);
        // Adding to the calendar defaults to on and auto-record to off; submit reads both switch
        // states.
        addToCalendarRow.setStateOn(true);
        addToCalendarRow.setTitle(R.string.Add_to_calendar);
        rc = new IndexPath(1, 1, 1, 2, 2);
        autoRecordRow = new SwitchTableCell(getActivity(), rc);
        autoRecordRow.setStateOn(false);
        autoRecordRow.setTitle(R.string.Auto_Record_Meet);
        bottomContainer.addView(addToCalendarRow);
        bottomContainer.addView(autoRecordRow);
        bottomContainer.setVisibility(View.VISIBLE);
    }

    protected void fillDefaults() {
        String topic = getTopic();
        // An input_topic argument that is non-empty wins over defaultTopic().
        setTopicSubtitle(TextUtils.isEmpty(topic) ? defaultTopic() : topic);
        Date startDate = MeetScheduler.getInstance().getStartDate();
        // Reads the times seeded by initDefaultTimes; a null date leaves the row as it is.
        if (startDate != null) {
            setStartTime(startDate.getTime());
        }
        Date endDate = MeetScheduler.getInstance().getEndDate();
        if (endDate != null) {
            setEndTime(endDate.getTime());
        }
    }

    private String defaultTopic() {
        String topic = null;
        // With no schedule the topic stays null, so the formatted fallback below is used.
        BoardState schedule = MeetScheduler.getInstance().getSchedule();
        if (schedule != null) {
            topic = schedule.getBoardName();
        }
        // Falls back to the formatted _Meet string with the user's name when the board name is empty
        // or the board is archived.
        return (TextUtils.isEmpty(topic) || (schedule != null && schedule.isArchived())) ? BinderApplicationDelegate.getFormattedString(R.string._Meet, new Object[]{AccountManager.getInstance().getDisplayName()}) : topic;
    }

    protected void setTopicSubtitle(String topic) {
        // Each setter is a no-op until onViewCreated has built its row.
        if (topicRow != null) {
            topicRow.setSubtitle(topic);
        }
    }

    protected void setStartTime(long time) {
        if (startRow != null) {
            startRow.setTimeInMillis(time);
        }
    }

    protected void setEndTime(long time) {
        if (endRow != null) {
            endRow.setTimeInMillis(time);
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean single) {
        return new ScheduleActionBarConfig(this);
    }

    protected void onAttendeeClick(View target) {
        if (attendeesLayout != null) {
            // Views without a ViewHolder tag are ignored.
            AttendeeAdapter.ViewHolder holder = (AttendeeAdapter.ViewHolder) target.getTag();
            if (holder != null) {
                // A reference comparison against the adapter's ADD_ITEM sentinel separates the add
                // chip from real attendees.
                if (holder.contact == AttendeeAdapter.ADD_ITEM) {
                    openInviteAttendees();
                } else {
                    showAttendeeMenu(target);
                }
            }
        }
    }

    protected void populateAttendeeMenu(Menu menu, ContactItem<?> attendee) {
        // Item id 0 is the id onAttendeeMenuItem treats as Remove; subclasses can override this to
        // add more items.
        menu.add(0, 0, 0, R.string.Remove);
    }

    protected void showAttendeeMenu(View target) {
        if (target != null) {
            AttendeeAdapter.ViewHolder holder = (AttendeeAdapter.ViewHolder) target.getTag();
            if (holder != null) {
                ContactItem<?> attendee = holder.contact;
                PopupMenu popupMenu = new PopupMenu(getActivity(), target);
                populateAttendeeMenu(popupMenu.getMenu(), attendee);
                // The listener captures this chip and its attendee, so the later removal affects
                // exactly the view that opened the menu.
                popupMenu.setOnMenuItemClickListener(new AttendeeMenuItemListener(this, target, attendee));
                popupMenu.show();
            }
        }
    }

    protected void onAttendeeMenuItem(MenuItem item, View target, ContactItem<?> attendee) {
        // Any item id other than 0 is ignored.
        if (item.getItemId() == 0) {
            if (attendee != null) {
                if (attendeeAdapter != null) {
                    // Removes the attendee from the adapter, the type 7 contact list and the
                    // layout, keeping all three in step.
                    attendeeAdapter.removeAttendee(attendee);
                }
                ContactList contacts = ContactListFactory.getContactListByType(7);
                if (contacts != null) {
                    contacts.removeContact(attendee);
                }
                attendeesLayout.removeView(target);
            }
        }
    }

    protected void openInviteAttendees() {
        Bundle args = new Bundle();
        // Type 7 is the same contact list that getNewContacts reads, so invited people show up on
        // the next refresh.
        args.putInt("invite_type", 7);
        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, args);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_left_text == id) {
            // Resets the shared scheduler before closing, so cancelled input does not carry into
            // the next schedule screen.
            MeetScheduler.getInstance().reset();
            onCancel();
        } else if (R.id.btn_right_text == id) {
            submit();
        }
    }

    private void submit() {
        Date now = new Date();
        Date startDate = startRow.getDate();
        // A start earlier than now makes submit return silently with the screen left open; a start
        // equal to now passes.
        if (!startDate.before(now)) {
            // Continues only when checkAttendeeLimit returns false for the current attendee count.
            if (!AccountManager.getInstance().checkAttendeeLimit(this.attendeeAdapter.getAttendees().size())) {
                String topic = topicRow.getSubtitle();
                // The topic text is passed to setTopic as is.
                MeetScheduler.getInstance().setTopic(topic);
                String agenda = agendaInput.getText().toString();
                MeetScheduler.getInstance().setAgenda(agenda);
                MeetScheduler.getInstance().setStartDate(startDate);
                MeetScheduler.getInstance().setEndDate(endRow.getDate());
                // The calendar switch state is passed to setEnabled.
                MeetScheduler.getInstance().setEnabled(addToCalendarRow.isStateOn());
                if (attendeeAdapter != null) {
                    // The scheduler's contacts are replaced with the adapter's list, so removals
                    // made on this screen take effect.
                    MeetScheduler.getInstance().replaceContacts(attendeeAdapter.getAttendees());
                }

                boolean autoRecord = autoRecordRow.isStateOn();

                // Type 1 submits with the generate_meet_feed flag; any other type posts Token 172
                // carrying the auto-record flag as its tag.
                if (scheduleType == 1) {
                    MeetScheduler.getInstance().submitMeet(shouldGenerateFeed(), autoRecord);
                } else {
                    Token token = new Token(172);
                    token.tag = autoRecord;
                    BusHolder.getInstance().post(token);
                }
                // Runs after either branch, so a passing submission always closes the screen.
                finishAndClose();
            }
        }
    }

    private boolean shouldGenerateFeed() {
        boolean shouldGenerate = false;
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to false when the argument is absent.
            shouldGenerate = args.getBoolean("generate_meet_feed", false);
        }
        return shouldGenerate;
    }

    protected void onCancel() {
        finishAndClose();
    }

    protected void finishAndClose() {
        // Hides the keyboard using topicRow as the view reference before finishing the activity.
        AndroidUtils.hideSoftInput(getActivity(), topicRow);
        UiUtils.finishStackActivity(getActivity());
    }

    protected List<ContactItem<?>> getNewContacts() {
        List<ContactItem<?>> newContacts = new ArrayList<>();
        ContactList contacts = ContactListFactory.getContactListByType(7);
        if (contacts != null) {
            // Collects contacts in the type 7 list that the adapter lacks; with a null adapter the
            // result is empty.
            for (ContactItem<?> contact : contacts.getContacts()) {
                if (attendeeAdapter != null && !attendeeAdapter.containsAttendee(contact)) {
                    newContacts.add(contact);
                }
            }
        }
        return newContacts;
    }

    protected void refreshAttendees() {
        List<ContactItem<?>> attendees = getNewContacts();
        // Does nothing when there are no new contacts; otherwise all chips are rebuilt so
        // positions match the adapter again.
        if (attendees != null && !attendees.isEmpty()) {
            attendeeAdapter.addAttendees(attendees);
            attendeeAdapter.refresh();
            attendeesLayout.removeAllViews();
            addAttendeeViews();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onRowLayout(View view, IndexPath cellCount) {
        // Only the topic row opens the dialog, which is prefilled with the current subtitle.
        if (view == topicRow) {
            EditTopicDialog editTopic = EditTopicDialog.newInstance(topicRow.getSubtitle());
            editTopic.setListener(this);
            editTopic.show(getFragmentManager(), "editTopic");
        }
    }

    @Override
    public void onTopicSet(String topic) {
        // An empty topic from the dialog is ignored, and the previous subtitle stays.
        if (!TextUtils.isEmpty(topic)) {
            setTopicSubtitle(topic);
        }
    }
}
