/*
 * Plain holder for an activity result's intent, request code and result code.
 */
package com.belrazo.binder.message;

import android.content.Intent;

public class ActivityLaunch
{
    public Intent data;
    public int requestCode;
    public int resultCode;
}
