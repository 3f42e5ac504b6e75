// Stand-in for the Appodeal ads SDK, which is not served here: no ad ever fills.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container of a native ad's views. The stand-in only holds its children.
 */
public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeMediaView(NativeMediaView view) {
    }

    public void setTitleView(View view) {
    }

    public void setDescriptionView(View view) {
    }

    public void setRatingView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setNativeIconView(NativeIconView view) {
    }

    public void setProviderView(View view) {
    }

    public void registerView(NativeAd nativeAd) {
    }

    public void unregisterViewForInteraction() {
    }
}
