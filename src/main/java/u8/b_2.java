package u8;

import p8.e_2;

public interface b_2 {
    boolean c();

    void setupLayout(e_2 viewer);

    void show();

    void hide();

    /**
     * position is a fraction of the viewer's length, so 0.5 means halfway.
     */
    void setScroll(float position);

    void setPageNum(int num);

    void a();

    void b();

}
