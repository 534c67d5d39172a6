package com.github.cysato.open.http.standard;

import java.io.InputStream;

/**
 * A file part of a multipart form. The stream is read once and not closed by the client.
 */
public class FormFile {

    private final String fileName;
    private final InputStream in;

    public FormFile(String fileName, InputStream in) {
        this.fileName = fileName;
        this.in = in;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getIn() {
        return in;
    }
}
