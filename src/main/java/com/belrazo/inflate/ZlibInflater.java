/*
 * Decompresses a whole byte array in one call using JZlib. inflate builds an Inflater with the
 * stored window size, and inflateInto pumps the input through a reused 16 KB buffer into a growing
 * output stream. inflate then ends the stream and returns the collected bytes or null, depending
 * on the end code. The window size lives on a lazily created shared instance, so setWindowBits
 * affects every later caller, and it is read when each Inflater is built.
 */
package com.belrazo.inflate;

import android.util.Log;

import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.Inflater;

import java.io.ByteArrayOutputStream;

/**
 * Inflates zlib-compressed data in one pass.
 */
public class ZlibInflater {
    private static final String TAG = ZlibInflater.class.getSimpleName();
    /**
     * This is passed to the Inflater constructor on every inflate call, and it stays 0 until
     * setWindowBits runs.
     */
    private int windowBits;

    private static ZlibInflater sInstance = null;

    private ZlibInflater() {
    }

    public static ZlibInflater getInstance() {
        if (sInstance == null)
            sInstance = new ZlibInflater();

        return sInstance;
    }

    public void setWindowBits(int bits) {
        this.windowBits = bits;
    }

    /**
     * inflate all the data at one time.
     *
     * @return inflated bytes or null if NOT completed successfully.
     */
    public byte[] inflate(byte[] data) {
        byte[] ret = null;
        if (data == null) return ret;

        // The compressed length is only a starting capacity, since the stream grows as output is
        // written.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        Inflater zlibInflater = null;

        try {
            // The second argument is JZlib's nowrap flag, so the input is read as raw deflate data
            // without a zlib header or checksum.
            zlibInflater = new Inflater(windowBits, true);
        } catch (GZIPException zlibException) {
            Log.e(TAG, "failed to initialized zlib inflater! " + zlibException);
            return ret;
        }

        inflateInto(data, bos, zlibInflater);

        // end() releases the inflater, and its return code, not the one inflateInto returns,
        // decides the result below.
        int err = zlibInflater.end();

        // Any of these three codes returns everything written to bos so far, while any other code
        // logs and returns null.
        if (err == 0 /*ZLIB.Z_OK*/ || err == 1/*ZLIB.Z_STREAM_END*/ || err == -5/*ZLIB.Z_BUF_ERROR*/) {
            ret = bos.toByteArray();
            Log.d("INFLATER", "inflate data completed, output data size is " + ret.length);
        } else {
            Log.e(TAG, "failed to inflate data! error=" + err);
        }

        return ret;
    }

    /**
     * inflate the input data into the output stream.
     */
    private int inflateInto(byte[] data, ByteArrayOutputStream bos, Inflater zlibInflater) {
        Log.d("INFLATER", "append data to inflate, size=" + data.length);

        byte[] tmpbuf = new byte[16384];

        zlibInflater.setInput(data, true);
        while (true) {
            zlibInflater.setOutput(tmpbuf);

            int error = zlibInflater.inflate(0);

            // avail_out counts the unused bytes left in tmpbuf, so the difference is this pass's
            // output; for example, 16384 - 4000 = 12384 bytes are written.
            int nwrite = tmpbuf.length - zlibInflater.avail_out;
            bos.write(tmpbuf, 0, nwrite);

            Log.d("INFLATER", "error code=" + error + ", write size=" + nwrite + ", avail_in=" + zlibInflater.avail_in + " ,avail_out=" + zlibInflater.avail_out + ", total_out=" + zlibInflater.total_out);

            // The loop stops at stream end or once all input is consumed, and inflate does not use
            // the code returned here.
            if (error == 1 /*ZLIB.Z_STREAM_END*/ || zlibInflater.avail_in == 0)
                return error;
        }
    }
}
