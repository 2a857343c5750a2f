package com.renvaren.pdfviewer.listener;

/** Called once the document is laid out and its first pages are drawn. */
public interface OnRenderListener {
    void onInitiallyRendered(int nbPages);
}
