/*
 * Base for multipart entities that report upload progress: writeTo sends all output through a
 * ProgressOutputStream, which calls back into this entity's onProgress, and subclasses implement
 * that method.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

abstract class MultipartFormEntity extends MultipartEntity implements ProgressListener {

    public MultipartFormEntity(HttpMultipartMode mode) {
        super(mode);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, this));
    }

    /**
     * Adds a named part. A non-null contentLength becomes a Content-Length field in that part's
     * own headers; null leaves the field out.
     */
    public void addPart(String curName, ContentBody aFile, String contentLength, String contentMD5) {
        FormBodyPart part = new FormBodyPart(curName, aFile);
        if (contentLength != null) {
            part.addField("Content-Length", contentLength);
        }

        super.addPart(part);
    }
}
