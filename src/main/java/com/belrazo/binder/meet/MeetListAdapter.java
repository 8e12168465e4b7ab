package com.belrazo.binder.meet;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.board.BoardState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds all meets of the user and hands out the adapter of the week being shown. Week navigation
 * moves the shown week; each change reports the new range to the listener. While resumed, the
 * rows are refreshed every minute so that join buttons follow the clock.
 */
public class MeetListAdapter {

    public interface AdapterListener {
        void onDateRangeChanged(Date begin, Date end);

        void onItemClick(ListView parent, View view, int position, long id);
    }

    private static final long REFRESH_INTERVAL = 60 * 1000L;

    private final List<BoardState> meets = new ArrayList<BoardState>();
    private Date currentDate = new Date();
    private String filter;
    private AdapterListener listener;
    private View.OnClickListener onClickListener;
    private MeetDayAdapter current;

    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyChanged();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public void setAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * Adds the meet unless it is there already. With notify the shown week is updated; with a list
     * view the list scrolls to the new row.
     */
    public void addMeet(ListView listView, BoardState meet, boolean notify) {
        if (meet == null || meets.contains(meet)) {
            return;
        }
        meets.add(meet);
        if (notify) {
            notifyChanged();
            if (listView != null && current != null) {
                int position = current.indexOf(meet);
                if (position >= 0) {
                    listView.smoothScrollToPosition(position);
                }
            }
        }
    }

    public void removeMeet(BoardState meet) {
        if (meets.remove(meet)) {
            notifyChanged();
        }
    }

    public void updateMeet(BoardState meet) {
        int index = meets.indexOf(meet);
        if (index >= 0) {
            meets.set(index, meet);
        } else if (meet != null) {
            meets.add(meet);
        }
        notifyChanged();
    }

    /**
     * Meets whose title contains filter (ignoring case) are shown; null shows all.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        notifyChanged();
    }

    public void notifyChanged() {
        if (current != null) {
            current.setMeets(meets, filter);
            current.notifyDataSetChanged();
        }
    }

    /**
     * The adapter of the week being shown.
     */
    public MeetDayAdapter getAdapter() {
        if (current == null) {
            current = createWeek(currentDate);
        }
        return current;
    }

    /**
     * The adapter of the week that holds date, which becomes the date shown.
     */
    public MeetDayAdapter adapterForDate(Date date) {
        currentDate = date;
        current = createWeek(date);
        return current;
    }

    public MeetDayAdapter getPreviousWeek() {
        return adapterForDate(shift(currentDate, -7));
    }

    public MeetDayAdapter getNextWeek() {
        return adapterForDate(shift(currentDate, 7));
    }

    public void resume() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    public void pause() {
        handler.removeCallbacks(refreshTask);
    }

    private MeetDayAdapter createWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date begin = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        Date end = new Date(calendar.getTimeInMillis() - 1);
        MeetDayAdapter adapter = new MeetDayAdapter(begin, end, meets, filter, onClickListener, listener);
        if (listener != null) {
            listener.onDateRangeChanged(begin, end);
        }
        return adapter;
    }

    private static Date shift(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
