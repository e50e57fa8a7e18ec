/*
 * Keeps weather data current for each placed home-screen widget and for the main activity, which
 * uses id 0. A static map holds one Updater per id, and enqueueWork runs a three-step WorkManager
 * chain for it: get the station list, start location and weather scheduling, then fetch the
 * weather. Each Updater posts that chain to its own HandlerThread, which blocks until the chain
 * reports completion, so chains for one id run in order. Stations, the current station and fetched
 * weather are saved through a Room DAO, so a widget can reuse recent state instead of fetching
 * again. Location fixes and refresh triggers arrive as broadcasts to CWProvider, scheduled by
 * one-shot alarms, repeating alarms or periodic work, depending on updateMode.
 */
package ru.jalremex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArrayMap;
import android.widget.RemoteViews;

import androidx.lifecycle.LiveData;

import com.google.android.gms.location.LocationRequest;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherGroup;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One instance per widget id, plus id 0 for the main activity. As a LifecycleObserver it records
 * whether the observed activity is started.
 */
public class Updater implements androidx.lifecycle.LifecycleObserver
{
	/**
	 * Room database holding the saved per-widget state and the shared station list, reached only
	 * through getInstance.
	 */
	public static abstract class SavedStateDatabase extends androidx.room.RoomDatabase
	{
		public abstract StateDao stateDao();

		private static volatile SavedStateDatabase instance;

		/**
		 * Double-checked locking: the volatile field and the second null check inside the lock
		 * mean only one builder runs when threads race. fallbackToDestructiveMigration makes Room
		 * drop the tables on a schema version change instead of failing.
		 */
		public static SavedStateDatabase getInstance()
		{
			if(instance == null)
			{
				synchronized(SavedStateDatabase.class)
				{
					if(instance == null)
					{
						instance = androidx.room.Room.databaseBuilder(App.getAppContext(),
							SavedStateDatabase.class, "state.db").fallbackToDestructiveMigration().build();
					}
				}
			}

			return instance;
		}

		/**
		 * Called by deleteDatabase after the files are removed, so the next getInstance builds a
		 * fresh database instead of returning one bound to deleted files.
		 */
		public static void clearInstance() {instance = null;}
	}

	/**
	 * Saved row for one widget, recording which station its saved weather belongs to and when it
	 * was captured; loadStateFromDb reads only the first row returned for the widget.
	 */
	public static class WidgetState
	{
		public long rowId = 0L;

		public int widgetId = 0;

		/**
		 * -1 is the same "no station" value that userStation uses.
		 */
		public long stationCode = -1L;

		public long updateTime = 0L;

		public WidgetState(int wid, long stcode, long time)
		{
			widgetId = wid;
			stationCode = stcode;
			updateTime = time;
		}
	}

	/**
	 * Access used by this class: weather rows and internals rows are read, deleted and saved per
	 * widget id, while the station list is shared by all widgets.
	 */
	public interface StateDao
	{
		List<WeatherInfo> getWeather(int wid);

		void deleteWeather(int wid);

		void saveWeather(List<WeatherInfo> weather);

		List<WidgetState> getInternals(int wid);

		void deleteInternals(int wid);

		void saveInternals(WidgetState state);

		/**
		 * Stations keep the index field that saveStationList sets, so their order can be restored
		 * when they are read back.
		 */
		void saveStations(List<Station> stas);

		List<Station> getStations();

		void clearStations();
	}

	private static final String TAG = "ru.jalremex:Updater";

	private static void logWarning(String msg) {WeatherLog.logWarning(TAG, msg);}

	private static void logError(String msg) {WeatherLog.logError(TAG, msg);}

	private static void logException(Exception e, String msg) {WeatherLog.logException(e, TAG, msg);}

	/**
	 * Guards the static updaters map; every create, lookup and removal in this class runs inside
	 * it.
	 */
	private static final Object updatersLock = new Object();

	/**
	 * Guards replacement of the static station list in GetFsl, hasStations and loadStateFromDb.
	 */
	private static final Object stationsLock = new Object();

	/**
	 * Station list shared by all updaters; null until it is restored from the database or fetched.
	 */
	public static ArrayList<Station> stations = null;

	public static LocationManager locationManager = null;

	private static com.google.android.gms.location.FusedLocationProviderClient locationClient = null;

	private static AppWidgetManager appWidgetManager = null;

	/**
	 * Map from widget id to updater. The private constructor adds each new instance, so the map is
	 * where all updaters are found.
	 */
	private static ArrayMap<Integer, Updater> updaters = new ArrayMap<>();

	/**
	 * Shared constraint for work that needs a connected network.
	 */
	private static final androidx.work.Constraints networkConstraints =
		new androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build();

	/**
	 * Location interval used once locationRegular is true; loadSettings replaces this default with
	 * the widget's own preference.
	 */
	private long locationIntervalMs = 300000L;

	/**
	 * Non-null while fused location updates are registered for this widget; StartUpdates requests
	 * them again when it is null or a restart is forced.
	 */
	private PendingIntent locationIntent = null;

	/**
	 * Guards currentStation for readers and writers across worker threads.
	 */
	public final Object stateLock = new Object();

	/**
	 * False selects the 20-second location interval used before a station is known; true selects
	 * locationIntervalMs.
	 */
	public boolean locationRegular = false;

	/**
	 * Weather interval used once weatherReady is true; loadSettings replaces this default.
	 */
	private long weatherIntervalMs = 1200000L;

	/**
	 * StartUpdates schedules weather refreshes when this is null. startWeatherUpdates builds it
	 * before it looks at the mode, so it is non-null after any scheduling, including the
	 * work-based mode.
	 */
	private PendingIntent alarmIntent = null;

	/**
	 * Held by workers while they replace currentWeather.
	 */
	public final Object dataLock = new Object();

	/**
	 * False until weather is first obtained. It selects the 15-minute start interval in
	 * startWeatherUpdates and enables the too-early check in GetWeather.
	 */
	public boolean weatherReady = false;

	/**
	 * Set once fused updates are stopped because a user station is chosen, so they are stopped
	 * only once; cleared when the permission path starts tracking again.
	 */
	private boolean locationStopped = false;

	/**
	 * Time of the last fetched weather, compared when the check-time bit of the work mask is set.
	 */
	public long lastWeatherTime = 0L;

	/**
	 * Monitor for chainFinished: awaitWorkChain waits on it and finishWorkChain notifies it.
	 */
	private final Object threadLock = new Object();

	/** Set by finishWorkChain() under threadLock, so a chain that ends before wait() still counts. */
	private boolean chainFinished = false;

	/**
	 * Held for the whole of awaitWorkChain, so chains for one updater run one after another.
	 */
	private final Object enqueueLock = new Object();

	/**
	 * Handler on this updater's own HandlerThread, created lazily by enqueueWork and ended by
	 * deleteUpdater.
	 */
	private Handler workerHandler = null;

	public Station currentStation = null;

	/**
	 * Observed by the main activity; only the id 0 updater posts to it.
	 */
	private androidx.lifecycle.MutableLiveData<WeatherGroup> weatherData = new androidx.lifecycle.MutableLiveData<WeatherGroup>();

	private WeatherGroup currentWeather = null;

	public int widgetId;

	public int fontColor = Color.YELLOW;

	/**
	 * ARGB colours; loadSettings overwrites them from hex strings.
	 */
	public int backColor = 0x80000080;

	public int backColor2 = 0x80000080;

	public boolean weeklyForecast = false;

	public boolean weekdays = false;

	public boolean showSun = false;

	/**
	 * Station code chosen by the user; -1 means the station follows the device location.
	 */
	public long userStation = -1L;

	public boolean lightTheme = false;

	/**
	 * -1 means no restart; 0 restarts LaunchPad, and a value n above 0 restarts ShowInfo at
	 * position n-1, after which GetWeather sets it back to -1.
	 */
	public int restartPosition = -1;

	/**
	 * PendingIntent for the one-off network location fix requested when the fused provider gives
	 * no location.
	 */
	public PendingIntent singleUpdateIntent = null;

	/**
	 * The first enqueueWork for a widget with id above 0 loads settings and forces a restart, then
	 * sets this.
	 */
	boolean initialized = false;

	private boolean activityStarted = false;

