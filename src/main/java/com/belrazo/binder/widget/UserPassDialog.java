package com.belrazo.binder.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.service.HttpProxyBroadcast;

/**
 * Asks for a user name and password (for an HTTP proxy). OK sends them out as the proxy
 * credentials broadcast; Cancel drops them.
 */
public class UserPassDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final TextView commentView;
    private final EditText userNameView;
    private final EditText passwordView;

    public UserPassDialog(Context context) {
        super(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);

        commentView = new TextView(context);
        content.addView(commentView);

        userNameView = new EditText(context);
        userNameView.setSingleLine(true);
        userNameView.setHint("User name");
        userNameView.setInputType(InputType.TYPE_CLASS_TEXT);
        content.addView(userNameView);

        passwordView = new EditText(context);
        passwordView.setSingleLine(true);
        passwordView.setHint("Password");
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(passwordView);

        setView(content);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
    }

    /** The dialog's title, and the text above the fields. */
    public void setTitleAndComment(CharSequence title, CharSequence comment) {
        setTitle(title);
        commentView.setText(comment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            String userName = userNameView.getText().toString().trim();
            String password = passwordView.getText().toString();
            if (!TextUtils.isEmpty(userName)) {
                HttpProxyBroadcast.sendHttpProxyUserPass(getContext(), userName, password);
            }
        }
        passwordView.setText("");
    }
}
