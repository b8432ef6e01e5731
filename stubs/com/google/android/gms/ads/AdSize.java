package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner size (not served here); g is the banner size the app
 * asks for, full width and 50dp high.
 */
public final class AdSize {
    public static final AdSize g = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