	/**
	 * Shown for the main activity; finishWorkChain dismisses it on the main thread.
	 */
	public android.app.ProgressDialog progressDialog = null;

	/**
	 * UPD_ALARMS uses one-shot alarms, UPD_REP_ALARMS inexact repeating alarms and UPD_WORK
	 * periodic WorkManager work; startWeatherUpdates and stopWeatherUpdates branch on it.
	 */
	public enum UpdateMode {UPD_ALARMS, UPD_REP_ALARMS, UPD_WORK;}

	public UpdateMode updateMode = UpdateMode.UPD_ALARMS;

	/**
	 * Called only inside updatersLock from getOrCreateUpdater, because registration in the map is
	 * part of construction.
	 */
	private Updater(int wid)
	{
		widgetId = wid;
		updaters.put(wid, this);
	}

	/**
	 * Creates the updater on demand when the id is 0 or belongs to a placed CWProvider widget.
	 */
	public static Updater getUpdater(int id)
	{
		return (getOrCreateUpdater(id, true, null));
	}

	/**
	 * With ids null, returns the existing updater, or creates one only when create is true and the
	 * id is registered, else returns null. With an ids array, creates a missing updater for each
	 * id in it and returns the entry for id, which is null if id is neither in the array nor
	 * already present; create is not read in that branch.
	 */
	public static Updater getOrCreateUpdater(int id, boolean create, int[] ids)
	{
		synchronized(updatersLock)
		{
			if(ids == null)
			{
				Updater u = updaters.get(id);
				if(u != null) return (u);

				if(create && isWidgetRegistered(id))
				{
					logWarning("getCreateUpdaters(): creating Updater for wid=" + id);
					return (new Updater(id));
				}

				logWarning("getCreateUpdaters (): rejecting Updater for wid=" + id);
				return (null);
			}
			else
			{
				for(int id1: ids)
					if(!updaters.containsKey(id1)) new Updater(id1);

				logWarning("getCreateUpdaters(): updaters created");
				return (updaters.get(id));
			}
		}
	}


		/**
		 * Schedules periodic WeatherUpdater work under a name unique to the widget. REPLACE swaps
		 * out any earlier request, so calling again with a new interval changes the period.
		 * WorkManager runs periodic work no more often than every 15 minutes, which equals the
		 * 900000 ms start interval.
		 */
		private void scheduleWeatherWork(Context ctx, long time)
	{
		androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(ctx);
		String name = "wth_upd_work_" + widgetId;
		androidx.work.Data data = new androidx.work.Data.Builder().putInt("widget_id", widgetId).build();
		androidx.work.PeriodicWorkRequest wth_req = new androidx.work.PeriodicWorkRequest.Builder(
			WeatherUpdater.class, time, java.util.concurrent.TimeUnit.MILLISECONDS).
			setInputData(data).setConstraints(networkConstraints).addTag(name).build();

		wm.enqueueUniquePeriodicWork(name, androidx.work.ExistingPeriodicWorkPolicy.REPLACE, wth_req);

		// Posts a follow-up to the main activity's handler for id 0, or to the provider's handler
		// for widgets; nothing is posted when that handler is null.
		if(widgetId == 0)
		{
			if(MainActivity.handler != null)
				MainActivity.handler.post(() -> onWorkEnqueued(ctx, wth_req, name));
		}
		else
		{
			if(CWProvider.handler != null)
				CWProvider.handler.post(() -> onWorkScheduled(ctx, wth_req, name));
		}
	}

	private static void onWorkScheduled(Context ctx, androidx.work.PeriodicWorkRequest req, String name) {}


