/*
 * Background task started by uploadCrashLogsIfOnline. It scans the top level of the binder data
 * directory for crash files, copies each into the user's tmp dir under a generated report name,
 * and asks the owner's session presence manager to upload that copy. The original files are left
 * in place, and a copy or upload IOException is printed before the loop moves on to the next file.
 */
package com.belrazo.binder;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class CrashLogUploadTask extends AsyncTask<Void, Void, Void>{

    final BinderApplicationDelegate owner;

    CrashLogUploadTask(BinderApplicationDelegate owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File binderPath = new File(BinderApplicationDelegate.getBinderDataPath());
        File[] files = binderPath.listFiles();
        if (files != null) {
            for (File file : files) {
                // indexOf matches anywhere in the name, so a name like a.dmp.old counts as a
                // native dump too.
                boolean isDmpFile = (file.getName().indexOf(".dmp") != -1);
                boolean isExceptionFile = (file.getName().indexOf("lastcrash.exception") != -1);
                if (isDmpFile || isExceptionFile) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("2.10.1");
                    if (isDmpFile) {
                        sb.append("-native");
                    }

                    // Example: a .dmp file gives
                    // android.xeshare.2.10.1-native.crash.<timestamp>.exception, and a
                    // lastcrash.exception file gives the same name without -native.
                    String fileName = String.format("android.xeshare.%s.crash.%s.exception", sb.toString(), BinderApplicationDelegate.formatTimestamp());
                    File report = new File(BinderApplicationDelegate.getUserTmpDir(), fileName);
                    BinderApplicationDelegate.LOG.trace("ApplicationDelegate", "uploadCrashLogs(), report file: " + report.getAbsolutePath());
                    try {
                        // Files handled in the same second map to the same report name, so an
                        // existing report is deleted before the copy.
                        if (report.exists()) {
                            report.delete();
                        }
                        FileUtils.copyFile(file, report);
                        this.owner.session.getPresenceManager().uploadCrashReport(report.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

        }
        return null;
    }
}
