package com.renvaren.pdfviewer.listener;

/** Called on every move, with the page at the top of the view and the offset (0..1) in the document. */
public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
