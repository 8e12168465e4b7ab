/*
 * Static helpers that turn access levels and numeric error codes into feedback for the user: an
 * alert dialog, a long toast, a loading HUD, or a message resource placed in a Bundle. Each
 * boolean result tells the caller either whether to carry on with its own handling or whether a
 * known case matched. No state is kept between calls.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

public class ErrorHelper {

    /**
     * For BOARD_NO_ACCESS and BOARD_READ it returns false and, only when context is a
     * BaseActivity, shows a privileges alert. Any other level returns true and shows nothing. A
     * null or empty name is formatted as an empty string.
     */
    public static boolean showAccessError(Context context, BinderTypes.AccessLevel level, CharSequence name) {

        boolean valid = false;
        switch (level) {
            case BOARD_NO_ACCESS:
            case BOARD_READ:
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).showAlertDialog(
                            R.string.Request_Failed,
                            BinderApplicationDelegate.getFormattedString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                                    TextUtils.isEmpty(name) ? "" : name));
                }
                break;
            default:
                valid = true;
                break;

        }

        return valid;
    }

    /**
     * 10103 and 10002 are the two codes that handleNetworkError answers with a toast. Every other
     * code, 10001 included, counts here as not a network error.
     */
    public static boolean isNotNetworkError(int code) {
        return code != 10103 && code != 10002;
    }

    /**
     * Returns false when it has already given feedback: a toast for 10103 or 10002, or the loading
     * HUD for 10001. That tells the caller not to show its own message; any other code returns
     * true.
     */
    public static boolean handleNetworkError(Context context, int code) {

        boolean showMessage = true;

        switch (code) {

            case 10103:
                showMessage = false;
                UiUtils.showLongToast(
                        context,
                        R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
                break;

            case 10002:
                showMessage = false;
                UiUtils.showLongToast(context,
                        R.string.The_link_is_not_ready_for_sharing_Please_try_again_later_);
                break;

            case 10001:
                showMessage = false;
                ProgressHud.showLoading(context);
                break;
        }

        return showMessage;

    }

    /**
     * With a non-null bundle, codes 100, 110, 120 and 130 store a string resource id under the key
     * message and return true. Any other code, or a null bundle, leaves the bundle untouched and
     * returns false. context and data are not read.
     */
    @SuppressWarnings("deprecation")
    public static boolean putLimitMessage(Context context, int error, String data, Bundle bundle) {

        boolean valid = false;

        if (bundle == null) {
            return valid;
        }

        switch (error) {
            case 100:
                valid = true;
                bundle.putInt("message",
                        R.string.You_have_reached_the_limit_on_the_number_of_binders_allowed);
                break;
            case 110:
                valid = true;
                bundle.putInt("message",
                        R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                break;
            case 120:
                valid = true;
                bundle.putInt("message",
                        R.string.You_have_reached_the_limit_on_number_of_participants_allowed);
                break;
            case 130:
                valid = true;
                bundle.putInt("message",
                        R.string.You_have_reached_the_limit_on_number_of_participants_allowed_in_this_Meet_Please_inform_the_Belrazo_Meet_host);
                break;
        }

        return valid;
    }

    /**
     * Always returns true and does not read the context.
     */
    public static boolean isEnabled(Context context) {
        return true;
    }

    /**
     * Code 20 shows nothing, 408 shows the server-timeout text, and every other code shows the
     * existing-account text.
     */
    public static void showSignupError(Context context, int error) {

        String message = null;

        switch (error) {
            case 20:
                break;
            case 408:
                message = context.getString(R.string.Timeout_Connect_To_Server);
                break;
            default:
                message = context
                        .getString(R.string.There_is_already_an_account_with_this_email_address);
                break;
        }

        if (message != null) {
            MXAlertDialog.showMessage(context, message, null);
        }
    }

    /**
     * Same handling as showSignupError, but the default case shows the incorrect-credentials text.
     */
    public static void showLoginError(Context context, int code) {

        String message = null;

        switch (code) {
            case 20:
                break;
            case 408:
                message = context.getString(R.string.Timeout_Connect_To_Server);
                break;
            default:
                message = context.getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again);
                break;
        }

        if (message != null) {
            MXAlertDialog.showMessage(context, message, null);
        }
    }
}
