/*
 * Builds the left sliding menu. onViewCreated creates seven MenuItem2 rows, wraps them in a
 * SlidingMenuAdapter, and restores the highlighted position after an instance-state save. A click
 * moves the highlight for navigation rows and passes the row id to an optional
 * OnItemSelectedListener. The fragment registers on the shared bus in onCreate. Subclasses route
 * bus events to two methods: processEvent sets the Timeline badge, and onUserProfileEvent redraws
 * the rows.
 */
package com.belrazo.binder.sliding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.ErrorMessage;
import com.belrazo.binder.message.PauseMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.sliding.SlidingMenuAdapter.MenuItem2;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSlidingFragment extends BaseDialogFragment {

    /**
     * Null until onViewCreated runs, which is why every use below checks it first.
     */
    private SlidingMenuAdapter menuAdapter;
    private OnItemSelectedListener listener;
    /**
     * Kept so processEvent can change the Timeline badge without searching the item list.
     */
    private MenuItem2 timelineItem;
    private MenuItem2 meetItem;

    /**
     * Receives the item's id (1 to 7), not its list position.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int id);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited contentView field and also returned.
        contentView = inflater.inflate(R.layout.fragment_left_sliding, container, false);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a list position, not an item id; onViewCreated reads it back with a default of 0.
        if (menuAdapter != null)
            outState.putInt("selected_index", menuAdapter.getSelectedIndex());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Row order fixes the positions: Timeline 0, To Do 1, Binders 2, Meet 3, Contacts 4,
        // Settings 5, Logout 6. Ids differ from positions, e.g. Meet is position 3 but id 4.
        List<MenuItem2> items = new ArrayList<>();
        timelineItem = new MenuItem2(1, R.string.Timeline, R.drawable.stateful_tabbar_timeline);
        items.add(timelineItem);
        items.add(new MenuItem2(2, R.string.To_Do_, R.drawable.stateful_tabbar_todo));
        items.add(new MenuItem2(3, R.string.Binders, 0));
        meetItem = new MenuItem2(4, R.string.Meet, R.drawable.stateful_tabbar_meet);
        items.add(meetItem);
        items.add(new MenuItem2(6, R.string.Contacts, R.drawable.slide_contacts));
        items.add(new MenuItem2(7, R.string.Settings, 0));
        items.add(new MenuItem2(5, R.string.Logout, 0));
        menuAdapter = new SlidingMenuAdapter(getActivity(), items);
        // A fresh start highlights position 0, which is Timeline. A restore reuses the saved
        // position, so a saved 3 keeps Meet highlighted.
        if (savedInstanceState == null) {
            menuAdapter.setSelectedIndex(0);
        } else {
            menuAdapter.setSelectedIndex(savedInstanceState.getInt("selected_index", 0));
        }
        super.setListAdapter(menuAdapter);
        // With CHOICE_MODE_NONE the ListView keeps no checked state of its own, so the adapter's
        // selectedIndex alone decides which row is highlighted.
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // logout (5), contacts (6) and settings (7) do not change the selection
        if (menuAdapter != null && id != 5 && id != 6 && id != 7)
            menuAdapter.setSelectedIndex(position);

        // Called for every row, including Logout, Contacts and Settings, after any selection change.
        if (listener != null)
            listener.onItemSelected((int) id);

    }

    /**
     * The argument is stored as the adapter's selected index, which bindView compares with row
     * positions.
     */
    public void selectItem(int id) {
        if (menuAdapter != null)
            menuAdapter.setSelectedIndex(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroyView.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHolder.getInstance().unregister(this);
    }

    /**
     * For type 145 the token's spare value is the unread count. A positive count becomes the
     * Timeline badge; zero or a negative count clears it, so -2 gives 0. Before the view exists
     * both fields are null and the event is dropped.
     */
    protected void processEvent(Token token) {
        switch (token.getType()) {
            case 145:
                int count = (int) token.getSpare();
                if (timelineItem != null && menuAdapter != null) {
                    if (count > 0) {
                        timelineItem.setBadgeCount(count);
                    } else {
                        timelineItem.setBadgeCount(0);
                    }
                    // A redraw is needed because setBadgeCount only changes the model object, not
                    // the visible row.
                    menuAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    protected void onUserProfileEvent(ErrorMessage token) {
        // No redraw once the fragment is detached or its activity is finishing.
        if (super.isDetachedOrFinishing())
            return;
        switch (token.getType()) {
            // Type 0 redraws every row, so the Logout row rebinds the current avatar and initials.
            case 0:
                if (menuAdapter != null)
                    menuAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Does nothing here; LeftSlidingFragment receives PauseMessage through its subscribed
     * override, which calls this method.
     */
    protected void onMeetListViewEvent(PauseMessage token) {

    }
}
