/*
 * Shows a list of saved radio and TV stations as RecyclerView rows, each with buttons to bookmark,
 * share, set an alarm, open and show a popup menu, and a row tap that loads the station. The
 * constructor registers a broadcast receiver for "com.jn.latinartv.metaupdate" that reruns the
 * playing-station highlight, and onDetachedFromRecyclerView unregisters it, so the two must stay
 * paired. updateList supplies the station list and the fragment to refresh after unstarring; until
 * it is called the adapter reports zero rows. Alarms take two steps: setAsAlarm stores the station
 * and shows a time picker, and the picker calls back onTimeSet, which schedules the alarm for that
 * stored station. Swipes and the open button are passed to the OnItemClickListener rather than
 * handled here.
 */
package com.jn.latinartv.adapters;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.FavouriteManager;
import com.jn.latinartv.HistoryAudioManager;
import com.jn.latinartv.HistoryManager;
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.LoadStationId;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.RadioAlarmManager;
import com.jn.latinartv.TimePickerFragment;
import com.jn.latinartv.Utils;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.fragments.FragmentFav;
import com.jn.latinartv.interfaces.IAdapterRefreshable;
import com.jn.latinartv.interfaces.OnItemClickListener;
import com.jn.latinartv.utils.RecyclerItemSwipeHelper;
import com.jn.latinartv.utils.SwipeableViewHolder;

import java.util.List;

public class FavsRadioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        TimePickerDialog.OnTimeSetListener, RecyclerItemSwipeHelper.SwipeCallback<FavsRadioAdapter.StationViewHolder> {

    /**
     * Row callbacks; in the code shown only onStationClick is invoked, from
     * StationViewHolder.onClick, and only when a listener has been set.
     */
    public interface StationActionsListener {
        void onStationClick(DataRadioStation station);

        void onStationSwiped(DataRadioStation station);
    }

    final String TAG = "AdapterStations";
    private BroadcastReceiver updateUIReceiver;
    private FragmentActivity activity;
    private List<DataRadioStation> stationsList;
    private int resourceId;
    private IAdapterRefreshable refreshable;
    /**
     * Guards enableItemRemoval so the swipe helper is attached to a RecyclerView at most once.
     */
    private boolean supportsStationRemoval = false;
    private StationActionsListener stationActionsListener;
    /**
     * Written by setAsAlarm and read by onTimeSet, so it holds the last station an alarm was
     * requested for.
     */
    private DataRadioStation selectedStation;
    private Drawable stationImagePlaceholder;
    /**
     * Index in stationsList of the station the player reports as playing, or -1 when none is
     * known; reset by updateList and moved by highlightCurrentStation.
     */
    public int playingStationPosition = -1;
    private FavouriteManager favouriteManager;
    private HistoryManager historyManager;
    private HistoryAudioManager historyAudioManager;
    private LoadStationId stationLoader;
    private ProgressDialog itsProgressLoading;
    private FirebaseAnalytics mFirebaseAnalytics;
    private OnItemClickListener onItemClickListener;
    private ProgressBar mProgress;

