/*
 * Shows the binder email address passed in the fragment arguments and lets the user copy it or add
 * it to a contact. The address is read again from the arguments on each use, so the shown text,
 * the copied text and the contact extra all come from one source. The action bar comes from
 * BinderEmailActionBarConfigurator, and clicks on both buttons arrive at the single onClick
 * switch.
 */
package com.belrazo.binder.conversation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class BinderEmailFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.binder_email_address, container, false);
        return this.contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_binder_email)).setText(getBinderEmail());
        ((Button) view.findViewById(R.id.btn_add_to_contacts)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_copy_to_clipboard)).setOnClickListener(this);
    }

    private String getBinderEmail() {
        String str = "";
        // Falls back to the empty string when no arguments were set and when binder_email is
        // absent or null, so callers never get null.
        return getArguments() == null ? str : getArguments().getString("binder_email", str);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRoot) {
        return new BinderEmailActionBarConfigurator(this, isRoot);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; btn_left_text hands the activity to UiUtils.popFragment, and any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.btn_add_to_contacts:
                addToContacts();
                return;
            case R.id.btn_copy_to_clipboard:
                ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), getBinderEmail());
                UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
                return;
            case R.id.btn_left_text:
                UiUtils.popFragment(getActivity());
                return;
            default:
                return;
        }
    }

    private void addToContacts() {
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/contact");
        String email = getBinderEmail();
        // An empty address opens the contact editor with no prefilled email rather than adding a
        // blank entry.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
            intent.putExtra("email_type", 2);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Failed);
        }
    }
}
