package com.belrazo.binder.meet;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The meets of one week, earliest first. Each row offers the action that fits the meet: start the
 * owner's meet not yet started, join a started or upcoming meet, play the recording of an ended
 * one; an invitation can be declined.
 */
public class MeetDayAdapter extends BaseAdapter {

    /**
     * What a row's action button does, carried in the button's tag: 0 join a call, 1 join a meet,
     * 2 remove the meet, 3 play its recording, 4 go full screen.
     */
    public static class RowAction {
        public int type;
        public BoardState target;

        public RowAction(int type, BoardState target) {
            this.type = type;
            this.target = target;
        }
    }

    private static final Comparator<BoardState> BY_START = new Comparator<BoardState>() {
        @Override
        public int compare(BoardState lhs, BoardState rhs) {
            long l = lhs.getSessionStartTime();
            long r = rhs.getSessionStartTime();
            return l < r ? -1 : (l == r ? 0 : 1);
        }
    };

    private final Date begin;
    private final Date end;
    private final List<BoardState> items = new ArrayList<BoardState>();
    private final View.OnClickListener buttonListener;
    private final MeetListAdapter.AdapterListener listener;

    MeetDayAdapter(Date begin, Date end, List<BoardState> meets, String filter,
                   View.OnClickListener buttonListener, MeetListAdapter.AdapterListener listener) {
        this.begin = begin;
        this.end = end;
        this.buttonListener = buttonListener;
        this.listener = listener;
        setMeets(meets, filter);
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * Keeps the meets that start within this week and whose title contains filter (ignoring
     * case), sorted by start time.
     */
    void setMeets(List<BoardState> meets, String filter) {
        items.clear();
        String lowerFilter = TextUtils.isEmpty(filter) ? null : filter.toLowerCase();
        for (BoardState meet : meets) {
            long start = meet.getSessionStartTime();
            if (start < begin.getTime() || start > end.getTime()) {
                continue;
            }
            if (lowerFilter != null) {
                String title = BinderUtils.getBoardTitle(meet);
                if (title == null || !title.toLowerCase().contains(lowerFilter)) {
                    continue;
                }
            }
            items.add(meet);
        }
        Collections.sort(items, BY_START);
    }

    public int indexOf(BoardState meet) {
        return items.indexOf(meet);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BoardState getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Context context = parent.getContext();
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_meet_list, parent, false);
        }
        BoardState meet = getItem(position);

        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(BinderUtils.getBoardTitle(meet));

        TextView time = (TextView) view.findViewById(R.id.tv_scheduled_time);
        time.setText(DateUtils.formatDateRange(context, meet.getSessionStartTime(), Math.max(meet.getSessionStartTime(), meet.getSessionEndTime()),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

        Button action = (Button) view.findViewById(R.id.btn_action);
        RowAction rowAction = actionFor(meet);
        if (rowAction == null) {
            action.setVisibility(View.GONE);
            action.setTag(null);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setText(rowAction.type == 3 ? R.string.Play_Now : rowAction.type == 0 ? R.string.Start : R.string.Join_Now);
            action.setTag(rowAction);
            action.setOnClickListener(buttonListener);
        }

        View reject = view.findViewById(R.id.btn_reject);
        if (reject != null) {
            boolean invited = BinderUtils.isBoardInvited(meet);
            reject.setVisibility(invited ? View.VISIBLE : View.GONE);
            reject.setTag(invited ? meet : null);
            reject.setOnClickListener(buttonListener);
        }

        final View row = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && parent instanceof ListView) {
                    listener.onItemClick((ListView) parent, row, position, getItemId(position));
                }
            }
        });
        return view;
    }

    private static RowAction actionFor(BoardState meet) {
        if (BinderUtils.isBoardOngoing(meet)) {
            return new RowAction(0, meet);
        }
        if (meet.isStarted() || BinderUtils.isUpcomingMeeting(meet)) {
            return new RowAction(1, meet);
        }
        if (meet.isEnded() && meet.getSubscriptionInfo() != null) {
            return new RowAction(3, meet);
        }
        return null;
    }
}
