package com.belrazo.binder.todo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class TaskCommentEditFragment extends BaseFragment implements View.OnClickListener,
        ActionBarProvider {
    /**
     * Shared by every instance; it must be set before the view is created, or the editor stays
     * empty. onDestroy clears it.
     */
    public static BaseTodoManager comment = null;

    private boolean readWritePrivilege;
    private EditText commentEdit = null;

    /**
     * A null bundle leaves the flag at its previous value, false on a new instance.
     */
    private void loadPrivilege(Bundle bundle) {
        if (bundle != null) {
            readWritePrivilege = bundle.getBoolean("@ReadWritePrivilege@");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            loadPrivilege(getArguments());
        } else {
            loadPrivilege(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key loadPrivilege reads, so the flag survives recreation.
        outState.putBoolean("@ReadWritePrivilege@", readWritePrivilege);
    }

    @Override
    public void onDestroy() {
        comment = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentEdit = (EditText) view.findViewById(R.id.et_comment);
        // Without an item, the editor keeps its layout defaults, including its enabled state.
        if (commentEdit != null && comment != null) {
            commentEdit.setEnabled(readWritePrivilege);
            String comment_text = comment.getText();
            // Empty or null text only focuses the editor for new input.
            if (TextUtils.isEmpty(comment_text)) {
                commentEdit.requestFocus();
            } else {
                commentEdit.setText(comment_text);

                // Places the cursor after the last character, so typing appends to the existing
                // text.
                commentEdit.setSelection(comment_text.length());

                contentView.requestFocus();

                commentEdit.requestFocus();
            }
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean backPage) {
        return new CommentEditActionBarCallback(this);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Done passes the text on only when it differs from the item's text. TextUtils.equals
        // treats two nulls as equal, so an unchanged edit makes no call.
        if (viewId == R.id.btn_right_text) {
            if(comment != null && commentEdit != null) {
                String comment_text = commentEdit.getText().toString();
                if(!TextUtils.equals(comment_text, comment.getText())) {
                    comment.deleteTodoItem(comment_text);
                }
            }
            UiUtils.finishStackActivity(getActivity());
        } else if (viewId == R.id.btn_left_text) {
            UiUtils.finishStackActivity(getActivity());
        }
    }
}
