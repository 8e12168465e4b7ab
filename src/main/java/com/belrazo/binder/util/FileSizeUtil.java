/*
 * Copies files and checks file sizes against a shared byte limit, either for one file, showing a
 * message when it is over, or summed over a list of paths. Sizes are taken as available() of a
 * newly opened FileInputStream, and I/O errors are printed, not thrown.
 */
package com.belrazo.binder.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * calculate and compare the file size
 *
 */
public class FileSizeUtil {
    
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; it is public and not final, so changing it moves the
     * limit for every check here.
     */
    public static int sizeLimit = 2 * 1024 * 1024;
    
    public static void copyFile(String oldPath, String toPath)
    {
        File file = new File(oldPath);
        if (file.exists()) {                            
            File dstFile = new File(toPath);           
            try {
                org.apache.commons.io.FileUtils.copyFile(file, dstFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void warnIfLarge(String oldPath, Context context, String message) {
        File file = new File(oldPath);
        if (file.exists()) {
            try {
                InputStream inStream = new FileInputStream(file);
                if (inStream.available() > sizeLimit) {
                    MXAlertDialog.showMessage(context, message, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    } 
    
    public static boolean isTotalOverLimit(List<String> paths) {
        int totalFileLength = 0;
        for (String path : paths) {
            // Missing or unreadable files add 0; files of 1,500,000 and 700,000 bytes total
            // 2,200,000 > 2,097,152, giving true, and an empty list gives false.
            totalFileLength += getFileSize(path);
        }
        if (totalFileLength > sizeLimit) {
            return true;
        } else {
            return false;
        }
    }
    
    public static int getFileSize(String path) {
        File file = new File(path);
        // Stays 0 for a missing file or on an IOException, the same as for an empty file.
        int fileLen = 0;
        if (file.exists()) {           
            InputStream inStream;
            try {
                inStream = new FileInputStream(file);
                fileLen = inStream.available();
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return fileLen;
    }
    
    

}
