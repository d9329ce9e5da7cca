/*
 * Serves an in-memory byte array through the javax.activation DataSource interface, always
 * reporting application/octet-stream as its content type.
 */
package com.caldavel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class BufferedDataSource implements DataSource {

    //
    // book keeping
    //
    private byte[] _data;
    private String _name;

    /**
     * Constructor
     *
     * @param data
     *            the file as a byte array[]
     * @param filename
     *            The displayed filename.
     */
    public BufferedDataSource(byte[] data, String filename) {
        // Keeps the caller's array itself, not a copy, so later changes to that array show in
        // every stream.
        _data = data;
        _name = filename;
    }

    // ---------------Implement the DataSource interface-----

    public String getContentType() {
        return "application/octet-stream";
    }

    /**
     * Each call gives a new stream from the start of the data, so the source can be read many
     * times.
     */
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(_data);
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns a new buffer already holding the data; writing to it leaves this source unchanged.
     */
    public OutputStream getOutputStream() throws IOException {
        OutputStream out = new ByteArrayOutputStream();
        out.write(_data);
        return out;
    }
}
