/*
 * Runs DOT through the RenderingTask machinery and returns its standard output as an in-memory
 * Image. The constructor supplies a fresh ByteArrayOutputStream as the output sink and null as the
 * base result, so super.call() fills the buffer and call() then wraps a copy of the bytes with the
 * requested content type. A rendering failure propagates from super.call() before any image is
 * built.
 */
package com.norreto.dfi.common.graphviz.internal;

import com.norreto.dfi.common.graphviz.DOT;
import com.norreto.dfi.common.graphviz.Image;
import com.norreto.dfi.common.graphviz.MediaType;
import com.norreto.dfi.common.graphviz.RenderingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageRenderingTask extends RenderingTask<Image> {
    //============================================================
    // Properties
    //============================================================

    /** The MIME type of the image to render. */
    protected final MediaType contentType;

    //============================================================
    // Constructor
    //============================================================

    public ImageRenderingTask(DOT executable, File workdir, String[] parameters, InputStream in, MediaType contentType) {
        // The buffer starts at 8192 bytes and grows as needed; the null result passed up is never
        // returned because call() builds its own.
        super(executable, workdir, parameters, in, new ByteArrayOutputStream(8192), null);
        // This check runs after the superclass has validated the executable, since the super call
        // must come first.
        if (contentType == null) throw new IllegalArgumentException("Missing a content-type.");
        this.contentType = contentType;
    }

    //============================================================
    // Override: RenderingTask
    //============================================================

    @Override
    public Image call() throws RenderingException, InterruptedException {
        super.call(); // Throws on error...
        // The cast holds because out is the final field set to the ByteArrayOutputStream created
        // in the constructor; toByteArray returns a copy of everything written.
        byte[] data = ((ByteArrayOutputStream) out).toByteArray();
        return new MemoryImage(data, contentType);
    }

    //============================================================
    // Image Class
    //============================================================

    protected static class MemoryImage implements Image {
        //------------------------------------------------------------
        // Properties
        //------------------------------------------------------------

        private final byte[] data;
        private final MediaType contentType;

        //------------------------------------------------------------
        // Constructor
        //------------------------------------------------------------

        public MemoryImage(byte[] data, MediaType contentType) {
            // Null inputs are rejected up front so getContentType and openInputStream never deal
            // with null.
            if (data == null) throw new IllegalArgumentException("Missing data.");
            if (contentType == null) throw new IllegalArgumentException("Missing a content-type.");
            this.data = data;
            this.contentType = contentType;
        }

        //------------------------------------------------------------
        // Override: Image
        //------------------------------------------------------------

        @Override
        public MediaType getContentType() {
            return contentType;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // Each call returns a new stream over the same array, so the image can be read any
            // number of times and closing one stream does not affect later reads.
            return new ByteArrayInputStream(data);
        }
    }
}
