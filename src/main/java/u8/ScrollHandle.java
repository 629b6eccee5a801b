/*
 * Contract for a PDFView scroll handle: attach and detach its layout, show or hide it, and track
 * scroll position and page number.
 */
package u8;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {
    boolean shown();

    void setupLayout(PDFView viewer);

    void show();

    void hide();

    /**
     * position is a fraction of the viewer's length, so 0.5 means halfway.
     */
    void setScroll(float position);

    void setPageNum(int num);

    void hideDelayed();

    void destroyLayout();

}
