package com.renvaren.pdfviewer.listener;

/** Called when a document can't be opened; a protected file reports "Password required". */
public interface OnErrorListener {
    void onError(Throwable t);
}
