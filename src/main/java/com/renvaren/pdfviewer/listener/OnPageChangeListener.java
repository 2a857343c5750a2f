package com.renvaren.pdfviewer.listener;

/** Called when another page comes to the top of the view, and once when the document opens. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
