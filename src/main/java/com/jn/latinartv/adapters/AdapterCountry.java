/*
 * Supplies the two pages of a ViewPager2, creating each page's fragment on demand through the
 * given fragment manager and lifecycle: position 0 shows all stations and position 1 shows
 * streams.
 */
package com.jn.latinartv.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jn.latinartv.fragments.AllStationsFragment;
import com.jn.latinartv.fragments.StreamsFragment;

public class AdapterCountry extends FragmentStateAdapter {

    public AdapterCountry(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AllStationsFragment();
            case 1:
                return new StreamsFragment();
        }
        return null;
    }


    @Override
    public int getItemCount() {
        // Fixed at two pages, matching the two cases handled in createFragment.
        return 2;
    }
}
