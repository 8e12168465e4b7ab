/*
 * Fragment that lists meets by date, with a header showing the selected date and buttons to start,
 * join or schedule a meet. It builds a MeetListAdapter in onCreate, shows a loading overlay, and
 * fills the adapter from BinderManager2's board list after a short delay. Later board additions,
 * removals and updates arrive as PauseMessage bus events. Week navigation and date picks replace
 * the list view's adapter with the MeetDayAdapter for the chosen week or day. A date pick travels
 * as a Token posted on the bus and is handled back in processEvent. Row buttons and list taps are
 * routed through onClick, handleAction and onItemClick, which hand off to MeetManager,
 * ActionDispatcher or a new stack activity.
 */
package com.belrazo.binder.meet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.livemeet.MeetJoinFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.message.PauseMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows the meet list.
 */
public class MeetListFragment extends BaseDialogFragment implements View.OnClickListener, MeetListAdapter.AdapterListener
{
    /**
     * Header controls looked up in onViewCreated; updateHeader writes to the three text views, so
     * they must be set before it runs.
     */
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView weekText;
    private TextView monthText;
    private TextView dayText;

    /**
     * Created in onCreate before any view exists, so it survives view recreation; most handlers
     * still check it for null before use.
     */
    private MeetListAdapter meetAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The board manager is initialised only on a fresh start, not when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            BinderManager2.getInstance().initialize();
        }

        meetAdapter = new MeetListAdapter();
        meetAdapter.setAdapterListener(this);
        meetAdapter.setOnClickListener(this);

        //load data background to show loading on start up.
        ProgressHud.showLoadingCancelable(getActivity(), false);
        // Loading is deferred 600 ms on this thread's Handler so that the non-cancelable overlay
        // shown above appears first; DelayedLoadTask then fills the adapter and dismisses the
        // overlay.
        new Handler().postDelayed(new DelayedLoadTask(this), 600);

        // Registered here and unregistered in onDestroy, so bus events reach the fragment for its
        // whole life, including while it has no view.
        BusHolder.getInstance().register(this);

    }

    /**
     * Adds every board from BinderManager2 with no list view and the false flag, then notifies the
     * adapter once after the loop rather than once per item. A null list leaves the adapter
     * untouched. Called from DelayedLoadTask.
     */
    final void loadMeetings()
    {
        List<BoardState> list = BinderManager2.getInstance().getBinders();
        if (list != null) {
            for (BoardState board : list) {
                meetAdapter.addMeet(null, board, false);
            }
            meetAdapter.notifyChanged();
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering pairs with the register call in onCreate, so no bus events reach the
        // destroyed fragment.
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
    }


    @Subscribe
    public void processEvent(Token event) {
        switch (event.getType())
        {
        // Shows a loading overlay and submits the meet through MeetScheduler. When the token's tag
        // is a Boolean it sets cancel_all; any other tag, including null, leaves it false.
        case 172:
            ProgressHud.showLoading(getActivity());
            boolean cancel_all = false;
            if (event.tag instanceof Boolean) {
                cancel_all = (Boolean)event.tag;
            }
            MeetScheduler.getInstance().submitMeet(false, cancel_all);
            break;
        // This is the token that postDateSelected sends. The picked year, month and day become a
        // Date that keeps the current time of day, because Calendar.set leaves the other fields as
        // getInstance filled them. The header is then updated and the list switches to that day's
        // adapter.
        case 173:
            Object spare = event.getSpare();
            if (spare instanceof DatePickerView.DateSelection) {
                DatePickerView.DateSelection date = (DatePickerView.DateSelection) spare;
                Calendar calendar = Calendar.getInstance();
                calendar.set(date.year, date.month, date.day);
                Date dt = calendar.getTime();
                onDateRangeChanged(null, dt);
                if (meetAdapter != null) {
                    MeetDayAdapter adapter = meetAdapter.adapterForDate(dt);
                    super.getListView().setAdapter(adapter);
                }
            }
            break;
        }
    }

    @Subscribe
    public void onMeetListViewEvent(PauseMessage eb)
    {
        if (meetAdapter == null)
            return;
        switch (eb.getKind())
        {
        // In a two-pane layout the list view is passed along with the new board; otherwise null is
        // passed, as in loadMeetings, but here the flag is true.
        case 0:
            if (AndroidUtils.isTwoPane(getActivity()))
                meetAdapter.addMeet(getListView(), (BoardState) eb.getData(), true);
            else
                meetAdapter.addMeet(null, (BoardState) eb.getData(), true);
            break;
        case 1:
            meetAdapter.removeMeet((BoardState) eb.getData());
            break;
        case 2:
            meetAdapter.updateMeet((BoardState) eb.getData());
            break;
        // Both kinds only call dismissLocked, as DelayedLoadTask does.
        case 7:
        case 8:
            ProgressHud.dismissLocked();
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Clears any filter left on the adapter each time the view is rebuilt; the cast picks the
        // String form of setFilter for the null argument.
        if (meetAdapter != null) {
            meetAdapter.setFilter((String)null);
        }

        contentView = inflater.inflate(R.layout.fragment_meet_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageButton btn = (ImageButton) view.findViewById(R.id.nav_slide_button);
        btn.setOnClickListener(this);

        // In a two-pane layout the left pane's width is forced to the minimum pane width from
        // UiUtils.
        if (AndroidUtils.isTwoPane(getActivity())) {
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.meet_list_left_pane);
            int minWidth = UiUtils.getLeftPaneMinWidth(getActivity());
            layout.getLayoutParams().width = minWidth;
        }

        prevButton = (ImageButton)view.findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton)view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        monthText = (TextView)view.findViewById(R.id.month);
        weekText = (TextView)view.findViewById(R.id.week);
        dayText = (TextView)view.findViewById(R.id.tv_day);
        dayText.setOnClickListener(this);

        // The list starts on the adapter's own list adapter; week navigation and date picks later
        // replace it with a MeetDayAdapter.
        super.getListView().setAdapter(meetAdapter.getAdapter());
        super.getListView().setEmptyView(view.findViewById(android.R.id.empty));

        Button button = (Button) view.findViewById(R.id.btn_start);
        button.setOnClickListener(this);
        FeatureToggles toggles = FeatureToggles.getInstance();

        // The start and schedule buttons follow feature toggles, and each divider copies its
        // button's visibility so no lone divider is shown; layouts without the divider are
        // allowed.
        button.setVisibility(toggles.isReservedFeatureOne() ? View.VISIBLE : View.GONE);
        View divider = view.findViewById(R.id.divider1);
        if (divider != null) {
            divider.setVisibility(button.getVisibility());
        }

        button = (Button) view.findViewById(R.id.btn_join);
        button.setOnClickListener(this);

        button = (Button) view.findViewById(R.id.btn_schedule);
        button.setOnClickListener(this);
        button.setVisibility(toggles.isReservedFeatureTwo() ? View.VISIBLE : View.GONE);

        divider = view.findViewById(R.id.divider2);
        if (divider != null) {
            divider.setVisibility(button.getVisibility());
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (meetAdapter != null) {
            // The adapter is paused and resumed together with the fragment.
            meetAdapter.resume();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (meetAdapter != null) {
            meetAdapter.pause();
        }
    }

    private void updateHeader(Date date)
    {
        // A null date leaves the header as it is.
        if (date == null)
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Context context = BinderApplicationDelegate.getContext();
        // Tablets get separate month, day-of-month and weekday texts, coloured blue for today and
        // white otherwise. Phones get only a month-and-day text in dayText, and the month and week
        // views are left untouched. For example, on a tablet the tenth of a month shows the
        // month's long name, then 10, then the weekday name.
        if (AndroidUtils.isTablet(context)) {
            monthText.setText(DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
            dayText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            boolean today = DateUtils.isToday(calendar.getTimeInMillis());
            if (today) {
                int color = BinderApplicationDelegate.getColorResource(R.color.belrazo_blue);
                monthText.setTextColor(color);
                dayText.setTextColor(color);
                weekText.setTextColor(color);
            } else {
                monthText.setTextColor(Color.WHITE);
                dayText.setTextColor(Color.WHITE);
                weekText.setTextColor(Color.WHITE);
            }
            weekText.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY));
        } else {
            dayText.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        }
    }

    /**
     * Event handler.
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Handles the header buttons and also buttons inside list rows, because the adapter takes
        // this listener too; ids that match no branch are ignored.
        int id = v.getId();
        if (R.id.nav_slide_button == id) {
            // The nav button does nothing locally; it only posts a Token of type 168 on the bus.
            Token event = new Token(168);
            BusHolder.getInstance().post(event);
        }
        else if (R.id.btn_start == id) {
            startMeet();
        }
        else if (R.id.btn_join == id) {
            openJoinMeet();
        }
        else if (R.id.btn_schedule == id) {
            openSchedule();
        }
        else if (R.id.btn_prev == id) {
            showPreviousWeek();
        }
        else if (R.id.btn_next == id) {
            showNextWeek();
        }
        else if (R.id.tv_day == id) {
            showDatePicker(v);
        }
        else if (R.id.btn_action == id) {
            //action button.
            Object tag = v.getTag();
            // A row action button with no tag is ignored; any tag it has is expected to be a
            // RowAction.
            if (tag == null)
                return;
            MeetDayAdapter.RowAction action = (MeetDayAdapter.RowAction) tag;
            handleAction(action);
        }
        else if(R.id.btn_reject == id) {
            // The reject button's tag is taken as the board to decline; if ActionDispatcher has no
            // data source, nothing happens.
            BoardState target = (BoardState) v.getTag();
            GroupDataSource ds = ActionDispatcher.getInstance().getDataSource();
            if (ds != null) {
                ds.declineBoard(target);
            }
        }
    }

    /**
     * Maps the action's type to an operation on its target board: 0 starts the scheduled call, 1
     * joins the scheduled meet, 2 removes the item, 3 plays the subscription page's URI, and 4
     * switches the live meet to full screen. A null action or any other type does nothing.
     */
    private void handleAction(final MeetDayAdapter.RowAction action)
    {
        if (action == null)
            return;

        switch (action.type)
        {
        case 0:
            // Each callback holds this fragment and opens the live meet screen in its activity
            // when it is called back.
            MeetManager.startScheduledCall(action.target, new StartMeetCallback(this));
            break;
        case 1:
            MeetManager.joinScheduledMeet(action.target, new ScheduleMeetCallback(this));
            break;
        case 2:
            ActionDispatcher.getInstance().removeItem(action.target);
            break;
        case 3:
            // Playback needs a target, a subscription page and a URI; if any link in that chain is
            // missing, playback is skipped.
            if (action != null && action.target != null) {
                BoardPage videoPage = action.target.getSubscriptionInfo();
                if (videoPage != null) {
                    URI pageUri = videoPage.getUri();
                    if (pageUri != null)
                        UiUtils.playVideo(BinderApplicationDelegate.getContext(), pageUri.toString());
                }
            }
            break;
        case 4:
            MeetManager meetManager = MeetManager.getInstance();
            if (meetManager != null) {
                meetManager.switchToFullScreen();
            }
            break;
        }
        return;
    }

    private void showDatePicker(View anchor)
    {
        // The picker opens on the adapter's current date, which is also passed to the listener so
        // it can tell whether the pick changed anything.
        Date currentDate = meetAdapter.getCurrentDate();
        DatePickerView datePickerView = new DatePickerView(getActivity());
        datePickerView.getCalendar().setDate(currentDate.getTime());

        Context context = BinderApplicationDelegate.getContext();
        // Tablets show a fixed 480 by 480 popup dropped below the tapped day text. Phones show a
        // full-width popup at the bottom of the content view, using the dialog animation.
        if (AndroidUtils.isTablet(context)) {
            PopupWindow window = new PopupWindow(datePickerView, 480, 480, true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.showAsDropDown(anchor, 0, 0);
            window.update();
            datePickerView.getCalendar().setOnDateChangeListener(new PopupDateListener(this, currentDate, window));
        }
        else {
            PopupWindow window = new PopupWindow(datePickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAnimationStyle(R.style.DialogAnimation);
            window.update();
            window.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            datePickerView.getCalendar().setOnDateChangeListener(new DialogDateListener(this, currentDate, window));
        }

    }

    /**
     * Compares the picked date with currentDate field by field and, only if one of them differs,
     * posts the pick on the bus and returns true. The month is zero-based, as in Calendar.MONTH.
     * For example, with the current date on day 14 of month 3, a pick of the same year, month 3
     * and day 15 posts and returns true, while day 14 returns false. A null currentDate returns
     * false without posting.
     */
    boolean updateDateIfChanged(int year, int monthOfYear, int dayOfMonth, Date currentDate)
    {
        boolean changed = false;

        if (currentDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            if ((currentYear != year) || (currentMonth != monthOfYear) || (currentDay != dayOfMonth)) {
                postDateSelected(year, monthOfYear, dayOfMonth);
                changed = true;
            }
        }

        return changed;
    }

    private void postDateSelected(int year, int month, int day)
    {
        // Wraps the pick in a DateSelection on a type 173 Token; the bus delivers it to
        // processEvent, which moves the header and the list to that day.
        Token event = new Token(173);
        DatePickerView.DateSelection date = new DatePickerView.DateSelection();
        date.year = year;
        date.month = month;
        date.day = day;
        event.setSpare(date);

        BusHolder.getInstance().post(event);
    }


    private void showPreviousWeek()
    {
        if (meetAdapter == null)
            return;

        // When the adapter returns no week, the list keeps its current adapter.
        MeetDayAdapter adapter = meetAdapter.getPreviousWeek();
        if (adapter != null) {
            super.getListView().setAdapter(adapter);
        }
    }

    private void showNextWeek()
    {
        if (meetAdapter == null)
            return;

        // Works like showPreviousWeek, one week forward.
        MeetDayAdapter adapter = meetAdapter.getNextWeek();
        if (adapter != null) {
            super.getListView().setAdapter(adapter);
        }
    }


    private void openSchedule()
    {
        Activity activity = getActivity();
        // Opens ScheduleMeetFragment inside a new MXStackActivity with no extra arguments;
        // openJoinMeet does the same for MeetJoinFragment.
        UiUtils.startStackActivity(activity, MXStackActivity.class, ScheduleMeetFragment.class.getName(), null);
    }

    private void openJoinMeet()
    {
        Activity activity = getActivity();
        UiUtils.startStackActivity(activity, MXStackActivity.class, MeetJoinFragment.class.getName(), null);
    }

    private void startMeet()
    {
        Activity activity = getActivity();

        InviteController.startLiveMeet(activity, null);
    }

    /**
     * Only the end of the range drives the header and begin is ignored, which is why processEvent
     * can pass null for it.
     */
    @Override
    public void onDateRangeChanged(Date begin, Date end)
    {
        updateHeader(end);
    }

    @Override
    public void onItemClick(ListView parent, View view, int position, long id)
    {
        BoardState param = (BoardState) parent.getItemAtPosition(position);
        // A null item at the tapped position opens nothing.
        if (param == null) {
            return;
        }

        // The board is stored on MeetInfoFragment before its host activity starts, because the
        // start call passes no arguments of its own.
        MeetInfoFragment.setMeet(param);
        Activity activity = getActivity();
        UiUtils.startStackActivity(activity, MXStackActivity.class, MeetInfoFragment.class.getName(), null);
    }


}
