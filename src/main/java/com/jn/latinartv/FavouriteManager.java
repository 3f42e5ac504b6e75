/*
 * Keeps a saved favourites list under save id "favourites", adding a station only when its id is
 * not already stored, then saving.
 */
package com.jn.latinartv;

import android.content.Context;

import com.jn.latinartv.data.DataRadioStation;

public class FavouriteManager extends StationSaveManager
{
	public FavouriteManager(Context context) {
		super(context);
	}
	@Override
	public void add(final DataRadioStation station)
	{
		if (!has(station.id))
		{
			listStations.add(station);
			Save();
		}
	}
	@Override
	protected String getSaveId() {
		return "favourites";
	}
	
}
