/*
 * Keeps the latest audio station under save id "historya": re-adding a stored station moves it to
 * the front and saves, while a new one trims the list first.
 */
package com.jn.latinartv;

import android.content.Context;

import com.jn.latinartv.data.DataRadioStation;

public class HistoryAudioManager extends StationSaveManager
{
	private static final int MAXSIZE = 1;
	public HistoryAudioManager(Context context) {
		super(context);
	}
	
	@Override
	public void add(DataRadioStation station)
	{
		DataRadioStation dataRadioStation = getById(station.id);
		if (dataRadioStation != null)
		{

			int index = listStations.indexOf(dataRadioStation);
			listStations.remove(index);
			listStations.add(0,dataRadioStation);
			Save();
			return;
		}
		// With MAXSIZE at 1 this cuts the list to zero entries, so a new station replaces whatever
		// was stored.
		cutList(MAXSIZE - 1);
		super.addFront(station);
	}
	
	private void cutList(int maxSize)
	{
		if (listStations.size() > maxSize)
		{
			listStations = listStations.subList(0,maxSize);
		}
	}
	@Override
	protected String getSaveId() {
		return "historya";
	}
	
}
