package ru.jalremex;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

import ru.jalremex.weather.WeatherLog;

/**
 * The station widget: one Updater per widget id does the work; this provider starts it and turns
 * the broadcasts the app sends to it into Updater calls.
 */
public class CWProvider extends AppWidgetProvider
{
	private static final String TAG = "ru.jalremex:CWProvider";

	/**
	 * Main-thread handler that Updater posts to; created by the first broadcast.
	 */
	public static Handler handler = null;

	/**
	 * The widget id of a broadcast: the extra, or else the data URI "content:<id>" that the
	 * location updates' intent carries alone.
	 */
	private static int getWidgetId(Intent intent)
	{
		int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		if((wid == AppWidgetManager.INVALID_APPWIDGET_ID) && (intent.getData() != null))
		{
			try
			{
				wid = Integer.parseInt(intent.getData().getSchemeSpecificPart());
			} catch(NumberFormatException e)
			{
				WeatherLog.logException(e, TAG, "bad widget data " + intent.getData());
			}
		}

		return (wid);
	}

	/**
	 * The location of a "location_update": the "coords" extra of StartUpdates, a fused location
	 * result, or a single LocationManager update; null when none is there.
	 */
	private static Location getLocation(Intent intent)
	{
		double[] coords = intent.getDoubleArrayExtra("coords");

		if((coords != null) && (coords.length == 2))
		{
			Location loc = new Location("coords");
			loc.setLatitude(coords[0]);
			loc.setLongitude(coords[1]);
			return (loc);
		}

		if(LocationResult.hasResult(intent))
			return (LocationResult.extractResult(intent).getLastLocation());

		return ((Location)intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
	}

	/**
	 * A new location moves the widget to the nearest station; a change fetches its weather and
	 * redraws the header (0x24). The first fix also switches location updates to the regular
	 * interval. A widget with a user station ignores a late fix, as StartUpdates stops its updates.
	 */
	private static void onLocationUpdate(Context ctx, Updater upd, Intent intent)
	{
		if(upd.userStation != -1L) return;

		int result = upd.updateStationFromLocation(getLocation(intent));

		WeatherLog.logWarning(TAG, "location update for wid=" + upd.widgetId + ": result=" + result);

		if(result == -1) return;

		if(!upd.locationRegular)
		{
			upd.locationRegular = true;
			upd.startLocationUpdates(ctx);
		}

		if(result == 1) upd.enqueueWork(ctx, 0x24);
	}

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		if(handler == null) handler = new Handler(Looper.getMainLooper());

		String action = intent.getAction();

		if((action == null) || action.startsWith("android.appwidget.action."))
		{
			super.onReceive(ctx, intent);
			return;
		}

		int wid = getWidgetId(intent);

		WeatherLog.logWarning(TAG, "onReceive(): " + action + " for wid=" + wid);

		if(action.equals("start_launchpad"))
		{
			Intent lp = new Intent(ctx, LaunchPad.class);
			lp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			ctx.startActivity(lp);
			return;
		}

		// creates the updater anew when the app's process was restarted
		Updater upd = Updater.getOrCreateUpdater(wid, true, null);

		if(upd == null)
		{
			WeatherLog.logError(TAG, "no updater for wid=" + wid + ", " + action + " ignored");
			return;
		}

		switch(action)
		{
			case "notify_permissions":
				upd.setDefaultStation();
				break;

			// alarms and WeatherUpdater: fetch, unless too early (4 | 8); a one-shot alarm sets
			// the next one
			case "weather_update":
				upd.enqueueWork(ctx, 0x0C);
				if(upd.updateMode == Updater.UpdateMode.UPD_ALARMS) upd.startWeatherUpdates(ctx);
				break;

			case "location_update":
				onLocationUpdate(ctx, upd, intent);
				break;

			// LaunchPad's update now: forced fetch, with the toast when asked
			case "data_update":
				upd.enqueueWork(ctx, 4 | (intent.getBooleanExtra("should_notify_data_updated", false) ? 0x10 : 0));
				break;

			// LaunchPad (0) or ShowInfo (position + 1) found no updater: GetWeather reopens it
			case "restart_required":
				upd.restartPosition = intent.getIntExtra("last_clicked_pos", 0);
				upd.enqueueWork(ctx, 0);
				break;

			default:
				WeatherLog.logError(TAG, "unknown action " + action);
				break;
		}
	}

	/**
	 * Creates the missing updaters, keeps the dummy work that stops WorkManager's component
	 * toggling from retriggering this, then loads each widget's state (checking the time, 8) and
	 * draws it.
	 */
	@Override
	public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids)
	{
		WeatherLog.logWarning(TAG, "onUpdate() for " + ids.length + " widgets");

		Updater.enqueueDummyWork(ctx, ids);

		for(int id: ids)
		{
			Updater upd = Updater.getOrCreateUpdater(id, true, ids);
			upd.enqueueWork(ctx, 8);
			upd.setupWidget(ctx);
		}
	}

	/**
	 * Drops each widget's state on a thread of its own, since deleteUpdater() queries the database.
	 */
	@Override
	public void onDeleted(Context ctx, int[] ids)
	{
		androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(ctx);
		PendingResult result = goAsync();

		new Thread(() ->
		{
			for(int id: ids)
			{
				Updater.deleteUpdater(id);
				wm.cancelUniqueWork("dummy_work" + id);
			}

			result.finish();
		}, "cw_delete").start();
	}
}
