/*
 * Stand-in for Google Play services' ad sizes: the banner's height in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Always 50 dp in this stub; the real smart banner's height depends on the screen's height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
