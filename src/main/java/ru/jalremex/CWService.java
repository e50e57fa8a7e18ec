package ru.jalremex;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Locale;

import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

/**
 * Gives the station widget's page_flipper one page per weather item of the widget's updater
 * (ShowInfo.widgetItems), drawn in the widget's colours and display settings.
 */
public class CWService extends RemoteViewsService
{
	private static final String TAG = "ru.jalremex:CWService";

	/**
	 * The items each widget's pages were last built from, so the count and the pages agree
	 * between two onDataSetChanged() calls.
	 */
	private static final ArrayMap<Integer, ArrayList<WeatherInfo>> pages = new ArrayMap<>();

	public static void removeWidget(int widgetId)
	{
		synchronized(pages)
		{
			pages.remove(widgetId);
		}
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new PageFactory(getApplicationContext(),
			intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));
	}

	private static class PageFactory implements RemoteViewsFactory
	{
		private final Context ctx;

		private final int widgetId;

		PageFactory(Context ctx, int wid)
		{
			this.ctx = ctx;
			widgetId = wid;
		}

		private ArrayList<WeatherInfo> items()
		{
			synchronized(pages)
			{
				ArrayList<WeatherInfo> list = pages.get(widgetId);
				return ((list != null) ? list : new ArrayList<WeatherInfo>());
			}
		}

		@Override
		public void onCreate()
		{
			onDataSetChanged();
		}

		/**
		 * Takes the updater's items anew; a widget without an updater has no pages.
		 */
		@Override
		public void onDataSetChanged()
		{
			Updater upd = Updater.getOrCreateUpdater(widgetId, false, null);
			ArrayList<WeatherInfo> list = (upd != null) ? ShowInfo.widgetItems(upd) : new ArrayList<WeatherInfo>();

			synchronized(pages)
			{
				pages.put(widgetId, list);
			}

			WeatherLog.logWarning(TAG, list.size() + " pages for wid=" + widgetId);
		}

		@Override
		public void onDestroy()
		{
			removeWidget(widgetId);
		}

		@Override
		public int getCount()
		{
			return (items().size());
		}

		/**
		 * The icon, time with the date (or weekday), temperature, wind, pressure and humidity, and
		 * the sun times when showSun is on; a tap fills "current_position" into ShowInfo's
		 * template.
		 */
		@Override
		public RemoteViews getViewAt(int position)
		{
			ArrayList<WeatherInfo> list = items();
			Updater upd = Updater.getOrCreateUpdater(widgetId, false, null);

			if((upd == null) || (position >= list.size())) return (null);

			WeatherInfo wi = list.get(position);
			Locale loc = new Locale("ru", "RU");
			RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.cw_page);

			views.setInt(R.id.cw_page, "setBackgroundColor", upd.backColor2);
			views.setImageViewResource(R.id.cw_icon, wi.getIconResId());

			views.setTextViewText(R.id.cw_time, wi.getTimeText() + ", " +
				(upd.weekdays ? wi.getWeekday() : wi.getDateText()));
			views.setTextViewText(R.id.cw_temp, String.format(loc, "%.1f\u00b0C", wi.getTemperature()));

			StringBuilder info = new StringBuilder();
			if(wi.getWindSpeed() >= 0) info.append(String.format(loc, "ветер %.1f м/с", wi.getWindSpeed()));
			if(wi.getPressure() >= 0)
				info.append((info.length() > 0) ? ", " : "").append(String.format(loc, "%.0f мм", wi.getPressure()));
			if(wi.getHumidity() >= 0)
				info.append((info.length() > 0) ? ", " : "").append(String.format(loc, "%.0f%%", wi.getHumidity()));
			views.setTextViewText(R.id.cw_info, info.toString());

			boolean sun = upd.showSun && (wi.sunriseText != null) && (wi.sunsetText != null);
			views.setViewVisibility(R.id.cw_sun, sun ? View.VISIBLE : View.GONE);
			if(sun) views.setTextViewText(R.id.cw_sun, "восход " + wi.sunriseText + ", заход " + wi.sunsetText);

			for(int id: new int[] {R.id.cw_time, R.id.cw_temp, R.id.cw_info, R.id.cw_sun})
				views.setTextColor(id, upd.fontColor);

			Intent fill = new Intent();
			fill.putExtra("current_position", position);
			views.setOnClickFillInIntent(R.id.cw_page, fill);

			return (views);
		}

		@Override
		public RemoteViews getLoadingView()
		{
			return (null);
		}

		@Override
		public int getViewTypeCount()
		{
			return (1);
		}

		@Override
		public long getItemId(int position)
		{
			return (position);
		}

		@Override
		public boolean hasStableIds()
		{
			return (false);
		}
	}
}
