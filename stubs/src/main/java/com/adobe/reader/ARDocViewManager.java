/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the per-document view manager whose caches ARViewer.trimCache may restrict itself to.
 */
package com.adobe.reader;

public class ARDocViewManager {
}
