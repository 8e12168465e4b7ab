/*
 * Conversation activity that copies the launching intent's "token" string extra into a field
 * before the parent's onCreate runs; with no intent the field stays null.
 */
package com.belrazo.binder.thumbnail;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.conversation.MXConversationActivity;

public class PublicLinkThumbnailActivity extends MXConversationActivity {
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if(intent != null) {
            this.token = intent.getStringExtra("token");
        }
        super.onCreate(savedInstanceState);
    }
}
