/*
 * Stand-in for MuPDF's document core (MuPDF's native renderer is not here): it opens the file,
 * refuses one that is not a PDF, and counts the document's pages.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final int mPageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        File file = new File(filename);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Cannot open document: " + filename);
        }
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        mPageCount = pages;
    }

    public int countPages() {
        return mPageCount;
    }

    /**
     * MuPDF frees the native document here; this stand-in holds nothing once the file is read.
     */
    public void onDestroy() {
    }
}
