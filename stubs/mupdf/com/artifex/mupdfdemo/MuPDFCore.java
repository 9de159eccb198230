/*
 * Stand-in for the MuPDF viewer class MuPDFCore: the native renderer can't run here. Instead it
 * reads the file, rejects it when it does not start with the %PDF- header, and counts the page
 * objects in the raw file text. It renders nothing.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");

    private final int pageCount;

    /**
     * Throws when the file can't be read or is not a PDF.
     */
    public MuPDFCore(Context context, String path) throws Exception {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);

        if (!text.startsWith("%PDF-"))
            throw new Exception("Not a PDF file: " + path);

        int count = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find())
            count++;

        // Pages kept in compressed object streams are not visible in the raw text; such a file
        // still shows one page.
        pageCount = Math.max(count, 1);
    }

    public int countPages() {
        return pageCount;
    }

    /**
     * Releases the document. This stand-in reads the file whole and keeps no native memory or
     * open file, so there is nothing left to free.
     */
    public void onDestroy() {
    }
}
