/*
 * Builds an HTML summary of the station a widget currently shows and displays it in a read-only
 * text view. onCreate reads the widget id from the launching intent, asks Updater for that
 * widget's updater, and takes a copy of its current station. If there is no updater or no station,
 * the activity logs an error and closes at once. Otherwise it formats the station with
 * buildStationInfo, using the updater's last weather time.
 */
package ru.jalremex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherLog;

public class ShowStaInfo extends Activity {
	private static String	TAG = "ru.jalremex:ShowStaInfo";
	private int	widgetId;
	private Updater updater = null;

	/**
	 * Returns an HTML fragment that starts with the italic station name. Each further field
	 * becomes "label value<br>", with the label taken from string resources. The altitude line is
	 * added only when the value is not -1, and the region and time zone lines only when they are
	 * non-null.
	 */
	public static String buildStationInfo(Station sta, long time) {
		String out = "<p><h3><i>" + sta.name + "</i></h3>";
		if (sta.altitude != -1)
			out += App.getResString(R.string.sta_wmo) + " " + sta.altitude + "<br>";
		out += App.getResString(R.string.sta_latitude) + " " + sta.latitude + ", ";
		out += App.getResString(R.string.sta_longitude) + " " + sta.longitude + "<br>";
		out += App.getResString(R.string.sta_country) + " " + sta.country + "<br>";
		if (sta.region != null)
			out += App.getResString(R.string.sta_region) + " " + sta.region + "<br>";
		if (sta.timeZoneId != null)
			out += App.getResString(R.string.sta_timezone) + " " + sta.timeZoneId + "<br>";
		// A time of 0 leaves out the update line, and a formatting failure leaves it out silently.
		// As an example, a time that falls on 3 March at 14:05 in the device's default time zone
		// gives "03.03/14:05".
		if (time != 0) {
			try {
				Date date = new Date(time);
				SimpleDateFormat format = new SimpleDateFormat("dd.MM/HH:mm", Locale.US);
				String s = format.format(date);
				if (s != null)
					out += App.getResString(R.string.station_update_time) + " " + s + "<br>";
			}
			catch (Exception e) {
			}
		}
		return out;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			WeatherLog.logWarning(TAG, "onCreate()");
			Intent intent = this.getIntent();
			widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Station sta;

			updater = Updater.getUpdater(widgetId);
			sta = updater == null ? null : updater.getCurrentStationCopy();
			// super.onCreate is still called before finish on this path, because an activity must
			// not skip it.
			if (sta == null) {
				WeatherLog.logError(TAG, "station unknown");
				super.onCreate(savedInstanceState);
				finish();
			}
			else {
				// The theme is set before super.onCreate and setContentView so that the inflated
				// layout uses it.
				if (updater.lightTheme)
					this.setTheme(R.style.Custom1);
				super.onCreate(savedInstanceState);
				this.setContentView(R.layout.show_info_layout);
				TextView info = findViewById(R.id.etext);
				// Removing the key listener stops the text from being edited while it can still be
				// scrolled and selected.
				info.setKeyListener(null);
				info.setText(Html.fromHtml(buildStationInfo(sta, updater.lastWeatherTime)));
			}
		}
		catch (Exception e) {
			WeatherLog.logError(TAG, App.getResString(R.string.err_exception));
			e.printStackTrace();
		}
	}
}
