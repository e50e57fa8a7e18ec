package ru.jalremex;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import ru.jalremex.colorpicker.ColorPickerDialog;
import ru.jalremex.colorpicker.StationPickDialog;
import ru.jalremex.weather.WeatherLog;

/**
 * Settings of one station widget, opened from LaunchPad. They are kept in the widget's own
 * preferences "prefs_wid_<id>" with the keys, types and defaults of Updater.loadSettings().
 * Colours and the station are saved as soon as they are picked, the intervals and the options
 * when the screen is left; leaving also applies all of them to the widget.
 */
public class SettingsActivity extends AppCompatActivity
{
	private static String logTag = "ru.jalremex:Settings";

	/** The saved user station, -1 for automatic location; StationPickDialog reads and sets it. */
	public static long currentStation = -1L;

	/** The preferences of the widget being edited; StationPickDialog saves user_station there. */
	public static SharedPreferences prefs = null;

	/**
	 * enqueueWork() mask bits asked for since the screen was opened: 1 and 4 by StationPickDialog
	 * for a new station.
	 */
	public static int updateFlags = 0;

	/** The location interval setting, disabled while a fixed station is set. */
	public static View locationSetting = null;

	/** Interval choices in seconds, in the order of their names in R.array.intervals. */
	private static final int[] intervals = {900, 1800, 3600, 7200, 10800};

	private int widgetId;

	private Updater updater = null;

	private Spinner locInterval, wthInterval;

	private CheckBox weeklyForecast, lightTheme, weekdays, showSun;

	/** Colours are saved as hex ARGB strings and parsed as loadSettings() does. */
	private static int getColour(String key, String def)
	{
		return ((int)Long.parseLong(prefs.getString(key, def), 16));
	}

	/** Shows the saved colour on the swatch; the button opens the picker preset with it. */
	private void setupColour(int buttonId, int swatchId, String key, String def)
	{
		View swatch = findViewById(swatchId);
		swatch.setBackgroundColor(getColour(key, def));

		findViewById(buttonId).setOnClickListener(view -> pickColour(swatch, key, def));
	}

	/** The picker has no buttons: its colour is taken when it is dismissed. */
	private void pickColour(View swatch, String key, String def)
	{
		ColorPickerDialog dialog = new ColorPickerDialog(this);
		dialog.setColor(getColour(key, def));

		dialog.setOnDismissListener(d -> {
			int colour = dialog.getColor();
			prefs.edit().putString(key, String.format("%08X", colour)).apply();
			swatch.setBackgroundColor(colour);
		});

		dialog.show();
	}

	private Spinner setupInterval(int id, String key, int def)
	{
		Spinner spinner = findViewById(id);
		spinner.setSelection(Arrays.binarySearch(intervals, prefs.getInt(key, def)));
		return (spinner);
	}

	private CheckBox setupOption(int id, String key, boolean def)
	{
		CheckBox box = findViewById(id);
		box.setChecked(prefs.getBoolean(key, def));
		return (box);
	}

	/**
	 * Saves the intervals and options, has the updater reload all settings and redraws the widget
	 * with them. A new station (1 | 4) runs the work chain, which also restarts the updates for
	 * the station (2) and redraws the header (0x20).
	 */
	private void applySettings()
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("loc_update_interval", intervals[locInterval.getSelectedItemPosition()]);
		editor.putInt("wth_update_interval", intervals[wthInterval.getSelectedItemPosition()]);

		editor.putBoolean("weekly_forecast", weeklyForecast.isChecked());
		editor.putBoolean("light_theme", lightTheme.isChecked());
		editor.putBoolean("weekdays", weekdays.isChecked());
		editor.putBoolean("show_sun", showSun.isChecked());
		editor.commit();  // loadSettings() reads them at once

		Context ctx = getApplicationContext();

		updater.loadSettings();
		updater.setupWidget(ctx);
		AppWidgetManager.getInstance(ctx).notifyAppWidgetViewDataChanged(widgetId, R.id.page_flipper);

		WeatherLog.logWarning(logTag, "settings applied for wid=" + widgetId + ", flags=" + updateFlags);

		if(updateFlags != 0) updater.enqueueWork(ctx, updateFlags | 0x22);

		updateFlags = 0;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		updater = Updater.getOrCreateUpdater(widgetId, false, null);

		// Without an updater (the widget is gone) there is nothing to set.
		if(updater == null)
		{
			WeatherLog.logError(logTag, "null updater for wid=" + widgetId);
			finish();
			return;
		}

		setContentView(R.layout.settings_layout);

		prefs = getSharedPreferences("prefs_wid_" + widgetId, Context.MODE_PRIVATE);
		currentStation = prefs.getLong("user_station", -1L);
		updateFlags = 0;

		setupColour(R.id.set_font_colour, R.id.swatch_font_colour, "wd_font_colour", "FFFFFF00");
		setupColour(R.id.set_back_colour, R.id.swatch_back_colour, "wd_back_colour", "80000080");
		setupColour(R.id.set_back_colour2, R.id.swatch_back_colour2, "wd_back_colour2", "80000080");

		findViewById(R.id.set_station).setOnClickListener(view -> new StationPickDialog(this, updater).show());

		locInterval = setupInterval(R.id.loc_interval, "loc_update_interval", 1800);
		wthInterval = setupInterval(R.id.wth_interval, "wth_update_interval", 3600);

		locationSetting = locInterval;
		locationSetting.setEnabled(currentStation == -1L);

		weeklyForecast = setupOption(R.id.weekly_forecast, "weekly_forecast", false);
		lightTheme = setupOption(R.id.light_theme, "light_theme", true);
		weekdays = setupOption(R.id.weekdays, "weekdays", false);
		showSun = setupOption(R.id.show_sun, "show_sun", true);
	}

	/** Leaving the screen applies the settings to the widget. */
	@Override protected void onPause()
	{
		super.onPause();
		applySettings();
	}
}
