/*
 * Update notice page that supplies fixed title and content strings and wires its OK button to
 * UpdateClickListener.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrazo.jhk.R;

public class UpdateFragment extends TextContentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base onViewCreated has already filled the text, so this private bindViews only
        // attaches the OK button listener.
        bindViews(view);

    }

    private void bindViews(View root) {
        Button ok = (Button) root.findViewById(R.id.btn_ok);
        if (ok != null) {
            ok.setOnClickListener(new UpdateClickListener(this));
        }

    }

    @Override
    protected String getTitle() {
        return "There is a new Version!";
    }

    @Override
    protected String getContent() {
        return "Testing update :\n1.aaa\n2.bbb\n3.ccc";
    }
}
