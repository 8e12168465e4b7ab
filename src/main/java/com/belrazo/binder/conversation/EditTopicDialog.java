/*
 * Dialog for editing a meeting topic: newInstance puts the starting topic in the arguments,
 * onCreateDialog fills the edit box from them, and Done passes the text to the TopicListener set
 * through setListener. Cancel only hides the keyboard.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.belrazo.jhk.R;

public class EditTopicDialog extends android.support.v4.app.DialogFragment {
    /**
     * Set through setListener; while null, Done hides the keyboard and drops the text.
     */
    TopicListener listener;

    public interface TopicListener {
        void onTopicSet(String str);
    }

    public static EditTopicDialog newInstance(String topic) {
        EditTopicDialog fragment = new EditTopicDialog();
        Bundle args = new Bundle();
        args.putString("topic", topic);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(TopicListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.Topic);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        EditText editTopic = (EditText) inflater.inflate(R.layout.edit_meet_topic, null);
        Bundle bundle = getArguments();
        // Missing arguments or an empty topic are tolerated here and leave the box as it was
        // inflated.
        if (bundle != null) {
            String topic = bundle.getString("topic");
            if (!TextUtils.isEmpty(topic)) {
                editTopic.setText(topic);
            }
        }
        dialogBuilder.setView(editTopic);
        dialogBuilder.setPositiveButton(R.string.Done, new EditTopicPositiveListener(this, editTopic));
        dialogBuilder.setNegativeButton(R.string.Cancel, new EditTopicNegativeListener(this, editTopic));
        return dialogBuilder.create();
    }
}
