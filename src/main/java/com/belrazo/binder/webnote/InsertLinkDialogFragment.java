package com.belrazo.binder.webnote;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.jhk.R;

/**
 * dialog panel to enter URL to insert in Web Note
 *
 */
public class InsertLinkDialogFragment extends DialogFragment implements View.OnClickListener {

    private WEditorFragment editorFragment;

    private EditText linkUrlField;
    private EditText linkTitleField;

    /**
     * The editor is also set as the target fragment, so it must be set through this factory before the
     * dialog is used.
     */
    public static InsertLinkDialogFragment newInstance(WEditorFragment editorFragment) {
        InsertLinkDialogFragment f = new InsertLinkDialogFragment();
        f.editorFragment = editorFragment;
        f.setTargetFragment(editorFragment, 0);
        return f;
    }

    // creates the dialog's content view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.insert_link));
        View view = inflater.inflate(R.layout.fragment_we_link_dialog, container);

        linkUrlField = (EditText)view.findViewById(R.id.cw_et_link_url);
        linkTitleField = (EditText)view.findViewById(R.id.cw_et_link_title);

        Button cancleButton = (Button)view.findViewById(R.id.cw_btn_cancel);
        Button insertButton = (Button)view.findViewById(R.id.cw_btn_insert);
        // Insert starts disabled. Only the URL field gets a watcher and is handed the button, so
        // typing a title alone cannot enable it.
        insertButton.setEnabled(false);

        cancleButton.setOnClickListener(this);
        insertButton.setOnClickListener(this);
        linkUrlField.addTextChangedListener(new LinkUrlTextWatcher(this, insertButton));

        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other click, including cancel, falls through to the call below without inserting.
        switch (v.getId()) {
        case R.id.cw_btn_insert:
            // URL and title are HTML-escaped before reaching the editor, so markup characters stay
            // literal text. For example, "a&b" becomes "a&amp;b".
            ((WEditorFragment) getTargetFragment()).insertLink(TextUtils.htmlEncode(linkUrlField.getText().toString()), TextUtils.htmlEncode(linkTitleField.getText().toString()));
            break;
        }
        // close the dialog
        dismiss();
    }
}
