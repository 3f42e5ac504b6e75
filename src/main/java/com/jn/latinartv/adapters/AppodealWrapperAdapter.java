/*
 * Interleaves native ad rows into a wrapped RecyclerView adapter. The ads come from Appodeal and
 * are kept only if they can show for the "groups" placement. Each ad row's position is computed
 * from the interval, and every other position is translated back to the wrapped adapter's row
 * before delegating. Any change in the wrapped data triggers another ad fetch and a full redraw.
 * With a non-positive interval or no ads, every position passes straight through.
 */
package com.jn.latinartv.adapters;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of a wrapped adapter with a native ad after every interval rows, as long as
 * Appodeal has ads. Without ads the rows map one to one.
 */
public class AppodealWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned for ad rows. The wrapped adapter must never use this value for its own view types,
     * or its rows would be built as ad views.
     */
    private static final int NATIVE_AD_VIEW_TYPE = Integer.MAX_VALUE;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
    private final FragmentActivity activity;
    private final int interval;
    /**
     * Filled only while it is empty, so a loaded batch stays until destroyNativeAds clears it,
     * even if Appodeal has more ads later.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public AppodealWrapperAdapter(RecyclerView.Adapter<?> wrapped, FragmentActivity activity, int interval) {
        this.wrapped = (RecyclerView.Adapter<RecyclerView.ViewHolder>) wrapped;
        this.activity = activity;
        this.interval = interval;
        fetchAds();
        // Any change in the wrapped rows can move where ads fall, so each event retries the ad
        // fetch and redraws the whole list rather than forwarding the ranges.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                refresh();
            }
        });
    }

    private void refresh() {
        fetchAds();
        notifyDataSetChanged();
    }

    private void fetchAds() {
        if (nativeAds.isEmpty()) {
            for (NativeAd ad : Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount())) {
                if (ad != null && ad.canShow(activity, "groups")) {
                    nativeAds.add(ad);
                }
            }
        }
    }

    /**
     * Releases the ads; the rows map one to one again.
     */
    public void destroyNativeAds() {
        nativeAds.clear();
        notifyDataSetChanged();
    }

    /**
     * Never more ads than are held, nor more than one per full interval of rows. For example,
     * interval 7, 20 rows and 3 ads give min(3, 20 / 7 = 2) = 2 ads.
     */
    private int adCount() {
        return interval > 0 ? Math.min(nativeAds.size(), wrapped.getItemCount() / interval) : 0;
    }

    // With interval 7 the ads sit at positions 7, 15, 23, ...
    private boolean isAd(int position) {
        return interval > 0 && position % (interval + 1) == interval && position / (interval + 1) < adCount();
    }

    /**
     * Subtracts the ads that come before this position, capped at adCount. With interval 7 and 2
     * ads, position 16 maps to row 14, and position 21 maps to row 19 because no third ad precedes
     * it.
     */
    private int wrappedPosition(int position) {
        return interval > 0 ? position - Math.min(position / (interval + 1), adCount()) : position;
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + adCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isAd(position) ? NATIVE_AD_VIEW_TYPE : wrapped.getItemViewType(wrappedPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            // Ad rows get a NativeAdView with a single TextView child. onBindViewHolder relies on
            // that child being at index 0.
            NativeAdView adView = new NativeAdView(parent.getContext(), null);
            TextView title = new TextView(parent.getContext());
            adView.addView(title);
            adView.setTitleView(title);
            return new RecyclerView.ViewHolder(adView) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isAd(position)) {
            // position / (interval + 1) is the ad's ordinal, which isAd has already checked is
            // below adCount, so it lies within nativeAds.
            NativeAd ad = nativeAds.get(position / (interval + 1));
            NativeAdView adView = (NativeAdView) holder.itemView;
            ((TextView) adView.getChildAt(0)).setText(ad.getTitle());
            adView.registerView(ad);
        } else {
            wrapped.onBindViewHolder(holder, wrappedPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        wrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        wrapped.onDetachedFromRecyclerView(recyclerView);
    }
}
