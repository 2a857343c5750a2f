package com.renvaren.pdfviewer.util;

/** Which side of a page fills the view: pages are always fitted to the view's width. */
public enum FitPolicy {
    WIDTH
}
