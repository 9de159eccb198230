/*
 * Stand-in for the MuPDF viewer class OutlineActivityData: the native renderer can't run here, so
 * there is no outline to show. It only keeps the shared instance that set() replaces.
 */
package com.artifex.mupdfdemo;

public class OutlineActivityData {

    private static OutlineActivityData current;

    public static void set(OutlineActivityData data) {
        current = data;
    }
}
