/*
 * Writes the given files into one zip archive at out, streaming each file's contents in 5120-byte
 * chunks. Each file becomes a top-level entry named by its file name alone, without its directory
 * path. Any failure is printed rather than thrown, and the archive stream is closed in every case.
 */
package com.belrazo.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class FileZipper {
    public static void zip(File[] files, File out) {
        ZipArchiveOutputStream zipOut = null;
        // A null or empty array writes nothing, so out is never opened or created.
        if (files != null && files.length > 0) {
            try {
                zipOut = new ZipArchiveOutputStream(out);
                // Zip64 records are written only when a size or an entry count goes past the
                // classic zip limits.
                zipOut.setUseZip64(Zip64Mode.AsNeeded);
                for (File file : files) {
                    // Null elements are skipped and get no entry.
                    if (file != null) {
                        zipOut.putArchiveEntry(new ZipArchiveEntry(file, file.getName()));
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(new FileInputStream(file));
                            byte[] buff = new byte[5120];
                            while (true) {
                                int len = in.read(buff);
                                if (len == -1) {
                                    break;
                                }
                                zipOut.write(buff, 0, len);
                            }
                            // Each entry has to be closed before the next putArchiveEntry call.
                            zipOut.closeArchiveEntry();
                        } catch (Exception e) {
                            // Wrapping sends a per-file failure to the outer catch, which stops
                            // the loop and skips finish.
                            throw new RuntimeException(e);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                }
                zipOut.finish();
            } catch (Exception e) {
                // The error is only printed, so the caller gets no exception back.
                e.printStackTrace();
            } finally {
                if (zipOut != null) {
                    try {
                        zipOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
