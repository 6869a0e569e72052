/*
 * Stand-in for TinyLine's GZIPInputStream (not served by any registry): it hands on to
 * java.util.zip.GZIPInputStream, which does the same work on Java SE.
 */
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {
    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
