/*
 * A clip preview fragment whose second button is labelled Share. A tap on the right text button or
 * the second preview button posts a Token carrying the current clipInfo on the shared bus, with
 * action 153 or 206 in that order, and then closes the preview. Any other click goes to the
 * parent's handler.
 */
package com.belrazo.binder.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.ClipPreviewFragment;
import com.belrazo.jhk.R;

public class SharePageView extends ClipPreviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        secondButton.setText(R.string.Share);
    }

    private void submitAction(int action) {
        Token token = new Token(action);
        token.setSpare(clipInfo);
        BusHolder.getInstance().post(token);
        // dismiss
        super.dismissPreview();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            submitAction(153);
            return;
        } else if (id == R.id.clip_preview_button2) {
            submitAction(206);
            return;
        }
        super.onClick(v);
    }

}
