package com.jn.latinartv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.jn.latinartv.data.DataRadioStation;

import java.util.List;

import retrofit2.Call;

/**
 * The paged stations of one group (special). The group id travels in the base's mCategoryId,
 * which is set before the constructor asks for the first page.
 */
public class AdapterStationsGroup extends AdapterStations {

    public AdapterStationsGroup(FragmentActivity activity, String groupId, Context context,
                                View emptyView, ProgressBar progressBar) {
        super(activity, groupId, context, emptyView, progressBar);
    }

    @Override
    protected Call<List<DataRadioStation>> requestPage(int page) {
        return client.getApiService(getContext(), sessionManager)
                .getStationsGroupStations(mCategoryId, page);
    }
}
