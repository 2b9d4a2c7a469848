/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnRenderListener (a PDF viewer library no
 * registry serves): told once the document is open and its first page drawn.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {

    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