	/**
	 * Called from worker threads after weather changes. For id 0 it uses postValue, which LiveData
	 * accepts off the main thread. For widgets it rebuilds the RemoteViews, refreshes the header
	 * if asked, then tells the collection to reload so CWService supplies fresh item views.
	 */
	private void notifyWidget(Context ctx, boolean hdr_update)
	{
		logWarning("widget_notify() for wid=" + widgetId);

		if(widgetId == 0) weatherData.postValue(currentWeather);
		else
		{
			setupWidget(ctx);
			if(hdr_update) updateWidgetHeader(ctx);  // station change

			if(appWidgetManager == null)
				appWidgetManager = AppWidgetManager.getInstance(ctx);

			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.page_flipper);
		}
	}

	/**
	 * Enqueues a 12-hour periodic DummyWorker for each widget id, under "dummy_work" plus the id,
	 * replacing any earlier one; a null array enqueues nothing.
	 */
	public static void enqueueDummyWork(Context ctx, int[] wids)
	{
		androidx.work.PeriodicWorkRequest dw_req = new androidx.work.PeriodicWorkRequest.Builder(
			DummyWorker.class, 12, java.util.concurrent.TimeUnit.HOURS).build();

		androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(ctx);

		if(wids == null) return;

		for(int id: wids)
		{
			wm.enqueueUniquePeriodicWork("dummy_work" + id, androidx.work.ExistingPeriodicWorkPolicy.REPLACE, dw_req);
		}
	}


	/**
	 * Runs on the per-widget HandlerThread. It enqueues fsl, then updates, then weather as a chain
	 * and blocks until finishWorkChain() calls notifyAll(), so the next chain for this widget
	 * waits. If no chain step calls finishWorkChain(), this thread stays blocked.
	 */
	private void awaitWorkChain(androidx.work.WorkManager wm, androidx.work.OneTimeWorkRequest fsl_req,
		androidx.work.OneTimeWorkRequest upd_req, final androidx.work.OneTimeWorkRequest wth_req, int wid)
	{
		synchronized(enqueueLock)
		{
			// Reset before enqueueing, so a flag left true by the previous chain cannot end this
			// wait early.
			synchronized(threadLock) { chainFinished = false; }
			// WorkManager fails the later steps of a chain when one step fails. So the weather
			// step ends the wait on all of its paths once it has an updater, while the earlier
			// steps end it only when they fail.
			wm.beginWith(fsl_req).then(upd_req).then(wth_req).enqueue();

			synchronized(threadLock)
			{
				// The loop re-checks the flag, so a spurious wakeup does not end the wait. The
				// interrupt sent by deleteUpdater makes wait() throw; the catch logs it, the
				// method returns and enqueueLock is released.
				try
				{
					logWarning("handler thread waiting notification for wid=" + wid);
					while(!chainFinished) threadLock.wait();
					logWarning("handler thread for wid=" + wid + "  notified");
				} catch(Exception e)
				{
					logException(e, "exception in handler thread for wid=" + wid);
				}
			}
		}
	}

	/**
	 * Numbers the stations by list position, then replaces the stored list. If clearing throws,
	 * the database files are deleted and a new DAO is fetched before saving. Nothing is written
	 * for a null or empty list or a missing DAO. Example: a list of three stations gets indexes 0,
	 * 1 and 2.
	 */
	public static void saveStationList(ArrayList<Station> stations)
	{
		logWarning("save_sta_list_to_db: entry");

		// obtain DAO instance.
		StateDao sdao = SavedStateDatabase.getInstance().stateDao();

		// check if we have valid DAO
		if(sdao == null)
		{
			logError("save_sta_list_to_db: failed to get DAO");
			return;
		}

		// check if we have any station data in memory
		if((stations == null) || (stations.size() == 0 ))
		{
			logError("save_sta_list_to_db: null station list");
			return;
		}

		int index = 0;

		for(Station station: stations)
		{
			// update internal indexes so we can know the
			// actual order of stations upon reading them back
			station.index = index;
			index ++;
		}

		try
		{
			// drop everything what we have already
			sdao.clearStations();
		} catch(Exception e)
		{
			// try removing old DB and creating a new one instead
			logException(e, "save_sta_list_to_db: try removing DB");
			deleteDatabase();
			sdao = SavedStateDatabase.getInstance().stateDao();
		}

		try
		{
			// save data into DB using DAO
			sdao.saveStations(stations);
		} catch(Exception e)
		{
			logException(e, "save_sta_list_to_db: fatal error");
			return;
		}

		logWarning("save_sta_list_to_db: saved " + stations.size() + " stations");
	}

	/**
	 * Completion listener for requestLocationUpdates that only logs; the interval is shown in
	 * seconds, so 20000 ms prints as 20.
	 */
	private void onLocationStarted(boolean first, long time, com.google.android.gms.tasks.Task task)
	{
		try
		{
			String msg = task.isSuccessful() ? "success" : "failure";

			logWarning("location updates " + (first ? "" : "re") +
				"started for wid=" + widgetId + " at " + (time / 1000) +
				" sec intervals: " + msg);
		} catch(Exception e)
		{
			logException(e, "exception in addOnCompleteListener()");
		}
	}

	/**
	 * Balanced-power priority. The maximum wait equals the interval and the fastest interval is a
	 * sixth of it; the 20000 ms startup interval gives 3333 ms after integer division.
	 */
	public static LocationRequest createLocationRequest(long location_update_interval_ms)
	{
		LocationRequest loc_request = LocationRequest.create();
		loc_request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		loc_request.setInterval(location_update_interval_ms);  // 5 min default
		loc_request.setMaxWaitTime(location_update_interval_ms);
		loc_request.setFastestInterval(location_update_interval_ms / 6);  // 50 sec default

		return (loc_request);
	}

	/**
	 * Tears down one widget under updatersLock: stops location and weather scheduling, ends its
	 * handler thread, deletes its preferences file, removes it from CWService and the map, then
	 * deletes its saved weather and internals rows. The database removal has its own try, so it
	 * still runs when the earlier cleanup throws.
	 */
	public static void deleteUpdater(int wid)
	{
		synchronized(updatersLock)
		{
			logWarning("deleting updater for wid=" + wid);

			Updater u = updaters.get(wid);

			if(u != null)
			{
				try
				{
					logWarning("removing data for wid=" + wid);
					Context ctx = App.getAppContext();
					u.stopLocationUpdates(ctx);
					u.stopWeatherUpdates(ctx);

					// ends the widget's handler thread, waking it if it waits for a chain
					if(u.workerHandler != null)
					{
						u.workerHandler.getLooper().quit();
						// Quitting the looper does not wake a thread blocked in threadLock.wait();
						// the interrupt does, and awaitWorkChain catches the resulting exception.
						u.workerHandler.getLooper().getThread().interrupt();
					}


					// getSharedPreferences stores each preferences file under shared_prefs in the
					// app data directory, the parent of the files directory, as the name plus
					// .xml.
					File sf = new File(ctx.getFilesDir().getParent() + "/shared_prefs/" +
						"prefs_wid_" + wid + ".xml");

					if(sf.exists()) sf.delete();

					CWService.removeWidget(wid);
					updaters.remove(wid);
				} catch(Exception e)
				{
					logException(e, "exception while deleting prefs for wid=" + wid);
				}

				try
				{
					StateDao sdao = SavedStateDatabase.getInstance().stateDao();

					// saved state
					if(sdao != null)
					{
						sdao.deleteWeather(wid);
						sdao.deleteInternals(wid);
					}
				} catch(Exception e)
				{
					logException(e, "exception while removing db data for wid=" + wid);
				}
			}
		}
	}

	private static void onWorkEnqueued(Context ctx, androidx.work.PeriodicWorkRequest req, String work_name)
	{
	}

	/**
	 * Ends a chain's wait. For id 0 it also posts dismissal of the progress dialog to the main
	 * handler and shows the optional toast, both skipped when that handler is null. Setting
	 * chainFinished and calling notifyAll under threadLock lets the handler thread start the next
	 * chain.
	 */
	private static void finishWorkChain(Updater upd, String toast_msg)
	{
		if(upd.widgetId == 0)
		{
			try
			{
				if(MainActivity.handler != null)
				{
					MainActivity.handler.post(() -> dismissProgress(upd));

					if(toast_msg != null) Util.showToast(toast_msg);
				}
			} catch(Exception e) {e.printStackTrace();}
		}

		synchronized(upd.threadLock)
		{
			logWarning("work chain processed, notifying message thread for wid=" + upd.widgetId);
			upd.chainFinished = true;
			upd.threadLock.notifyAll();
		}
	}


	/**
	 * Id 0 always passes; any other id must be among the widget ids the AppWidgetManager reports
	 * for CWProvider.
	 */
	private static boolean isWidgetRegistered(int wid)
	{
		if(wid == 0) return (true);  // special instance used by MainActivity

		Context ctx = App.getAppContext();
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		int[] ids = mgr.getAppWidgetIds(
			new ComponentName(ctx, ru.jalremex.CWProvider.class));

		for(int id: ids) if(id == wid) return (true);

		return (false);
	}


	/**
	 * The partial update changes only the address text and its colour, leaving the collection
	 * adapter and the click intents set by setupWidget in place. Returns without updating when
	 * there is no current station.
	 */
	private void updateWidgetHeader(Context ctx)
	{
		if(widgetId == 0) return;  // not needed

		if(appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(ctx);

		String station;

		synchronized(stateLock)
		{
			Station sta = getCurrentStation();

			if(sta != null)
			{
				station = sta.name;
			}
			else
			{
				logWarning("widget_update_header(): no current station");
				return;
			}
		}

		logError("widget_update_header(): " + station + " for wid=" + widgetId);

		RemoteViews views = new RemoteViews(
			ctx.getPackageName(), R.layout.collection_widget);

		views.setTextViewText(R.id.w_addr, station);
		views.setTextColor(R.id.w_addr, fontColor);
		appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
	}


	/**
	 * Returns at once when no request is registered. The intent is cleared even when removal
	 * throws, so the next StartUpdates run treats location updates as stopped and requests them
	 * again.
	 */
	private void stopLocationUpdates(Context ctx)
	{
		if(locationIntent == null) return;

		String msg = "exception in stop_location_updates";

		try
		{
			if(locationClient == null)
				locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(ctx);

			locationClient.removeLocationUpdates(locationIntent);
		} catch(SecurityException e)
		{
			msg = "stop_location_updates: security exception";
			logException(e, msg);
		} catch(Exception e) {logException(e, msg);}

		// indicate that location updates are disabled for any reason.
		locationIntent = null;

		logWarning("location updates disabled for wid=" + widgetId);
	}


	/**
	 * Runs on the main thread through MainActivity.handler; the field is cleared whether or not
	 * the dialog was showing.
	 */
	private static void dismissProgress(Updater upd)
	{
		if((upd.progressDialog != null) && upd.progressDialog.isShowing())
		{
			upd.progressDialog.dismiss();
		}

		upd.progressDialog = null;
	}


	/**
	 * Builds alarmIntent. For a widget it is a broadcast to CWProvider with action weather_update;
	 * the data URI holding the widget id keeps each widget's PendingIntent distinct, because
	 * intents that differ only in extras match the same PendingIntent. For id 0 it targets
	 * MainActivity with a random action, so each call gives a different intent.
	 */
	private void createWeatherIntent(Context ctx)
	{
		if(widgetId > 0)
		{
			Intent intent = new Intent(ctx, CWProvider.class);
			intent.setAction("weather_update");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		}
		else  // main activity
		{
			Intent intent = new Intent(ctx, MainActivity.class);
			intent.setAction("avoiding recursion" + new Random().nextInt());
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
			alarmIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		}
	}

	/**
	 * Cancels the scheduling that belongs to the current updateMode; UPD_ALARMS returns without
	 * cancelling or logging. AlarmManager cancels by intent equality, so an intent rebuilt the
	 * same way still matches the registered repeating alarm.
	 */
	private void stopWeatherUpdates(Context ctx)
	{
		// never do anything on behalf of the main activity
		if(widgetId == 0) return;

		AlarmManager mgr;

		switch(updateMode)
		{
			case UPD_ALARMS: return;  // not used in this mode

			case UPD_WORK:
			{
				String name = "wth_upd_work_" + widgetId;
				androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(ctx);
				wm.cancelUniqueWork(name);
			}
			break;

			case UPD_REP_ALARMS:
			{
				if(alarmIntent == null) createWeatherIntent(ctx);

				mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

				mgr.cancel(alarmIntent);
				alarmIntent = null;
			}
			break;
		}

		logWarning("weather updates stopped for wid=" + widgetId);
	}


	/**
	 * Copies the stored rows into a new ArrayList. Returns null when the DAO is missing, the read
	 * throws or no rows exist, so callers fall back to fetching.
	 */
	public static ArrayList<Station> loadStationList()
	{
		List<Station> storedStations = null;

		// obtain DAO instance.
		StateDao sdao = SavedStateDatabase.getInstance().stateDao();

		// check if we have valid DAO
		if(sdao == null)
		{
			logError("load_sta_list_from_db: failed to get DAO");
			return (null);
		}

		logWarning("load_sta_list_from_db: loading");

		try
		{
			// load data from DB using DAO
			storedStations = sdao.getStations();
		} catch(Exception e)
		{
			logException(e, "load_sta_list_from_db: try removing DB");
			return (null);
		}

		// check if we have any station data
		if((storedStations == null) || (storedStations.size() == 0))
		{
			logError("load_sta_list_from_db: DAO data invalid");
			return (null);
		}

		logWarning("load_sta_list_from_db: stations_size=" + storedStations.size());

		ArrayList<Station> stations = new ArrayList<Station>();

		stations.addAll(storedStations);

		return (stations);
	}


	/**
	 * Deletes every file in the directory that holds state.db, then the directory itself. Nothing
	 * is deleted when state.db is absent, but the singleton is still cleared so the next
	 * getInstance rebuilds.
	 */
	public static void deleteDatabase()
	{
		logError("deleting database");

		try
		{
			// check whether we have a stale database
			File dbpath = App.getAppContext().getDatabasePath("state.db");
			if(dbpath.exists())
			{
				logWarning("stale database found");

				// enumerate database files
				File dbdir = dbpath.getParentFile();
				File[] dbfiles = dbdir.listFiles();

				if(dbfiles.length > 0)
				{
					for(int i = 0; i < dbfiles.length; ++i) dbfiles[i].delete();

					// remove the directory too
					dbdir.delete();
					logWarning("stale database removed");
				}
			}

			SavedStateDatabase.clearInstance();
		} catch(Exception e) {logException(e, "exception while deleting old database");}
	}


	/**
	 * Returns -1 when there is no location, no station list or no nearest station, 0 when the
	 * nearest station is the current one, and 1 after switching; StartUpdates refreshes the widget
	 * header only on 1.
	 */
	public int updateStationFromLocation(Location location)
	{
		synchronized(stateLock)
		{
			if(location == null) return (-1);

			if(stations == null) return (-1);

			Station nsta = Util.findNearestStation(stations,
				location.getLatitude(), location.getLongitude());

			if(nsta == null) return (-1);

			if((currentStation != null) &&
				(nsta.stationNumber == currentStation.stationNumber)) return (0);

			currentStation = nsta;

			logWarning("station changed to " + currentStation.stationNumber +
				" for wid=" + widgetId);

			return (1);
		}
	}

	LiveData<WeatherGroup> getWeatherLiveData()
	{
		return (weatherData);
	}

	/**
	 * Reads the static list once into a local, so a replacement by another thread cannot swap
	 * lists in the middle of the search; null when no list is loaded.
	 */
	public ArrayList<Station> findStations(String query)
	{
		ArrayList<Station> list = ru.jalremex.Updater.stations;

		if(list == null) return (null);

		return (Util.findStations(list, query));
	}

	/**
	 * Same single read of the shared list as findStations; null when no list is loaded.
	 */
	public Station findNearestStation(double latitude, double longitude)
	{
		ArrayList<Station> list = ru.jalremex.Updater.stations;

		if(list == null) return (null);

		return (Util.findNearestStation(list, latitude, longitude));
	}

	/**
	 * Full widget rebuild: binds the collection to CWService, makes the header line broadcast
	 * start_launchpad to CWProvider, sets colours and header text, and installs the template that
	 * opens ShowInfo for collection items. updateAppWidget replaces the whole view, unlike the
	 * partial update in updateWidgetHeader.
	 */
	void setupWidget(Context ctx)
	{
		// never do anything on behalf of the main activity
		if(widgetId == 0) return;

		if(appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(ctx);

		logWarning("widget_setup(): for wid=" + widgetId);

		RemoteViews views = new RemoteViews(
			ctx.getPackageName(), R.layout.collection_widget);

		// Set up the intent that starts the CWService, which will
		// provide the views for this collection.
		Intent intent = new Intent(ctx, CWService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The intent serialised into its own data URI carries the widget id extra, so each
		// widget's adapter intent is distinct and is not merged with another widget's.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(R.id.page_flipper, intent);

		Intent intent2 = new Intent(ctx, CWProvider.class);
		intent2.setAction("start_launchpad");
		intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent2.putExtra("last_clicked_pos", 0);
		intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pi = PendingIntent.getBroadcast(
			ctx, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.first_line, pi);

		views.setTextColor(R.id.w_addr, fontColor);
		views.setInt(R.id.first_line, "setBackgroundColor", backColor);

		// Without a station the header shows the connecting text when a user station is set, and
		// the location-not-known text otherwise.
		Station sta = getCurrentStation();
		views.setTextViewText(R.id.w_addr, (sta != null) ?
			sta.name : App.getResString((userStation != -1L) ? R.string.connecting : R.string.loc_unk_yet));

		Intent intent3 = new Intent(ctx, ShowInfo.class);
		intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent3.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));

		views.setPendingIntentTemplate(R.id.page_flipper, PendingIntent.getActivity(
			ctx, 0, intent3, 0));

		appWidgetManager.updateAppWidget(widgetId, views);

		logWarning("widget_setup(): done");
	}


	/**
	 * Synchronized on the updater, so two callers cannot create two handler threads or initialise
	 * twice. It builds the three requests and posts awaitWorkChain to the handler thread, so the
	 * caller itself never blocks on the chain.
	 */
	public synchronized void enqueueWork(Context ctx, int work_mask)
	{
		if(workerHandler == null)
		{
			HandlerThread hth = new HandlerThread("workers_hth " + widgetId);
			hth.start();
			workerHandler = new Handler(hth.getLooper());
		}

		Locale loc = new Locale("en", "US");

		logWarning(
			String.format(loc, "enqueue_work() entry: mask=0x%X for wid=%d", work_mask, widgetId));

		androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(ctx);

		// First call for a widget: settings are loaded and 0x22 is ORed in, setting bit 2 (forced
		// restart in StartUpdates) and bit 0x20 (header refresh in GetWeather). Example: a mask of
		// 0x10 becomes 0x32.
		if((widgetId > 0) && !initialized)
		{
			logWarning("Initialising wid=" + widgetId);
			loadSettings();
			locationRegular = false;
			weatherReady = false;
			initialized = true;
			work_mask |= 0x22;
		}

		// pruneWork drops records of finished work from WorkManager's database; it does not cancel
		// pending work.
		wm.pruneWork();

		// Every step gets the same data, and each worker reads only its own bits of the mask.
		androidx.work.Data wd = new androidx.work.Data.Builder().putInt(
			"work_mask", work_mask).putInt("widget_id", widgetId).build();

		String name;

		// create "get_fsl" work request. Network constraint is only
		// needed when reloading while station list is not available yet.
		name = String.format(loc, "%s [%d]", "fsl_work", widgetId);
		// With a linear 30-second backoff, a GetFsl that returns retry runs again after 30, 60, 90
		// seconds and so on, while the handler thread keeps waiting.
		androidx.work.OneTimeWorkRequest.Builder fsl_builder = new androidx.work.OneTimeWorkRequest.Builder
			(GetFsl.class).addTag(name).
			setBackoffCriteria(androidx.work.BackoffPolicy.LINEAR, 30, java.util.concurrent.TimeUnit.SECONDS).setInputData(wd);

		if(((work_mask & 1) != 0) &&
			(stations == null))
			fsl_builder.setConstraints(networkConstraints);

		// work item for starting location and weather updates etc.
		name = String.format(loc, "%s [%d]", "upd_work", widgetId);
		androidx.work.OneTimeWorkRequest.Builder upd_builder = new androidx.work.OneTimeWorkRequest.Builder
			(StartUpdates.class).addTag(name).setInputData(wd);

		// "Get weather" work item initial request.
		name = String.format(loc, "%s [%d]", "wth_work", widgetId);
		androidx.work.OneTimeWorkRequest.Builder wth_builder = new androidx.work.OneTimeWorkRequest.Builder
			(GetWeather.class).addTag(name).setInputData(wd);

		// network constraint is used for forced updates
		if((work_mask & 4) != 0)
		{
			wth_builder.setConstraints(networkConstraints);
		}

		// build requests from builders
		androidx.work.OneTimeWorkRequest fsl_request = fsl_builder.build();
		androidx.work.OneTimeWorkRequest upd_request = upd_builder.build();
		androidx.work.OneTimeWorkRequest wth_request = wth_builder.build();

		// Enqueue the chain on the handler thread, which then waits
		// until the chain notifies it of completion.
		final int wid = widgetId;

		// The id is copied into a final local for the lambda.
		Runnable r = () -> awaitWorkChain(wm, fsl_request, upd_request, wth_request, wid);

		// post returns false once the looper has quit, as after deleteUpdater; the result is only
		// logged.
		boolean b = workerHandler.post(r);
		logWarning("works enqueued = " + b + " for wid=" + widgetId);
	}

	/**
	 * Linear search by code under stateLock. Returns false for a missing list, a negative code or
	 * an unknown code, leaving currentStation unchanged.
	 */
	public boolean setStationByCode(long station_code)
	{
		synchronized(stateLock)
		{
			if((stations == null) || (station_code < 0))
			{
				return (false);  // error setting
			}

			for(int i = 0; i < stations.size(); ++i)
			{
				Station sta = stations.get(i);

				if(sta.stationNumber == station_code)
				{
					currentStation = sta;

					logWarning("station code changed to " + currentStation.stationNumber +
						" for wid=" + widgetId);

					return (true);
				}
			}

			// station code not found in the station list
			logError("internal error: trying to set unknown station code " + station_code);

			return (false);  // error setting
		}
	}

	public Station getCurrentStation()
	{
		synchronized(stateLock)
		{
			return (currentStation);
		}
	}

	/**
	 * Requests fused location updates delivered as location_update broadcasts to CWProvider, with
	 * the widget id in the data URI. Before a station is known locationRegular is false, giving a
	 * 20000 ms interval and a "started" log; once it is true, locationIntervalMs is used and the
	 * log says "restarted".
	 */
	void startLocationUpdates(Context ctx)
	{
		// never start anything on behalf of the main activity
		if(widgetId == 0) return;

		// use a short interval unless regular updates were requested
		long interval = locationRegular ? locationIntervalMs : 20000L;
		boolean first_time = !locationRegular;
		LocationRequest request = createLocationRequest(interval);

		if(locationClient == null)
			locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(ctx);

		if(locationClient == null)
		{
			logError("null loc_client in start_location_updates()");
			return;
		}

		try
		{
			// Without location permission nothing is requested and nothing is logged.
			if(!Util.lacksLocationPermission())  // we have permission
			{
				if(widgetId > 0)
				{
					Intent intent = new Intent(ctx, ru.jalremex.CWProvider.class);
					intent.setAction("location_update");
					intent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));

					locationIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
				}


				locationClient.requestLocationUpdates(request, locationIntent).
					addOnCompleteListener(task -> onLocationStarted(first_time, interval, task));
			}
		} catch(SecurityException e)
		{
			logException(e, "exception in start_location_updates()");
		}
	}

	/**
	 * Returns a new Station built from the current one while the lock is held, or null if none is
	 * set.
	 */
	public Station getCurrentStationCopy()
	{
		synchronized(stateLock)
		{
			if(currentStation == null) return (null);

			return (new Station(currentStation));
		}
	}

	/**
	 * Schedules periodic weather refreshes for the current updateMode. Before the first weather
	 * arrives the interval is 900000 ms (15 minutes); afterwards it is weatherIntervalMs, e.g.
	 * 3600000 ms with the default setting.
	 */
	void startWeatherUpdates(Context ctx)
	{
		// never start anything on behalf of the main activity
		if(widgetId == 0) return;

		// use a fixed interval until first weather data arrival
		long interval = weatherReady ? weatherIntervalMs : 900000L;

		try
		{
			AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			String msg;
			long exact_time;

			if(alarmIntent == null) createWeatherIntent(ctx);

			switch(updateMode)
			{
				case UPD_ALARMS:
				{
					// One-shot alarm, so a later call must schedule the next one; the fire time is
					// logged as HH:mm:ss, and this case returns before the shared log below.
					exact_time = System.currentTimeMillis() + interval;
					mgr.set(AlarmManager.RTC_WAKEUP, exact_time, alarmIntent);

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", new Locale("en", "US"));
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(exact_time);
					String tstr = sdf.format(c.getTime());
					logWarning("weather update at " + tstr + " scheduled for wid=" + widgetId);

					return;
				}

				case UPD_REP_ALARMS:
				{
					// Cancels and rebuilds the intent, then starts at the current time, so the
					// first refresh fires at once and later ones repeat inexactly by interval.
					stopWeatherUpdates(ctx);  // remove alarms just in case
					createWeatherIntent(ctx);
					mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
						interval, alarmIntent);

					msg = "weather updates " + (weatherReady ? "re" : "") + "started for wid=" +
						widgetId + " at " + (interval / 1000) + " sec intervals";
				}
				break;

				case UPD_WORK:
				{
					scheduleWeatherWork(ctx, interval);
					msg = "weather updates " + (weatherReady ? "re" : "") + "started for wid=" +
						widgetId + " at " + (interval / 1000) + " sec intervals";
				}
				break;

				default: return;
			}

			logWarning(msg);
		} catch(Exception e)
		{
			logException(e, "exception in start_weather_updates");
		}
	}

	// activity life cycle callback listeners
	@androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
	public void connect()
	{
		// Only records the state of the observed lifecycle; no work is started or stopped here.
		activityStarted = true;
		logWarning("MainActivity started");
	}

	public WeatherGroup getCurrentWeather() {return (currentWeather);}

	@androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
	public void disconnect()
	{
		activityStarted = false;
		logWarning("MainActivity stopped");
	}


	/**
	 * Read under stationsLock; false for a missing or empty list.
	 */
	public boolean hasStations()
	{
		synchronized(stationsLock)
		{
			return ((stations != null) && (stations.size() != 0));
		}
	}


	/**
	 * Returns the source field of the current weather, or null before any weather exists.
	 */
	public String getStationName()
	{
		WeatherGroup weather = currentWeather;

		if(weather == null) return (null);

		return (weather.source);
	}


	/**
	 * Reads this widget's preferences file. Colours are parsed as hex through Long because values
	 * such as 80000080 exceed the int range; the int cast keeps the low 32 bits as ARGB. If one
	 * colour fails to parse, it and the colours after it keep their previous values. Intervals are
	 * stored in seconds, so the defaults 1800 and 3600 give 1800000 and 3600000 ms.
	 */
	public void loadSettings()
	{
		// never do anything on behalf of the main activity
		if(widgetId == 0) return;

		Context ctx = App.getAppContext();

		SharedPreferences prefs = ctx.getSharedPreferences
			("prefs_wid_" + widgetId, Context.MODE_PRIVATE);

		logWarning("reading settings for wid=" + widgetId);

		try
		{
			backColor = (int)Long.parseLong(prefs.getString(
				"wd_back_colour", "80000080"), 16);

			backColor2 = (int)Long.parseLong(prefs.getString(
				"wd_back_colour2", "80000080"), 16);

			fontColor = (int)Long.parseLong(
				prefs.getString("wd_font_colour", "FFFFFF00"), 16);

		} catch(Exception e)
		{
			logException(e, "error parsing colour settings");
		}

		// seconds
		locationIntervalMs = prefs.getInt("loc_update_interval", 1800) * 1000;

		// seconds
		weatherIntervalMs = prefs.getInt("wth_update_interval", 3600) * 1000;

		userStation = prefs.getLong("user_station", -1L);
		weeklyForecast = prefs.getBoolean("weekly_forecast", false);
		lightTheme = prefs.getBoolean("light_theme", true);
		weekdays = prefs.getBoolean("weekdays", false);
		showSun = prefs.getBoolean("show_sun", true);
	}

	/**
	 * Without location permission it stores a fixed user station in the preferences and reloads
	 * settings, so weather follows that station; with permission it returns early when weather is
	 * already known. Then it enqueues mask 36 (0x24): bit 4 forces a network fetch and bit 0x20
	 * refreshes the header.
	 */
	public void setDefaultStation()
	{
		// never do anything on behalf of the main activity
		if(widgetId == 0) return;

		Context ctx = App.getAppContext();

		if(Util.lacksLocationPermission())
		{
			SharedPreferences prefs = ctx.getSharedPreferences
				("prefs_wid_" + widgetId, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("user_station", 1659L);
			editor.apply();
			loadSettings();
		}
		else
		{
			if(currentWeather != null) return;
		}

		enqueueWork(ctx, 36);
	}

	/**
	 * Flattens the current, hourly and daily items into one list and replaces this widget's
	 * weather rows, then replaces its internals row with the current station code and the capture
	 * time. The internals row is written only after the weather save succeeds and only when a
	 * station is known.
	 */
	public void saveStateToDb()
	{
		if(widgetId < 0) return;


		logWarning("save_state_to_db entry, wid=" + widgetId);

		// obtain DAO instance.
		StateDao sdao = SavedStateDatabase.getInstance().stateDao();

		// check if we have valid DAO
		if(sdao == null)
		{
			logError("save_state_to_db: failed to get DAO");
			return;
		}

		// check if we have any weather data in memory
		if(currentWeather == null)
		{
			logError("save_state_to_db: weather unknown");
			return;
		}

		List<WeatherInfo> weather = new ArrayList<WeatherInfo>();

		if(currentWeather.current != null) weather.add(currentWeather.current);
		if(currentWeather.hourlyItems != null) weather.addAll(currentWeather.hourlyItems);
		if(currentWeather.dailyItems != null) weather.addAll(currentWeather.dailyItems);

		if(weather.size() == 0)
		{
			logError("save_state_to_db: no weather info");
			return;
		}

		try
		{

			// drop everything what we have already for this wid
			sdao.deleteWeather(widgetId);
		} catch(Exception e)
		{
			logException(e, "save_state_to_db: exception");
			return;
		}

		try
		{
			// save data into DB using DAO
			sdao.saveWeather(weather);
		} catch(Exception e)
		{
			logException(e, "save_state_to_db: exception");
			return;
		}

		logWarning("save_state_to_db: saved " + weather.size() + " weather records");

		// time when the state is captured
		long ts = System.currentTimeMillis();
		Station station = getCurrentStation();

		if(station == null)
		{
			logError("save_state_to_db: no station info");
			return;
		}

		// drop everything what we have already for this wid
		sdao.deleteInternals(widgetId);
		sdao.saveInternals(new WidgetState(widgetId, station.stationNumber, ts));

		logWarning("save_state_to_db: saved internals");
	}


	/**
	 * Restores the station list and this widget's weather from the database, returning true only
	 * when every check passes. The saved state is accepted only within four times the larger
	 * interval: with 1800000 and 3600000 ms that is 14400000 ms, four hours.
	 */
	public boolean loadStateFromDb()
	{
		if(widgetId < 0) return (false);

		synchronized(stationsLock)
		{
			// have to do that unless we have station list loaded
			if((stations == null) || (stations.size() == 0))
			{
				logWarning("load_state_from_db: station list unavailable...");

				ArrayList<Station> storedStations = loadStationList();
				if(storedStations != null)
				{
					stations = storedStations;
					logWarning("load_state_from_db: station list loaded");
				}
				else
				{
					logError("load_state_from_db: failed to load station list");
					return (false);
				}
			}
		}

		// obtain DAO instance.
		StateDao sdao = SavedStateDatabase.getInstance().stateDao();

		// check if we have valid DAO
		if(sdao == null)
		{
			logError("load_state_from_db: failed to get DAO");
			return (false);
		}

		logWarning("load_state_from_db loading, wid=" + widgetId);

		List<WidgetState> internals = null;
		List<WeatherInfo> weather = null;

		try
		{
			// load data from DB using DAO
			internals = sdao.getInternals(widgetId);
		} catch(Exception e)
		{
			logException(e, "load_state_from_db: exception getting internals");
			return (false);
		}

		// check if we have any station data
		if((internals == null) || (internals.size() == 0))
		{
			logError("load_state_from_db: DAO data invalid: " +
				((internals == null) ? "internals=null" : "internals_size=0"));
			return (false);
		}

		long sta_code = internals.get(0).stationCode;
		long ts = internals.get(0).updateTime;

		long interval = Math.max(locationIntervalMs, weatherIntervalMs);

		long diff = System.currentTimeMillis() - ts;

		if(diff > interval * 4)  // can state be treated recent?
		{
			logError("load_state_from_db: saved data too old, diff=" + (diff / 1000) + " sec");
			return (false);
		}

		// see if we can use saved state
		synchronized(stateLock)
		{
			// A different current station makes the saved weather obsolete, so both of this
			// widget's rows are deleted.
			if((currentStation != null) && (sta_code != currentStation.stationNumber))
			{
				// station changed, saved weather is obsolete.
				sdao.deleteWeather(widgetId);
				sdao.deleteInternals(widgetId);

				logError("load_state_from_db: current station code " +
					"doesn't match the one saved in DB");

				return (false);
			}

			// Cleared before matching, so a code missing from the list leaves it null and the
			// failure branch runs.
			currentStation = null;

			// try matching station with the one saved previously
			for(int i = 0; i < stations.size(); ++i)
			{
				if(stations.get(i).stationNumber == sta_code)
				{
					currentStation = stations.get(i);
					break;
				}
			}

			// failed to find the station previously used in
			// station list we've just loaded.
			if(currentStation == null)
			{
				// no current station
				currentWeather = null;

				logError("load_state_from_db: no current station");
				return (false);
			}
		}

		// getting this far means saved state was good enough,
		// so we'll see if we can actually load weather too
		try
		{
			// load data from DB using DAO
			weather = sdao.getWeather(widgetId);
		} catch(Exception e)
		{
			logException(e, "load_state_from_db: exception getting weather");
			return (false);
		}

		if((weather == null) || (weather.size() == 0))
		{
			logError("load_state_from_db: DAO data invalid: " +
				((weather == null) ? "weather=null" : "weather_size=0"));

			return (false);
		}

		logWarning("load_state_from_db: weather_size=" + weather.size() +
			", internals_size=" + internals.size());

		// Items are placed in the group by their type; types without a case are dropped.
		currentWeather = new WeatherGroup();

		currentWeather.hourlyItems = new ArrayList<WeatherInfo>();
		currentWeather.dailyItems = new ArrayList<WeatherInfo>();

		for(int i = 0; i < weather.size(); ++i)
		{
			WeatherInfo item = weather.get(i);

			switch(item.getType())
			{
				case WeatherInfo.INFOTYPE_HOURLY:
					currentWeather.current = item;
					break;

				case WeatherInfo.INFOTYPE_METAR:
					currentWeather.hourlyItems.add(item);
					break;

				case WeatherInfo.INFOTYPE_WEEKLY:
					currentWeather.dailyItems.add(item);
					break;

				default:
					break;
			}
		}

		// mimic actual weather data state
		if(currentWeather.hourlyItems.size() == 0) currentWeather.hourlyItems = null;
		if(currentWeather.dailyItems.size() == 0) currentWeather.dailyItems = null;

		currentWeather.timestamp = currentStation.stationNumber;

		logWarning("load_state_from_db: current station code=" + currentStation.stationNumber);

		return (true);
	}


	/**
	 * Last step of the chain. Once it has found the updater, each of its return paths calls
	 * finishWorkChain, so the handler thread always resumes after this step.
	 */
	public static class GetWeather extends androidx.work.Worker
	{
		@androidx.annotation.Keep

		public GetWeather(Context ctx, androidx.work.WorkerParameters wp)
		{
			super(ctx, wp);
			logWarning("GetWth::GetWth() -- " + wp.getId());
		}

		/**
		 * Reopens the activity named by restartPosition, then resets it so a later weather update
		 * does not open it again.
		 */
		private static void restartActivity(Context ctx, Updater upd)
		{
			Intent intent;

			if(upd.restartPosition >= 0)
			{
				if(upd.restartPosition == 0)
				{
					intent = new Intent(ctx, LaunchPad.class);
					logWarning("get_weather task: restarting LaunchPad for wid=" + upd.widgetId);
				}
				else
				{
					intent = new Intent(ctx, ShowInfo.class);

					intent.putExtra("current_position", upd.restartPosition - 1);

					logWarning("get_weather task: restarting ShowInfo for wid=" +
						upd.widgetId + ", pos=" + upd.restartPosition);
				}

				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, upd.widgetId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				upd.restartPosition = -1;  // prevent multiple invocation

				ctx.startActivity(intent);
			}
		}

		@Override
		public void onStopped()
		{
			logWarning("get_weather: ONSTOPPED");
		}

		@Override
		public androidx.work.ListenableWorker.Result doWork()
		{
			Context ctx = getApplicationContext();
			androidx.work.Data inp = getInputData();
			int wid = inp.getInt("widget_id", 0);

			Updater upd = getUpdater(wid);

			if(upd == null)
			{
				logError("get_weather: no updater for " + wid);
				return (androidx.work.ListenableWorker.Result.failure());
			}

			long ts = System.currentTimeMillis();

			int work_mask = inp.getInt("work_mask", 0);
			boolean forced_update = (work_mask & 4) != 0;
			boolean display_status = (work_mask & 0x10) != 0;
			boolean sta_changed = (work_mask & 0x20) != 0;
			boolean check_time = (work_mask & 8) != 0;

			logWarning("entering get_weather task for wid=" + wid +
				": forced_update=" + forced_update + ", check_time=" + check_time +
				", upd_notify=" + display_status + ", sta_changed=" + sta_changed);

			// Example: with weatherIntervalMs 3600000 the limit is 900000 ms, so a request 600000
			// ms after the last fetch is ignored and one after 1000000 ms goes ahead. The skip
			// applies only when weatherReady is true.
			if(check_time)
			{
				// a quarter of the weather interval once weather is known
				long max_interval = upd.weatherReady ?
					(upd.weatherIntervalMs / 4) : 225000L;

				// time since the last weather update
				long delta = ts - upd.lastWeatherTime;

				if((delta < max_interval) && upd.weatherReady)
				{
					logWarning("too early weather update request after " +
						(delta / 1000) + " sec, ignored for wid=" + wid);

					finishWorkChain(upd, null);
					return (androidx.work.ListenableWorker.Result.success());
				}
			}

			// Unless forced, recent saved state is used instead of a fetch; the first success also
			// moves scheduling off the 15-minute start interval.
			if(!forced_update && upd.loadStateFromDb())
			{
				logWarning("get_weather task: weather loaded from DB for wid=" + wid);

				if(!upd.weatherReady)
				{
					upd.weatherReady = true;
					upd.startWeatherUpdates(ctx);
				}

				// notify weather widget, updating the header if station changed.
				upd.notifyWidget(ctx, sta_changed);

				// restart the activity if requested
				restartActivity(ctx, upd);

				if(display_status) Util.showToastResource(R.string.data_updated);

				finishWorkChain(upd, null);
				return (androidx.work.ListenableWorker.Result.success());
			}

			Station sta = upd.getCurrentStation();

			// No station yet: without a user station the chain ends with an error message, and
			// otherwise the user station becomes current before fetching.
			if(sta == null)  // no current station yet
			{
				if(upd.userStation == -1L)
				{
					logError("get_weather task: station unknown yet for wid=" + wid);
					finishWorkChain(upd, App.getResString(R.string.err_exception));
					return (androidx.work.ListenableWorker.Result.success());
				}

				// set user station as current
				if(!upd.setStationByCode(upd.userStation))
				{
					logError("get_weather task: updateCurrentStationByCode failed for " +
						upd.userStation + ", wid=" + wid);

					finishWorkChain(upd, null);
					return (androidx.work.ListenableWorker.Result.success());
				}

				sta = upd.getCurrentStation();

				if(sta == null)  // internal error
				{
					logError("get_weather task: internal error for wid=" + wid);

					finishWorkChain(upd, null);

					if(display_status) Util.showToastResource(R.string.no_crimea);

					return (androidx.work.ListenableWorker.Result.success());
				}
			}

			WeatherGroup wth = null;

			try
			{
				wth = Util.getWeather(sta, upd);

				if(wth == null)
				{
					logError("get_weather task: null weather received: connection problem? wid=" + wid);

					if(display_status) Util.showToastResource(R.string.no_crimea);

					finishWorkChain(upd, null);
					return (androidx.work.ListenableWorker.Result.success());
				}
			} catch(Exception e)
			{
				logException(e, "get_weather task: exception in getWeather() for wid=" + wid);

				if(display_status) Util.showToastResource(R.string.no_crimea);

				finishWorkChain(upd, null);
				return (androidx.work.ListenableWorker.Result.success());
			}


			// Weather, time and the database save happen under dataLock, so another worker cannot
			// replace currentWeather during the save.
			synchronized(upd.dataLock)
			{
				upd.currentWeather = wth;
				upd.lastWeatherTime = ts;

				upd.saveStateToDb();
			}

			// notify weather widget
			upd.notifyWidget(ctx, sta_changed);

			if(display_status)
			{
				logWarning("get_weather task: toast displayed");
				Util.showToastResource(R.string.data_updated);
			}


			// restart the activity if requested
			restartActivity(ctx, upd);

			// The first fetched weather moves scheduling from the 15-minute start interval to
			// weatherIntervalMs.
			if(!upd.weatherReady)
			{
				upd.weatherReady = true;
				upd.startWeatherUpdates(ctx);
			}

			logWarning("get_weather task: complete for wid=" + wid);
			finishWorkChain(upd, null);
			return (androidx.work.ListenableWorker.Result.success());
		}
	}

	/**
	 * Middle step of the chain. It picks the station from the user's choice or from location and
	 * starts the scheduling; on success it leaves finishWorkChain to GetWeather, which runs next.
	 */
	public static class StartUpdates extends androidx.work.Worker
	{
		@androidx.annotation.Keep

		public StartUpdates(Context ctx, androidx.work.WorkerParameters wp)
		{
			super(ctx, wp);
			logWarning("StartUp::StartUp() -- " + wp.getId());
		}

		/**
		 * Listener for the fused provider's last location. On success it broadcasts the
		 * coordinates to CWProvider as a location_update; on failure it asks LocationManager for
		 * one network fix delivered to the same action.
		 */
		private static void onLocationResult(int wid, Context ctx,
			Updater upd, com.google.android.gms.tasks.Task task)
		{
			if(task != null && task.isSuccessful() && task.getResult() != null)
			{
				logWarning("start_updates: onComplete()/FLP succeeded for wid=" + wid);
				Location loc = (Location)task.getResult();

				if((loc != null) && (wid > 0))
				{
					Intent intent = new Intent(ctx, CWProvider.class);
					intent.setAction("location_update");
					intent.putExtra("coords", new double[] {loc.getLatitude(), loc.getLongitude()});
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
					ctx.sendBroadcast(intent);
				}

				return;
			}

			// fall back to a single network location update
			logError("start_updates: onComplete()/FLP failed for wid=" + wid);

			// the main activity (id 0) takes no location fixes
			if((wid > 0) && (locationManager != null) && locationManager.isProviderEnabled(
				LocationManager.NETWORK_PROVIDER))
			{
				// A random request code makes getBroadcast create a new PendingIntent rather than
				// return an existing one.
				int filter_id = new Random().nextInt();

				if(wid > 0)
				{
					Intent intent = new Intent(ctx, CWProvider.class);
					intent.setAction("location_update");
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
					upd.singleUpdateIntent = PendingIntent.getBroadcast(ctx, filter_id, intent, 0);
				}

				locationManager.requestSingleUpdate(
					LocationManager.NETWORK_PROVIDER, upd.singleUpdateIntent);
			}
		}

		@Override
		public void onStopped()
		{
			logWarning("start_updates: ONSTOPPED");
		}

		@Override
		public androidx.work.ListenableWorker.Result doWork()
		{
			Context ctx = getApplicationContext();
			androidx.work.Data inp = getInputData();
			int wid = inp.getInt("widget_id", 0);

			Updater upd = getUpdater(wid);

			if(upd == null)
			{
				logError("start_updates: no updater for wid=" + wid);
				return (androidx.work.ListenableWorker.Result.failure());
			}

			int work_mask = inp.getInt("work_mask", 0);
			boolean forced_restart = (work_mask & 2) != 0;

			logWarning("entering start_updates task for wid=" + wid + ": forced_restart=" +
				forced_restart + ", user_station=" + upd.userStation);

			// User station set: location tracking is not needed, so it is stopped, and a forced
			// restart clears the weather and reapplies the station before weather scheduling
			// restarts.
			if(upd.userStation != -1L)  // user station is set
			{
				if(!upd.locationStopped)
				{
					upd.stopLocationUpdates(ctx);
					upd.locationStopped = true;
				}

				if(forced_restart)
				{
					synchronized(upd.dataLock)
					{
						upd.currentWeather = null;
					}

					if(!upd.setStationByCode(upd.userStation))
					{
						logError("Internal error: failed to set station code=" +
							upd.userStation + " for wid=" + wid);

						finishWorkChain(upd, App.getResString(R.string.err_exception));
						return (androidx.work.ListenableWorker.Result.failure());
					}
				}

				if((upd.alarmIntent == null) || forced_restart)
				{
					upd.weatherReady = false;  // use minimum intervals for weather update
					upd.startWeatherUpdates(ctx);
				}

				return (androidx.work.ListenableWorker.Result.success());
			}

			// Without permission it still returns success, so GetWeather runs and can use a user
			// station or end the chain.
			if(Util.lacksLocationPermission())
			{
				logWarning("start_updates: no permissions so far");
				return (androidx.work.ListenableWorker.Result.success());
			}

			// we have permissions
			upd.locationStopped = false;

			// A known station needs only the regular location interval and the start weather
			// interval.
			Station station = upd.getCurrentStation();

			if(station != null)
			{
				logWarning("start_updates: station known already for wid=" + wid);

				if((upd.locationIntent == null) || forced_restart)
				{
					upd.locationRegular = true;  // use regular interval
					upd.startLocationUpdates(ctx);
				}

				if((upd.alarmIntent == null) || forced_restart)
				{
					upd.weatherReady = false;  // use minimum intervals for weather update
					upd.startWeatherUpdates(ctx);
				}

				return (androidx.work.ListenableWorker.Result.success());
			}

			try
			{
				if(locationManager == null)
					locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

				Location loc = null;

				// The network provider's last fix is tried first and the GPS fix second, and only
				// when the network provider is enabled.
				if((locationManager != null) && locationManager.isProviderEnabled(
					LocationManager.NETWORK_PROVIDER))
				{
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					if(loc == null)
					{
						loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}

				if(loc != null)
				{
					logWarning("start_updates: getLastKnownLocation() succeeded for wid=" + wid);

					int result = upd.updateStationFromLocation(loc);

					// A usable last fix sets the station now, so location tracking can start at
					// the regular interval.
					if(result != -1)
					{
						// update widget header if station changes
						if((wid != 0) && (result == 1)) upd.updateWidgetHeader(ctx);

						upd.locationRegular = true;  // start with regular intervals right now
						upd.startLocationUpdates(ctx);

						if((upd.alarmIntent == null) || forced_restart)
						{
							upd.weatherReady = false;  // use minimum intervals for weather update
							upd.startWeatherUpdates(ctx);
						}

						return (androidx.work.ListenableWorker.Result.success());
					}
				}

				if(locationClient == null)
					locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(ctx);


				// Asynchronous: doWork continues and returns before the listener runs, and the
				// listener delivers any location by broadcast.
				locationClient.getLastLocation().addOnCompleteListener(task -> onLocationResult(wid, ctx, upd, task));
			} catch(SecurityException e)
			{
				logException(e, "start_updates: security exception for wid=" + wid);

				finishWorkChain(upd, App.getResString(R.string.err_exception));
				return (androidx.work.ListenableWorker.Result.failure());
			} catch(Exception e)
			{
				logException(e, "start_updates: exception for wid=" + wid);
				finishWorkChain(upd, App.getResString(R.string.err_exception));
				return (androidx.work.ListenableWorker.Result.failure());
			}

			// No station from a last fix: start location updates at the short interval so a
			// station is found quickly.
			if((upd.locationIntent == null) || forced_restart)
			{
				upd.locationRegular = false;  // use minimum interval
				upd.startLocationUpdates(ctx);
			}

			if((upd.alarmIntent == null) || forced_restart)
			{
				upd.weatherReady = false;  // use minimum intervals for weather update
				upd.startWeatherUpdates(ctx);
			}

			return (androidx.work.ListenableWorker.Result.success());
		}
	}


	/**
	 * First step of the chain: makes the shared station list available, from memory, then the
	 * database, then a fetch.
	 */
	public static class GetFsl extends androidx.work.Worker
	{
		@androidx.annotation.Keep

		public GetFsl(Context ctx, androidx.work.WorkerParameters wp)
		{
			super(ctx, wp);
			logWarning("GetFsl::GetFsl() -- " + wp.getId());
		}

		@Override
		public void onStopped()
		{
			logWarning("fsl_task: ONSTOPPED");
		}

		@Override
		public androidx.work.ListenableWorker.Result doWork()
		{
			androidx.work.Data inp = getInputData();
			int wid = inp.getInt("widget_id", 0);

			Updater upd = getUpdater(wid);

			if(upd == null)
			{
				logError("fsl_task: no updater for " + wid);
				return (androidx.work.ListenableWorker.Result.failure());
			}

			int work_mask = inp.getInt("work_mask", 0);
			boolean forced_update = (work_mask & 1) != 0;

			logWarning("entering fsl_task for wid=" + wid +
				": forced_update=" + forced_update);

			// Unless a reload is forced, memory and then the database are tried under
			// stationsLock, so two workers do not load the list at once.
			if(!forced_update)
			{
				synchronized(stationsLock)  // mainly for hasStations()
				{
					if(stations != null)  // got it already in memory
					{
						logWarning("fsl_task: station list known already for wid=" + wid);
						return (androidx.work.ListenableWorker.Result.success());
					}

					// try restoring saved station list from DB
					ArrayList<Station> storedStations = loadStationList();

					if(storedStations != null)
					{
						stations = storedStations;
						logWarning("fsl_task: station list restored from DB for wid=" + wid);
						return (androidx.work.ListenableWorker.Result.success());
					}
				}
			}

			ArrayList<Station> fetchedStations = null;

			try
			{
				// A null result returns retry, so WorkManager runs this step again with the
				// backoff set in enqueueWork and the rest of the chain waits.
				fetchedStations = Util.getStations(forced_update);
				if(fetchedStations == null)
				{
					// signal the problem and retry the work later.
					logError("fsl_task: attempt failed: connection problem? wid=" + wid);
					return (androidx.work.ListenableWorker.Result.retry());
				}
			} catch(Exception e)
			{
				logException(e, "fsl_task: exception in wait() for wid=" + wid);
				finishWorkChain(upd, App.getResString(R.string.err_read_sta));
				return (androidx.work.ListenableWorker.Result.failure());
			}

			synchronized(stationsLock)
			{
				stations = fetchedStations;
			}

			logWarning("fsl_task completed for wid=" + wid);
			return (androidx.work.ListenableWorker.Result.success());
		}
	}

	/**
	 * Run by the periodic work from scheduleWeatherWork. It sends the same weather_update
	 * broadcast, with the same data URI, as the alarm intent, so both scheduling modes reach the
	 * same provider handler.
	 */
	public static class WeatherUpdater extends androidx.work.Worker
	{
		@androidx.annotation.Keep

		public WeatherUpdater(Context ctx, androidx.work.WorkerParameters wp)
		{
			super(ctx, wp);
			logWarning("WeatherUpdater::WeatherUpdater() -- " + wp.getId());
		}

		@Override
		public androidx.work.ListenableWorker.Result doWork()
		{
			Context ctx = getApplicationContext();
			androidx.work.Data inp = getInputData();
			int wid = inp.getInt("widget_id", 0);

			// send broadcast to update the weather
			Intent intent = new Intent(ctx, CWProvider.class);
			intent.setAction("weather_update");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			intent.setData(Uri.fromParts("content", String.valueOf(wid), null));
			ctx.sendBroadcast(intent);
			logWarning("weather_updater: sending broadcast for wid=" + wid);

			return (androidx.work.ListenableWorker.Result.success());
		}
	}


	/**
	 * Scheduled every 12 hours by enqueueDummyWork; it only logs and reports success.
	 */
	public static class DummyWorker extends androidx.work.Worker
	{
		public DummyWorker(Context ctx, androidx.work.WorkerParameters wp)
		{
			super(ctx, wp);
		}

		@Override
		public androidx.work.ListenableWorker.Result doWork()
		{
			logWarning("triggering onUpdate workaround");
			return (androidx.work.ListenableWorker.Result.success());
		}
	}

}
