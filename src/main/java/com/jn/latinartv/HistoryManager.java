/*
 * Keeps recently played stations under save id "history", newest first: re-adding a stored station
 * moves it to the front and saves, while a new one is added after trimming.
 */
package com.jn.latinartv;

import android.content.Context;

import com.jn.latinartv.data.DataRadioStation;

public class HistoryManager extends StationSaveManager
{
	private static final int MAXSIZE = 50;
	public HistoryManager(Context context) {
		super(context);
	}


	
	@Override
	public void add(DataRadioStation station)
	{
		DataRadioStation dataRadioStation = getById(station.id);
		if (dataRadioStation != null)
		{
			//将广播源提前

			int index = listStations.indexOf(dataRadioStation);
			listStations.remove(index);
			listStations.add(0,dataRadioStation);
			Save();
			return;
		}else {
			// Trimming to MAXSIZE - 1 keeps the first 49 entries, leaving room for the new front
			// entry; e.g. 55 stored become 49 before addFront.
			cutList(MAXSIZE - 1);
			super.addFront(station);
		}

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
		return "history";
	}
	
}
