/*
 * Drives a home-screen widget that shows the current temperature for the station from
 * Station.getInstance(), with a weather icon as its background. An inexact repeating alarm
 * broadcasts do_update to this provider. onReceive and onUpdate both enqueue work on
 * UpdateService, which fetches hourly data, builds RemoteViews and pushes them to every instance
 * of the widget. When the home station's data has no icon, an icon is borrowed from a fixed list
 * of other stations and kept in static fields for up to three hours. onDisabled cancels the alarm
 * once the last widget is removed.
 */
package ru.jalremex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import java.util.Random;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

public class MWProvider extends AppWidgetProvider {
    private static String logTag = "ru.jalremex:MWProvider";

    /**
     * This is an instance field, so it stays null in any provider object that has not itself
     * called scheduleUpdates.
     */
    private PendingIntent updatePendingIntent = null;

    private String cachedText = "";

    /**
     * These fields are static, so the last good icon code and the time it was recorded persist
     * across provider and service objects in the same process. A value of -1 means no icon is
     * cached.
     */
    private static int cachedIconCode = -1;
    private static long cachedIconTime;

    private void scheduleUpdates(Context context)
    {
        Intent intent = new Intent(context, MWProvider.class);

        intent.setAction("do_update");

        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent each time, so
        // the cancel below removes any alarm already set before it is set again.
        updatePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        m.cancel(updatePendingIntent);

        // The alarm fires first right away and then about every 60,000 ms (1000 * 60). Because it
        // is inexact, the system may shift or batch the deliveries.
        m.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, updatePendingIntent);
    }

    /**
     * The network fetch runs here, since JobIntentService delivers onHandleWork on a background
     * thread and not on the main thread.
     */
    public static class UpdateService extends JobIntentService {

        @Override
        public void onHandleWork(Intent intent) {
            WeatherLog.logWarning(logTag,"UpdateService::onHandleWork()");

            RemoteViews updateViews = buildWidgetViews(this, intent);

            ComponentName thisWidget = new ComponentName(UpdateService.this, MWProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            // One RemoteViews is applied to all widget ids of this provider, so every instance
            // shows the same station.
            manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
        }


        /**
         * Always returns a RemoteViews, even when fetching or parsing fails. On an exception it
         * carries only what was set before the failure, on top of the bare layout.
         */
        public synchronized RemoteViews buildWidgetViews(Context context, Intent intent)
        {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.moscow_widget);

            try
            {
                String wData;

                long	newDateMillis = System.currentTimeMillis();

                int	iconRes = 0;
                int iconCode = -1;

                String 			tempStr = "???";

                Station station = Station.getInstance();

                wData = Util.requestInfo(station.stationNumber, WeatherInfo.INFOTYPE_HOURLY);

                // With no response, tapping the temperature sends do_update again, so the user can
                // retry at once instead of waiting for the alarm.
                if (wData == null)
                {
                    Intent nextIntent = new Intent(context, MWProvider.class);
                    nextIntent.setAction("do_update");

                    PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    updateViews.setOnClickPendingIntent(R.id.mw_temp, pendIntent);
                    WeatherLog.logError(logTag, "invalid response from server");
                    return updateViews;
                }

                WeatherLog.logWarning(logTag, wData);

                {
                    Intent nextIntent = new Intent(context, ShowCurInfo.class);
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // PendingIntent matching ignores extras. Setting the data to the intent's own
                    // URI and using a random action makes each intent differ from earlier ones, so
                    // each build gets its own PendingIntent.
                    nextIntent.setData(Uri.parse(nextIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    nextIntent.setAction("avoiding duplicates: " + (new Random()).nextInt());
                    nextIntent.putExtra("data", wData);
                    nextIntent.putExtra("update_time", newDateMillis);

                    PendingIntent pendIntent = PendingIntent.getActivity(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    updateViews.setOnClickPendingIntent(R.id.mw_temp, pendIntent);
                }

                WeatherInfo wi = new WeatherInfo(WeatherInfo.INFOTYPE_HOURLY, wData, station, 1);

                // If parsing fails, nothing is set on the temperature view text or background, so
                // it keeps the layout's defaults while the tap target above still works.
                if (!wi.parsed)
                {
                    WeatherLog.logWarning(logTag, "no weather for home station");
                }
                else
                {
                    // one decimal place with a degree sign, e.g. 5.25 becomes "5.3°C"
                    tempStr = String.format("%.1f\u00b0C", wi.getTemperature());
                    updateViews.setCharSequence(R.id.mw_temp, "setText", tempStr);

                    iconRes = wi.getIconResId();
                    iconCode = wi.getIconCode();

                    if (iconCode == -1)
                    {
                        // borrow an icon from other stations unless a cached one is younger than 3 hours
                        if ((cachedIconCode == -1) || (newDateMillis - cachedIconTime >= 3 * 3600 * 1000L))
                        {
                            // Stations are tried in this order, and the first one with fresh,
                            // parsed data and an icon code wins.
                            long stations[] = {1659L, 1641L, 1665L, 1666L };

                            for (long stationNumber : stations)
                            {
                                WeatherLog.logWarning(logTag, "no icon for current weather, trying station " + stationNumber);

                                wData = Util.requestInfo(stationNumber, WeatherInfo.INFOTYPE_HOURLY);

                                if (wData == null)
                                    WeatherLog.logWarning(logTag, "no weather for station " + stationNumber);
                                else
                                {
                                    wi = new WeatherInfo(WeatherInfo.INFOTYPE_HOURLY, wData, station, 1);

                                    // Data more than 3 h older than now (3 * 3600 * 1000 =
                                    // 10,800,000 ms) is skipped. This is the same window that
                                    // decides whether the cached icon is still usable.
                                    if (newDateMillis - wi.dateMillis > 3 * 3600 * 1000L)
                                    {
                                        WeatherLog.logWarning(logTag, "stale weather for station " + stationNumber);
                                        continue;
                                    }

                                    if (!wi.parsed)
                                    {
                                        WeatherLog.logWarning(logTag, "invalid weather for station " + stationNumber);
                                        continue;
                                    }

                                    iconCode = wi.getIconCode();

                                    if (iconCode == -1)
                                        WeatherLog.logWarning(logTag, "no icon for station " + stationNumber);
                                    else
                                    {
                                        WeatherLog.logWarning(logTag, "got icon " + iconCode + " for station " + stationNumber);

                                        // iconPathAt is given the current time along with the
                                        // code. getIdentifier turns the resulting name into a
                                        // resource id and returns 0 if no resource matches.
                                        String iconPath = wi.iconPathAt(iconCode, newDateMillis);

                                        iconRes = App.getContext().getResources().getIdentifier(iconPath, null, null);

                                        // Storing the borrowed code restarts the 3-hour window.
                                        // For example, an icon found at 12:00 is reused until
                                        // 15:00 without new fallback requests.
                                        cachedIconCode = iconCode;
                                        cachedIconTime = newDateMillis;

                                        break;
                                    }
                                }
                            }

                            // If all four stations fail, the no_data drawable is used. Nothing is
                            // cached, so the next build tries the stations again.
                            if (iconCode == -1)
                            {
                                iconRes = App.getContext().getResources().getIdentifier("ru.jalremex:drawable/no_data", null, null);
                            }
                        }
                        else
                        {
                            WeatherLog.logWarning(logTag, "no icon for current weather, using cached icon");

                            // The cached code is resolved against the current time, not against
                            // the time it was cached.
                            iconRes = App.getContext().getResources().getIdentifier(wi.iconPathAt(cachedIconCode, newDateMillis), null, null);
                        }
                    }
                    else
                    {
                        // A real icon from the home station also refreshes the cache, though the
                        // iconRes shown here comes from getIconResId and not from iconPathAt.
                        cachedIconCode = iconCode;
                        cachedIconTime = newDateMillis;
                        WeatherLog.logWarning(logTag, "cached real icon for current weather");
                    }

                    // Whichever branch chose iconRes, it becomes the temperature view's
                    // background. This is reached only after a successful parse.
                    updateViews.setInt(R.id.mw_temp, "setBackgroundResource", iconRes);
                }
            }
            catch (Exception e)
            {
                WeatherLog.logException(e, logTag, "exception in buildUpdate()");
            }

            return updateViews;
        }

    }

    @Override
    public void onDisabled(Context context)
    {
        // A fresh provider object may have no PendingIntent yet. scheduleUpdates rebuilds a
        // matching one, briefly setting the alarm, so that the cancel below removes the repeating
        // alarm.
        if (updatePendingIntent == null)
            scheduleUpdates(context);

        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        m.cancel(updatePendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // super.onReceive has already routed the standard widget broadcasts such as update and
        // disable. Only the custom do_update action is handled here.
        if (intent.getAction().equals("do_update"))
        {
            WeatherLog.logWarning(logTag, "MWProvider::onReceive received DO_UPDATE");
            // Job id 12345 is also used in onUpdate, since JobIntentService expects the same id
            // for all work sent to one service class.
            UpdateService.enqueueWork(context, MWProvider.UpdateService.class, 12345, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        WeatherLog.logWarning(logTag, "onUpdate()");

        // Besides making sure the alarm exists, onUpdate requests an immediate build, so a newly
        // placed widget gets data without waiting on the alarm.
        if (updatePendingIntent == null)
            scheduleUpdates(context);

        Intent intent = new Intent(context, MWProvider.UpdateService.class);
        UpdateService.enqueueWork(context, MWProvider.UpdateService.class, 12345, intent);
    }
}
