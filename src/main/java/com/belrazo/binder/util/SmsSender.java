/*
 * Hands a message body to an SMS app by starting an activity, choosing the intent by platform
 * version. From KitKat on it sends text/plain ACTION_SEND aimed at the default SMS app when one is
 * set; earlier versions use ACTION_VIEW with the sms_body extra.
 */
package com.belrazo.binder.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.BinderApplicationDelegate;

/**
 * Sms sender
 */
public class SmsSender {

    private static Logger logger = LoggerFactory.getLogger(SmsSender.class);

    /**
     * Constructor
     */
    private SmsSender() {
    }

    /**
     * Send sms with default client
     * 
     * @param body
     *            Body of message.
     */
    public static void sendSms(Context context, String body) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Looks up the default package with the context from
            // BinderApplicationDelegate.getContext(), not the context argument.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(BinderApplicationDelegate.getContext()); 
            
            intent = new Intent(Intent.ACTION_SEND);                      
            intent.setType("text/plain");                
            intent.putExtra(Intent.EXTRA_TEXT, body);            
            // With no default SMS app, the intent stays unpinned and any app accepting text/plain
            // sends can receive it.
            if (defaultSmsPackageName != null) { 
                intent.setPackage(defaultSmsPackageName);
            }
        } else {
            // versions before KitKat
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("sms_body", body);                
                intent.setType("vnd.android-dir/mms-sms");
            } catch (ActivityNotFoundException e) {
                logger.error("LocalSMSClient", "send()", e);
            }   
        }
        if (intent != null) { 
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                
            // This call sits outside any try, so an ActivityNotFoundException here reaches the
            // caller.
            context.startActivity(intent);        
        }
    }

}
