/*
 * Dialog fragment offering an upgrade, built from its arguments Bundle. The Bundle holds an
 * optional title string resource id, where 0 means no title, and a message string id. The Upgrade
 * button is handled by UpgradeClickListener and Cancel only dismisses. newInstance attaches the
 * Bundle so the fragment can rebuild the dialog after re-creation.
 */
package com.belrazo.binder;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belrazo.binder.widget.AlertDialogBuilder;
import com.belrazo.jhk.R;

public class UpgradeDialogFragment extends DialogFragment {
    public static DialogFragment newInstance(Bundle args) {
        UpgradeDialogFragment fragment = new UpgradeDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments there is nothing to build, so no dialog is returned.
        if (getArguments() == null)
            return null;

        AlertDialogBuilder alertDialog = new AlertDialogBuilder(getActivity());
        // Bundle.getInt returns 0 for a missing key, so an absent title simply skips setTitle.
        int titlte = getArguments().getInt("title");
        if (titlte != 0)
            alertDialog.setTitle(titlte);

        // A missing message key also reads as 0 here; unlike the title, it is passed on without a
        // check.
        alertDialog.setMessage(getArguments().getInt("message"));
        alertDialog.setPositiveButton(R.string.Upgrade, new UpgradeClickListener(this));
        alertDialog.setNegativeButton(R.string.Cancel, new CancelClickListener(this));

        return alertDialog.create();
    }
}
