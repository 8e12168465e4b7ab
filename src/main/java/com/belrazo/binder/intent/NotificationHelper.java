/*
 * Turns incoming push-message intents into Android status-bar notifications. handleMessage tags
 * the intent with app-state extras, then either refreshes an unread-count summary (when there is
 * no action key) or builds a localized message for the action key and posts it. For a MIA message
 * while the app is in the foreground it starts MainActivity directly instead. Most notifications
 * go through one static NotificationCompat.Builder that is reused across calls, so any field a
 * call does not overwrite carries over to the next; resetBuilder drops it. Notification ids 1, 2
 * and 3 are fixed slots for action messages, alerts and the unread summary, while MIA messages get
 * a per-session id.
 */
package com.belrazo.binder.intent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.util.AppStateTracker;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {
    private static Logger log = LoggerFactory.getLogger(NotificationHelper.class);

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private NotificationHelper() {
    }

    /**
     * Public entry point that delegates unchanged, so a null intent reaching here is logged and
     * ignored rather than thrown on.
     */
    public static void handleMessage(Context context, Intent intent) {
        handleIncomingMessage(context, intent);
    }

    private static void handleIncomingMessage(Context context, Intent intent) {
        if (intent == null) {
            log.error("MXNotificationHelper: {}", "handleIncomingMessage, intent is null!!!");
            return;
        }
        log.debug("MXNotificationHelper: {}", "handleIncomingMessage() - received "
                + intent.getExtras());

        // The extra written below is the negation of this value, so "isAppActive" is true only
        // when both UiUtils.isAppInBackground and AppStateTracker.isInBackground return false.
        boolean isAppActive = UiUtils.isAppInBackground(context) || AppStateTracker.getInstance().isInBackground();
        intent.putExtra("isAppActive", !isAppActive);
        // These extras travel onward because every later path copies all extras of this intent
        // into the intent it starts or wraps in a PendingIntent.
        intent.putExtra("is_notification", true);

        String ak = intent.getStringExtra("action_loc_key");
        final String boardIdStr = intent.getStringExtra("board_id");
        // No action key means a badge-only update: the unread summary is refreshed or cleared and
        // no message body is built.
        if(TextUtils.isEmpty(ak)){
            showUnreadCount(context, intent);
        } else if(!(!TextUtils.isEmpty(boardIdStr) && TextUtils.equals(boardIdStr, BinderApplicationDelegate
                .getInstance().getCurrentBoardId()))) {
            // Reached only when there is an action key and board_id is empty or differs from the
            // current board id; a message for the board already current posts nothing at all.
            showForAction(context, intent, ak);
        }
    }

    /**
     * Builds the body once through getMessageBody, then dispatches on the key. The separate
     * if-chains test mutually exclusive strings, so at most one branch runs, and a key not listed
     * here posts nothing. Every listed key except MIA ends in showNotification, which reuses
     * notification id 1, so a newer action message replaces the previous one.
     */
    @SuppressWarnings("deprecation")
    private static void showForAction(Context context, Intent intent, String actionKey) {
        String title = context.getString(R.string.mx_notification_title);
        String msg = getMessageBody(context, intent);

        if ("MIA".equals(actionKey)) {
            // In the foreground a MIA message opens MainActivity at once with all original extras;
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            if(AppStateTracker.getInstance().isForeground()) {
                Intent intnet = new Intent(context, com.belrazo.binder.tabs.MainActivity.class);
                intnet.putExtras(intent);
                intnet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intnet);
            } else {
                // In the background a MIA message gets its own builder, custom sound and
                // per-session id rather than the shared id-1 slot.
                showNotificationWithSound(context, title, msg, intent);
            }
        } else if ("MAA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("MCA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("MDA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("MUA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("MVA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BEA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("TCRA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TUPA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TDLA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TASA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TDDA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TCPA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TCMA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TATA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TRMA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TRPA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        } else if ("TDAA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BIA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BDA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BJA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BLA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("CIA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BCA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BAA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BFA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BFDA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BPA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BVA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BMA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("BNA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("PA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("PDA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("PCA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("PAA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("TIA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("TAA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("CJA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }

        if ("CLA".equals(actionKey)) {
            showNotification(context, title, msg, intent);
        }
    }

    /**
     * Posts a caller-supplied message under id 2, a slot separate from action messages (1) and the
     * unread summary (3), so none of them replaces another. Does nothing while
     * LiveMeetActivity.lifecycleState equals 1000.
     */
    @SuppressWarnings("deprecation")
    public static void showAlert(Context context, String msg, Intent intent) {
        if (LiveMeetActivity.lifecycleState == 1000) {
            return;
        }
        String title = context.getString(R.string.mx_notification_title);

        postNotification(context, title, msg, intent, 2);
    }

    /**
     * Id 1 serves both as the PendingIntent request code and as the notification id.
     */
    private static void showNotification(Context context, String title, String msg, Intent intent) {
        postNotification(context, title, msg, intent, 1);
    }

    /**
     * Reads the badge extra, accepting only a String or a Long; any other type, a missing extra or
     * an empty string gives 0. Example: "7" gives 7, while an Integer 7 gives 0 because only Long
     * is checked. A non-numeric string makes Long.parseLong throw NumberFormatException to the
     * caller.
     */
    private static int getBadgeCount(Intent intent) {
        Object o = intent.getExtras().get("badge");
        long ret = 0;
        if (o instanceof String) {
            if (!TextUtils.isEmpty((String) o)) {
                ret = Long.parseLong((String) o);
            }
        } else if (o instanceof Long) {
            ret = ((Long) o).longValue();
        }

        // The narrowing cast keeps only the low 32 bits, so a badge above Integer.MAX_VALUE wraps:
        // 4294967297 becomes 1.
        return (int) ret;
    }

    /**
     * Fills the shared builder and posts it under id. Because the builder is shared, the ticker,
     * text and intent set here stay on it for a later showUnreadCount call unless that call
     * overwrites them. The content title always comes from R.string.Latest_message.
     */
    @SuppressWarnings("deprecation")
    private static void postNotification(Context context, String title, String msg, Intent intent, int id) {
        NotificationCompat.Builder handler = getSharedBuilder(context);

        handler.setWhen(System.currentTimeMillis());
        handler.setTicker(msg);
        handler.setContentTitle(context.getResources().getString(R.string.Latest_message));
        handler.setContentText(msg);

        // The new MainActivity intent receives a copy of every extra of the incoming one,
        // including isAppActive and is_notification added in handleIncomingMessage.
        Intent intnet = new Intent(context, com.belrazo.binder.tabs.MainActivity.class);
        intnet.putExtras(intent);
        intnet.putExtra("auto_launch", false);
        // With FLAG_UPDATE_CURRENT and request code id, a pending intent already held for the same
        // slot gets this message's extras, so the notification in that slot always opens with the
        // latest message.
        handler.setContentIntent(PendingIntent.getActivity(context, id, intnet, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = handler.build();
        // Assigned after build(), this replaces the whole defaults bitmask on the built
        // Notification with just the default-sound flag.
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(id, notification);
    }

    /**
     * Maintains the unread summary in slot 3. A non-zero badge, for example 3, posts the
     * new_messages plural chosen and formatted with 3; a zero badge cancels both the summary and
     * the action-message slot 1. The tap target is a bare MainActivity intent without the message
     * extras.
     */
    private static void showUnreadCount(Context context, Intent intent) {
        NotificationCompat.Builder handler = getSharedBuilder(context);
        int count = getBadgeCount(intent);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(count != 0) {
            String unread = context.getResources().getQuantityString(R.plurals.new_messages, count, count);
            handler.setWhen(System.currentTimeMillis());
            handler.setContentTitle(unread);

            Intent intnet = new Intent(context, com.belrazo.binder.tabs.MainActivity.class);
            handler.setContentIntent(PendingIntent.getActivity(context, 3, intnet, PendingIntent.FLAG_UPDATE_CURRENT));
            // Clears any ticker left on the shared builder by postNotification; the content text
            // is not reset here, so text from an earlier posted message stays on the builder.
            handler.setTicker(null);

            notificationManager.notify(3, handler.build());
        } else {
            notificationManager.cancel(3);
            notificationManager.cancel(1);
        }
    }

    /**
     * Used only for background MIA messages. Unlike the shared-builder paths it creates a fresh
     * builder on each call, so no state leaks in or out.
     */
    private static void showNotificationWithSound(Context context, String title, String msg,
            Intent intent) {
        NotificationCompat.Builder handler = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.mx_notification_small_icon).setContentTitle(title)
                .setContentText(msg);
        handler.setAutoCancel(true);
        handler.setTicker(msg);

        handler.setLights(-16711936, 1000, 1000); // green color
        Intent intnet = new Intent(context, com.belrazo.binder.tabs.MainActivity.class);
        intnet.putExtras(intent);
        intnet.putExtra("auto_launch", false);

        // The session key becomes both the request code and the notification id, so messages from
        // one session replace each other: "42" gives id 42. A missing or non-numeric key makes
        // parseInt throw NumberFormatException, and the current time truncated to int is used
        // instead, giving a new id on practically every call.
        String key = intent.getStringExtra("session_key");
        int id;
        try {
            id = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            id = (int) System.currentTimeMillis();
        }
        android.app.PendingIntent contentIntent = PendingIntent.getActivity(context,
                id,
                intnet,
                PendingIntent.FLAG_UPDATE_CURRENT);
        handler.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification with icon, message and sound.
        Notification notification = handler.build();

        // Update custom sound.
        String soundpath = "android.resource://"+ context.getPackageName() + "/" + R.raw.belrazo_notification_v2;
        // The android.resource URI built from the package name and the raw resource id points the
        // notification at the bundled sound instead of the system default.
        notification.sound = Uri.parse(soundpath);
        mNotificationManager.notify(id, notification);
    }

    /**
     * Returns a non-empty body extra outright; otherwise the action key picks a string resource
     * formatted with the arg1 to arg4 extras. An unknown key or a null intent gives null, and any
     * missing arg extra is passed to the formatter as null.
     */
    private static String getMessageBody(Context context, Intent intent) {
        String msg = null;
        if (intent != null) {
            // if msg in push body, return it first.
            String body = intent.getStringExtra("body");
            if (!TextUtils.isEmpty(body)) {
                return body;
            }

            String key = intent.getStringExtra("action_loc_key");
            if ("MIA".equals(key)) {
                String sender = intent.getStringExtra("arg1");
                intent.getStringExtra("arg2");
                msg = context.getString(R.string.MIM, sender);
            } else if ("MAA".equals(key)) {
                msg = context.getString(R.string.MAM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"),
                        intent.getStringExtra("arg3"));
            } else if ("MCA".equals(key)) {
                // MCA and MUA pass an empty string in the first format slot instead of arg1, using
                // only arg2 and arg3.
                msg = context.getString(R.string.MCM,
                        "",
                        intent.getStringExtra("arg2"),
                        intent.getStringExtra("arg3"));
            } else if ("MDA".equals(key)) {
                msg = context.getString(R.string.MDM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"),
                        intent.getStringExtra("arg3"));
            } else if ("MUA".equals(key)) {
                msg = context.getString(R.string.MUM,
                        "",
                        intent.getStringExtra("arg2"),
                        intent.getStringExtra("arg3"));
            } else if ("MVA".equals(key)) {
                msg = context.getString(R.string.MVM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"),
                        intent.getStringExtra("arg3"));
            }

            if ("BEA".equals(key)) {
                msg = context.getString(R.string.BEM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("TCRA".equals(key)) {
                msg = context.getString(R.string.TCRM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TUPA".equals(key)) {
                msg = context.getString(R.string.TUPM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TDLA".equals(key)) {
                msg = context.getString(R.string.TDLM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TASA".equals(key)) {
                // TASA formats arg1, arg4 and arg3 in that order, so the resource's third
                // placeholder receives arg3.
                String actor = intent.getStringExtra("arg1"),
                        assignee = intent.getStringExtra("arg3");
                msg = context.getString(R.string.TASM,
                        actor,
                        intent.getStringExtra("arg4"),
                        assignee);
            } else if ("TDDA".equals(key)) {
                msg = context.getString(R.string.TDDM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TCPA".equals(key)) {
                msg = context.getString(R.string.TCPM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TCMA".equals(key)) {
                msg = context.getString(R.string.TCMM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TATA".equals(key)) {
                msg = context.getString(R.string.TATM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TRMA".equals(key)) {
                // TRMA and TDAA format only arg2.
                msg = context.getString(R.string.TRMM,
                        intent.getStringExtra("arg2"));
            } else if ("TRPA".equals(key)) {
                msg = context.getString(R.string.TRPM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg3"));
            } else if ("TDAA".equals(key)) {
                msg = context.getString(R.string.TDAM,
                        intent.getStringExtra("arg2"));
            }

            if ("BIA".equals(key)) {
                msg = context.getString(R.string.BIM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BDA".equals(key)) {
                msg = context.getString(R.string.BDM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BJA".equals(key)) {
                msg = context.getString(R.string.BJM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BLA".equals(key)) {
                msg = context.getString(R.string.BLM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("CIA".equals(key)) {
                msg = context.getString(R.string.CIM,
                        intent.getStringExtra("arg1"));
            }

            if ("BCA".equals(key)) {
                msg = context.getString(R.string.BCM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BAA".equals(key)) {
                msg = context.getString(R.string.BAM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BFA".equals(key)) {
                msg = context.getString(R.string.BFM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BFDA".equals(key)) {
                msg = context.getString(R.string.BFDM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BPA".equals(key)) {
                msg = context.getString(R.string.BPM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BVA".equals(key)) {
                msg = context.getString(R.string.BVM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BMA".equals(key)) {
                msg = context.getString(R.string.BMM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("BNA".equals(key)) {
                msg = context.getString(R.string.BNM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("PA".equals(key)) {
                msg = context.getString(R.string.PM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("PDA".equals(key)) {
                msg = context.getString(R.string.PDM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("PCA".equals(key)) {
                msg = context.getString(R.string.PCM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("PAA".equals(key)) {
                msg = context.getString(R.string.PAM,
                        intent.getStringExtra("arg1"),
                        intent.getStringExtra("arg2"));
            }

            if ("TIA".equals(key)) {
                msg = context.getString(R.string.TIM,
                        intent.getStringExtra("arg1"));

            }

            if ("TAA".equals(key)) {
                msg = context.getString(R.string.TAM,
                        intent.getStringExtra("arg1"));
            }

            if ("CJA".equals(key)) {
                msg = context.getString(R.string.CJM,
                        intent.getStringExtra("arg1"));
            }

            if ("CLA".equals(key)) {
                msg = context.getString(R.string.CLM,
                        intent.getStringExtra("arg1"));
            }
        }

        return msg;
    }

    /**
     * Lazily created from the first context passed in, then held in this static field until
     * resetBuilder clears it.
     */
    private static NotificationCompat.Builder sharedBuilder;
    private static NotificationCompat.Builder getSharedBuilder(Context context) {
        if(sharedBuilder == null) {
            // The small icon, auto-cancel and green lights set here apply to every notification
            // posted through the shared builder.
            sharedBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.mx_notification_small_icon).setAutoCancel(true).setLights(-16711936, 1000, 1000);
        }
        return sharedBuilder;
    }
    /**
     * Drops the shared builder so the next getSharedBuilder call creates a fresh one, discarding
     * any ticker, text or intent left by earlier notifications.
     */
    public static void resetBuilder() {
        sharedBuilder = null;
    }
}
