/*
 * The board to work from arrives through the static boardModel, set before the screen opens.
 * onCreate moves it into assigneeBoard and excludedBoardUid and clears the static.
 * onSaveInstanceState puts it back so a recreated fragment can take it again, and onResume
 * withdraws it when no recreation follows. Each keystroke in the search field filters the lists.
 * ScrollStateListener turns image loading off while the list scrolls. The right button posts token
 * 212 and closes the screen.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardMembersModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick several writable binders and adds them as board members through
 * BoardMembersModel. Opened from a to-do's details with its binder, it lists that binder's
 * members instead and hands the one picked back to the details as token 189.
 */
public class MemberSelectFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, ActionBarProvider {
    /**
     * Binder adapter filled by reloadMembers. ScrollStateListener, the search field and the right
     * button all reach it through this field.
     */
    MemberListAdapter memberAdapter;
    /**
     * Set by MemberSelectActionBarConfigurator and null until then, which is why onListItemClick
     * checks it.
     */
    ActionBarView actionBar;

    private EditText searchEdit;

    /**
     * The board the next picker is opened from; taken (and cleared) by that picker's onCreate,
     * which leaves its binder out of the list.
     */
    private static BinderSession boardModel;

    /** Uid of the binder left out of the list; null to list every writable binder. */
    private String excludedBoardUid;

    /** The binder whose members a to-do's assignee row picks among (token 189); null to pick binders. */
    BinderSession assigneeBoard;

    /**
     * Must be called before the picker is created. The next onCreate consumes and clears the
     * value, so it applies to one picker only.
     */
    public static void setBoardModel(BinderSession boardModel) {
        MemberSelectFragment.boardModel = boardModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the excluded uid comes from saved state, while assigneeBoard still comes
        // from the static that onSaveInstanceState refilled.
        if (savedInstanceState != null) {
            excludedBoardUid = savedInstanceState.getString("excluded_board_uid");
        } else {
            BoardState current = boardModel != null ? boardModel.getBoardState() : null;
            excludedBoardUid = current != null ? current.getBoardUid() : null;
        }
        assigneeBoard = boardModel;
        // Cleared so that a later picker opened without setBoardModel lists every writable binder
        // and is not in assignee mode.
        boardModel = null;
        memberAdapter = new MemberListAdapter2(this, getActivity());
        reloadMembers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.onViewCreated(view, savedInstanceState);
        TextView titleView = (TextView) view.findViewById(R.id.label_topic);
        titleView.setVisibility(View.GONE);

        searchEdit = (EditText) view.findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnFocusChangeListener(this);
        getListView().setOnScrollListener(new ScrollStateListener(this));
        setListAdapter(memberAdapter);
        // Multiple choice lets several binders stay checked; the right button reads the checked
        // positions back.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In assignee mode, a MemberListAdapter3 over the board's member summaries replaces the
        // binder adapter as what the list shows.
        if (assigneeBoard != null) {
            MemberListAdapter3 members = new MemberListAdapter3(getActivity());
            members.setMembers(assigneeBoard.getSummaries());
            setListAdapter(members);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.btn_left_text:
            UiUtils.finishStackActivity(getActivity());
            break;
        case R.id.btn_right_text:
            if (memberAdapter == null) {
                return;
            }
            // The SparseBooleanArray also keeps rows that were unchecked, as false, so only true
            // values are taken. For example, checking rows 0 and 2 and then unchecking 0 adds only
            // the binder at position 2.
            List<BoardState> binders = new ArrayList<BoardState>();
            SparseBooleanArray checkBooleanArray = getListView().getCheckedItemPositions();
            int checkSize = checkBooleanArray.size();
            for (int i = 0; i < checkSize; i++) {
                if (checkBooleanArray.valueAt(i)) {
                    int index = checkBooleanArray.keyAt(i);
                    BoardState binder = memberAdapter.getItem(index);
                    binders.add(binder);
                }
            }

            // The list is passed on even when empty; token 212 and the close happen either way,
            // and the toast appears only when at least one binder was added.
            BoardMembersModel model = BoardMembersModel.getInstance();
            model.addBoardMembers(binders);
            UiUtils.finishStackActivity(getActivity());
            BusHolder.getInstance().post(new Token(212));
            if (!binders.isEmpty()) {
                Context context = BinderApplicationDelegate.getContext();
                UiUtils.showToast(context, R.string.Send_successfully);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (memberAdapter != null) {
            memberAdapter.setFilter(s.toString());
            memberAdapter.applyFilter();
            if (assigneeBoard != null) {
                // The list shows the binder's members: those whose names hold the text, any case.
                List<Member> shown = new ArrayList<Member>();
                for (Member member : assigneeBoard.getSummaries()) {
                    // Both sides are lower-cased with an English locale, so "ab" matches "Abc",
                    // and empty text matches every member.
                    if (ContactItem.getUserName(member).toLowerCase(Locale.ENGLISH).contains(s.toString().toLowerCase(Locale.ENGLISH))) {
                        shown.add(member);
                    }
                }
                MemberListAdapter3 members = (MemberListAdapter3) getListAdapter();
                members.setMembers(shown);
                members.notifyDataSetChanged();
            }
            // Clearing the search text also hides the keyboard.
            if (TextUtils.isEmpty(s)) {
                UiUtils.hideSoftKeyboard(getActivity(), searchEdit);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In assignee mode one tap decides the pick: the member is wrapped in a ContactItem, the
        // screen closes, and then the token carrying it is posted.
        if (assigneeBoard != null) {
            Token token = new Token(189);
            token.setSpare(new ContactItem<Member>((Member) l.getItemAtPosition(position)));
            UiUtils.finishStackActivity(getActivity());
            BusHolder.getInstance().post(token);
            return;
        }
        // Otherwise the tap only toggles a check, and Invite shows while at least one row is
        // checked.
        boolean valid = l.getCheckedItemCount() > 0;
        if (actionBar != null) {
            if (valid) {
                actionBar.setRightBoldText(R.string.Invite);
            } else {
                actionBar.hideRight();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated picker leaves out the same binder even though the static has
        // been cleared.
        outState.putString("excluded_board_uid", excludedBoardUid);
        if (assigneeBoard != null) {
            // Parked in the static for the recreated fragment's onCreate to take back as its
            // assignee board.
            boardModel = assigneeBoard;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not recreated after all: take back what onSaveInstanceState left for the next picker.
        if (boardModel == assigneeBoard) {
            boardModel = null;
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean inManageSelectionMode) {
        MemberSelectActionBarConfigurator result = new MemberSelectActionBarConfigurator(this);
        return result;
    }

    /**
     * Fills memberAdapter with the writable boards, leaving out excludedBoardUid when it is set.
     * Change notifications are off while clearing and adding, so the list redraws once, after
     * sorting. Nothing happens if the screen is already finishing.
     */
    private void reloadMembers() {
        if (isFinishing()) {
            return;
        }
        BinderModel binderModel = BinderModel.getInstance();
        // Passes true with the uid when one is set, and false with null otherwise.
        List<BoardState> binders = binderModel.getWritableBoards(false, excludedBoardUid != null, excludedBoardUid);
        if (memberAdapter != null) {
            memberAdapter.setNotifyOnChange(false);
            memberAdapter.clear();
            memberAdapter.addAll(binders);
            memberAdapter.sortMembers();
            memberAdapter.notifyDataSetChanged();
        }

    }
}
