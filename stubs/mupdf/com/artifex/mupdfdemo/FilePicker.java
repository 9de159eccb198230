/*
 * Stand-in for the MuPDF viewer class FilePicker: the native renderer can't run here. It only holds
 * the FilePickerSupport interface the viewer's host implements; nothing is ever picked.
 */
package com.artifex.mupdfdemo;

public class FilePicker {

    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
