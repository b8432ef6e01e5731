package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view (obfuscated name e_2), which is not served here.
 * It serves no ads: once loaded it draws a plain grey bar of the requested size and keeps the
 * lifecycle state the app drives (load, pause, resume, destroy).
 */
public class e_2 extends View {
    private AdSize adSize;
    private String adUnitId;
    private boolean loaded;
    private boolean paused;
    private boolean destroyed;

    public e_2(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Load an ad. */
    public void a(AdRequest request) {
        loaded = !destroyed && adUnitId != null && request != null;
        requestLayout();
    }

    /** Resume. */
    public void b() {
        paused = false;
    }

    /** Pause. */
    public void c() {
        paused = true;
    }

    /** Destroy. */
    public void a() {
        destroyed = true;
        loaded = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = loaded && adSize != null ? (int) (adSize.heightDp * density) : 0;
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded && !paused) {
            canvas.drawColor(Color.GRAY);
        }
    }
}
