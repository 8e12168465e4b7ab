/*
 * Page viewer activity that adds two event-bus handlers to its base class. Token events go
 * straight to the base handler. A ResumeMessage of type 2 whose payload is a BoardState that
 * isInputBinder accepts closes the activity.
 */
package com.belrazo.binder.pageview;

import android.view.Menu;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;

public class PageViewActivity extends BasePageViewActivity {

    public static final String TAG = PageViewActivity.class.getSimpleName();

    @Override
    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        super.processEvent(event);
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        switch (event.getType()) {
            case 2:
                BoardState boardState = (BoardState) event.getPayload();
                if (boardState != null && super.isInputBinder(boardState)) {
                    super.finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.initOptionsMenu();
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