    /**
     * resourceId is the row layout inflated for every item, and mProgress is handed to each
     * LoadStationId this adapter creates. The three history and favourite managers are the shared
     * instances held by the application object.
     */
    public FavsRadioAdapter(FragmentActivity activity, int resourceId, ProgressBar mProgress) {
        super();
        this.activity = activity;
        this.resourceId = resourceId;
        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        this.mProgress = mProgress;
        LatinaRtvApp application = ((LatinaRtvApp) this.activity.getApplication());
        favouriteManager = application.getFavouriteManager();
        historyManager = application.getHistoryManager();
        historyAudioManager = application.getHistoryAudioManager();
        //init broadcast receiver to refresh the current playing state
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jn.latinartv.metaupdate");
        updateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                highlightCurrentStation();
            }
        };
        // Registered on the activity; the matching unregister is in onDetachedFromRecyclerView,
        // otherwise the receiver would stay registered after the list is gone.
        getContext().registerReceiver(updateUIReceiver, filter);
    }

    public void setStationActionsListener(StationActionsListener stationActionsListener) {
        this.stationActionsListener = stationActionsListener;
    }

    /**
     * Attaches an ItemTouchHelper with no drag directions and left and right swipe, with this
     * adapter as its callback so onSwiped receives each swiped holder; later calls do nothing.
     */
    public void enableItemRemoval(RecyclerView recyclerView) {
        if (!supportsStationRemoval) {
            supportsStationRemoval = true;
            RecyclerItemSwipeHelper<StationViewHolder> callback =
                    new RecyclerItemSwipeHelper<>(0, ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT, this);
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Keeps the given list as the backing list and the fragment for refreshes after unstarring.
     * The position is reset to -1 before highlighting so the search starts over, then every row is
     * rebound.
     */
    public void updateList(FragmentFav fragmentFav, List<DataRadioStation> stations){
        refreshable = fragmentFav;
        stationsList = stations;
        playingStationPosition = -1;
        highlightCurrentStation();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(resourceId, viewGroup, false);
        return new StationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Listeners are assigned again on every bind because holders are recycled and each
        // listener must capture this row's station.
        final DataRadioStation station = stationsList.get(position);
        final boolean isTablet = Utils.isTablet(getContext());
        StationViewHolder stationViewHolder = ((StationViewHolder)viewHolder);
        if(isTablet) {
            stationViewHolder.buttonSetTimer.setVisibility(View.GONE);
            stationViewHolder.buttonMore.setVisibility(View.GONE);
            stationViewHolder.buttonShare.setVisibility(View.GONE);
            stationViewHolder.buttonOpen.setVisibility(View.GONE); }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
// Texto e imagen de cada elemento de GUI
        if(!station.logo.isEmpty()) {
            PlayerServiceUtil.getStationIcon(stationViewHolder.imageIconView,station.logo);
        } else {
            stationViewHolder.imageIconView.setImageDrawable(stationImagePlaceholder);  }
        // Written as "audio".equals(...) so a null type takes the else branch and gets the TV icon
        // instead of throwing.
        if("audio".equals(station.type)) {
            stationViewHolder.iconImg.setImageResource(R.drawable.ic_radio_black_24dp); }
        else {
            stationViewHolder.iconImg.setImageResource(R.drawable.ic_live_tv_black_24dp);
        }
        stationViewHolder.nameText.setText(station.name);
        stationViewHolder.transText.setText(station.transmission);
        stationViewHolder.tagsText.setText(station.description);
        stationViewHolder.countryView.setText(station.country);
        stationViewHolder.ratingBar.setRating(station.average);

        stationViewHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(station, view);
            }
        });

        // The bookmark icon and action reflect the favourite state at bind time; Star triggers a
        // full rebind, which swaps this button to the unstar action.
        if(favouriteManager.has(station.id)) {
            stationViewHolder.buttonBookmark.setImageResource(R.drawable.ic_favorite_black_24dp);
            stationViewHolder.buttonBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnStar(station);
                }
            });
        }
        else {
            stationViewHolder.buttonBookmark.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            stationViewHolder.buttonBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Star(station);
                }
            });
        }

        // Stops playback first, then creates a LoadStationId with the flag set to true, the same
        // pair of calls used by the menu's share item.
        stationViewHolder.buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerServiceUtil.stop();
                stationLoader = new LoadStationId(activity,station,mProgress,true, null);
            }
        });

        // Only audio stations can be used as alarms; other types get a disabled button with a
        // different icon and keep no click listener from this branch.
        if(  "audio".equals(station.type)) {
            stationViewHolder.buttonSetTimer.setImageResource(R.drawable.ic_add2_alarm_black_24dp);
            stationViewHolder.buttonSetTimer.setEnabled(true);
            stationViewHolder.buttonSetTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setAsAlarm(station);
                }
            });
        }
        else
        {
            stationViewHolder.buttonSetTimer.setImageResource(R.drawable.ic_alarm2_false_add_black_24dp);
            stationViewHolder.buttonSetTimer.setEnabled(false);
        }

        // onItemClickListener must be set before this button is tapped; it is called without a
        // null check.
        stationViewHolder.buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onStationClick(station);
            }
        });

        //Arranque estación al clic en el elemento de lista
        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap creates a LoadStationId with the flag false and logs a "station_click"
                // event with the station name, using the analytics instance fetched during the
                // bind.
                stationLoader = new LoadStationId(activity,station,mProgress,false, null);
                Bundle bundle = new Bundle();
                bundle.putString("station_name", station.name);
                mFirebaseAnalytics.logEvent("station_click", bundle);
                Log.d("FIREBASE", "Station click:" + bundle);
            } };
        viewHolder.itemView.setOnClickListener(rowClickListener);

        //listener de long click
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View itemView) {
                showMenu(station, itemView);
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        // Returns 0 before updateList has supplied a list, so the RecyclerView shows nothing
        // rather than failing.
        return stationsList != null ? stationsList.size() : 0;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.w(TAG,"onTimeSet() "+hourOfDay);
        new RadioAlarmManager(getContext().getApplicationContext(),null).add(selectedStation,hourOfDay,minute);
    }

    /**
     * Both swipe directions are handled the same way: the station is reported to
     * onItemClickListener, and no item is removed from the list here.
     */
    @Override
    public void onSwiped(StationViewHolder holder, int direction) {
        // The position is read from the holder at swipe time.
        onItemClickListener.onStationSwiped(stationsList.get(holder.getAdapterPosition()));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        getContext().unregisterReceiver(updateUIReceiver);
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Runs on bind setup and on every metadata broadcast, reading stationsList. Nothing happens
     * while the player is idle. The search stops at the first station whose id equals the
     * player's; if none matches, the old position is kept. Only when the position moves are both
     * rows refreshed, e.g. moving from 2 to 5 rebinds rows 2 and 5, and a -1 side is skipped.
     */
    private void highlightCurrentStation() {
        if (!PlayerServiceUtil.isPlaying()) return;
        int previousHighlightedPosition = playingStationPosition;
        for (int i = 0; i < stationsList.size(); i++) {
            if (stationsList.get(i).id==PlayerServiceUtil.getStationId()) {
                playingStationPosition = i;
                break;
            }
        }
        if(playingStationPosition!=previousHighlightedPosition){
            if(previousHighlightedPosition>-1) notifyItemChanged(previousHighlightedPosition);
            if(playingStationPosition>-1) notifyItemChanged(playingStationPosition);
        }
    }

    /**
     * A null station is ignored. The station is stored before the picker is shown because
     * onTimeSet receives only hour and minute.
     */
    private void setAsAlarm(DataRadioStation selectedStation){
        Log.w(TAG,"setAsAlarm() 1");
        if(selectedStation!=null){
            this.selectedStation = selectedStation;
            Log.w(TAG,"setAsAlarm() 2");
            TimePickerFragment mTimePicker = new TimePickerFragment();
            mTimePicker.setCallback(this);
            mTimePicker.show(activity.getSupportFragmentManager(),"timePicker");
        }
    }

    /**
     * Star is offered only for stations not yet saved, unstar only for saved ones, and the alarm
     * item only for audio stations. The lookup uses a new FavouriteManager built on the
     * application context, while Star and UnStar use the shared one from the constructor.
     */
    public void showMenu(DataRadioStation station, View v) {
        FavouriteManager favouriteManager = new FavouriteManager(getContext().getApplicationContext());
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(R.menu.menu_station_home);
        Menu menu = popup.getMenu();
        boolean isAudio = "audio".equals(station.type);
        boolean hasStation = favouriteManager.has(station.id);
        menu.findItem(R.id.action_star).setVisible(!hasStation);
        menu.findItem(R.id.action_unstar).setVisible(hasStation);
        menu.findItem(R.id.action_set_alarm).setVisible(isAudio);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Known items are handled and return true; any other id returns false so the event
                // is not consumed.
                switch (item.getItemId()) {
                    case R.id.action_star:
                        Star(station);
                        return true;
                    case R.id.action_unstar:
                        UnStar(station);
                        return true;
                    case R.id.action_set_alarm:
                        setAsAlarm(station);
                        return true;
                    case R.id.action_report:
                        ReportStation(station);
                        return true;
                    case R.id.action_share:
                        PlayerServiceUtil.stop();
                        stationLoader = new LoadStationId(activity, station, mProgress, true, null);
                        return true;
                    case R.id.action_weblink:
                        ShowWebVersion(station);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void playStation(DataRadioStation station, boolean downloadM3U){
        Utils.Play(station, getContext(), downloadM3U);
    }

    /**
     * The station's weblink is parsed as a URI and sent in an ACTION_VIEW intent to whatever app
     * handles it.
     */
    private void ShowWebVersion(DataRadioStation station){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(station.weblink));
        getContext().startActivity(i); }

    /**
     * Adds to the shared favourites, shows a short toast, and rebinds every row so all bookmark
     * icons reflect the new state; a null station only logs an error.
     */
    private void Star(DataRadioStation station){
        if(station!=null) {
            favouriteManager.add(station);
            Context context = getContext().getApplicationContext();
            Toast.makeText(context,context.getString(R.string.notify_starred),Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        } else {
            Log.e(TAG,"empty station info");
        }
    }
    /**
     * Removes by id, then asks the fragment given to updateList to rebuild its list, if there is
     * one; a null station only logs an error.
     */
    private void UnStar(DataRadioStation station){
        if(station!=null) {
            favouriteManager.remove(station.id);
            if(refreshable!=null) refreshable.RefreshListGui();
            Context context = getContext().getApplicationContext();
            Toast.makeText(context,context.getString(R.string.notify_unstarred),Toast.LENGTH_SHORT).show();
            notifyItemChanged(stationsList.size());
        } else {
            Log.e(TAG,"empty station info");
        }
    }

    /**
     * Builds a mailto intent whose subject and body name the station, and shows it through a
     * chooser so the user picks the mail app.
     */
    private void ReportStation(DataRadioStation station) {
        /* Create the Intent */
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "reports@stations.example", null));
        /* Fill it with Data */
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Latina RTV - " + station.name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Error, estación "+station.name+" no funciona");
        /* Send it off to the Activity-Chooser */
        getContext().startActivity(Intent.createChooser(emailIntent, "Reportar vía email..."));
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Required before the open button is tapped or a row is swiped, since those paths call it
     * without a null check.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Looks up every row view once when the holder is created, so binding only sets values and
     * listeners.
     */
    class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,SwipeableViewHolder {
        View viewForeground;
        ImageView imageIconView;
        ImageView iconImg;
        TextView nameText;
        TextView tagsText;
        TextView transText;
        RatingBar ratingBar;
        TextView countryView;
        ImageButton buttonMore;
        ImageButton buttonOpen;
        ImageButton buttonBookmark;
        ImageButton buttonShare;
        ImageButton buttonSetTimer;

        StationViewHolder(View itemView) {
            super(itemView);
            viewForeground = itemView.findViewById(R.id.station_foreground);
            imageIconView = itemView.findViewById(R.id.imgStation);
            iconImg = itemView.findViewById(R.id.imageIcon);
            nameText = itemView.findViewById(R.id.nameStation);
            tagsText = itemView.findViewById(R.id.nameChannel);
            transText = itemView.findViewById(R.id.nameTransm);
            ratingBar = itemView.findViewById(R.id.ratingBar5);
            countryView = itemView.findViewById(R.id.nameCountry);
            buttonMore = itemView.findViewById(R.id.morebutton);
            buttonOpen = itemView.findViewById(R.id.ButtonOpen);
            buttonBookmark = itemView.findViewById(R.id.buttonBookmark);
            buttonShare = itemView.findViewById(R.id.buttonShare);
            buttonSetTimer = itemView.findViewById(R.id.buttonSetTimer);
        }

        /**
         * Supplies the station_foreground child to the swipe helper through SwipeableViewHolder.
         */
        @Override
        public View getForegroundView() {
            return viewForeground;
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it matches the row's current place in
            // stationsList.
            if(stationActionsListener!=null){
                stationActionsListener.onStationClick(stationsList.get(getAdapterPosition()));
            }
        }
    }
}
