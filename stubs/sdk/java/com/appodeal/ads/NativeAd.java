// Stand-in for the Appodeal ads SDK, which is not served here: no ad ever fills.
package com.appodeal.ads;

import android.content.Context;
import android.view.View;

/**
 * A loaded native ad. The stand-in never hands one out.
 */
public interface NativeAd {
    boolean canShow(Context context, String placement);

    String getTitle();

    String getDescription();

    float getRating();

    String getCallToAction();

    View getProviderView(Context context);

    String getAgeRestrictions();
}
