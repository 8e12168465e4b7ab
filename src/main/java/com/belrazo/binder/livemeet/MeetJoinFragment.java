/*
 * Shows a single meet-number field and joins the meet for the digits typed in. The watcher
 * reformats the text as it changes. The keyboard Done action or the action bar's right button
 * submits, and the left button hides the keyboard and closes the screen. Submitting reduces the
 * text with BinderUtils.getDigits, keeps focus on the field when nothing is left, and otherwise
 * calls MeetManager.joinCall with a callback that opens the meet on success.
 */
package com.belrazo.binder.livemeet;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.jhk.R;

/**
 * Shows the meet number input UI.
 * Launch the Live Meet activity when user submits a non-empty meet number.
 */
public class MeetJoinFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, ActionBarProvider {

    private ClearableEditText meetNumberField;

    /**
     * A text watcher to automatically update the meet number input.
     * */
    private TextWatcher textWatcher = new MeetNumberWatcher(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_join_meet, container, false);

        View button = contentView.findViewById(R.id.btn_join_meet);
        button.setOnClickListener(this);

        // Hidden; the keyboard action submits the number
        button.setVisibility(View.GONE);

        meetNumberField = (ClearableEditText)contentView.findViewById(R.id.et_meet_number);
        // Added here and removed in onDestroyView through the same field and watcher instance, so
        // the listener lives as long as the view rather than the fragment.
        meetNumberField.addTextChangedListener(textWatcher);
        meetNumberField.setOnEditorActionListener(this);

        return contentView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The guard covers a teardown where onCreateView never assigned the field.
        if (meetNumberField != null) {
            meetNumberField.removeTextChangedListener(textWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, so the keyboard comes up again whenever this screen returns to the
        // front.
        UiUtils.showKeyboardDelayed(meetNumberField, 300L);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids come from both the action bar and this layout. The left text button cancels, and the
        // right text button or the hidden join button submits.
        if (R.id.btn_left_text == id) {
            hideKeyboard();
        } else if (R.id.btn_right_text == id || R.id.btn_join_meet == id) {
            submitMeetNumber();
        }
    }

    private void hideKeyboard() {
        // Also finishes the hosting stack activity, so this is the cancel path, not only a
        // keyboard hide.
        UiUtils.hideSoftKeyboard(getActivity(), meetNumberField);

        UiUtils.finishStackActivity(getActivity());
    }

    private void submitMeetNumber() {

        // The field text passes through BinderUtils.getDigits before the emptiness check. An empty
        // result only refocuses the field, and no join is started.
        String meetNumber = BinderUtils.getDigits(meetNumberField.getText());

        if (StringUtils.isEmpty(meetNumber)) {
            meetNumberField.requestFocus();
        } else {
            // The keyboard is hidden after the join request is made. The screen stays open until
            // JoinMeetCallback finishes it on success.
            MeetManager.joinCall(meetNumber, new JoinMeetCallback(this));
            UiUtils.hideSoftKeyboard(getActivity(), meetNumberField);
        }
    }


    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isTablet) {
        return new JoinMeetActionBarConfig(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits and is reported as handled. Any other action returns false,
        // so the editor's default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitMeetNumber();
            return true;
        }
        return false;
    }
}
