package ru.jalremex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherGroup;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

/**
 * Details of the station widget's item at "current_position"; also formats one record's details
 * for the chart and the current weather screen.
 */
public class ShowInfo extends Activity
{
	private static final String TAG = "ru.jalremex:ShowInfo";

	private static final String[] directions = { "С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ" };

	/**
	 * The widget's pages: the current reading, then the hourly items, or the daily ones when the
	 * weekly forecast is chosen.
	 */
	static ArrayList<WeatherInfo> widgetItems( Updater updater )
	{
		ArrayList<WeatherInfo> items = new ArrayList<>();
		WeatherGroup weather = updater.getCurrentWeather();
		if ( weather == null )
			return items;
		if ( weather.current != null )
			items.add( weather.current );
		ArrayList<WeatherInfo> series = updater.weeklyForecast ? weather.dailyItems : weather.hourlyItems;
		if ( series != null )
			items.addAll( series );
		return items;
	}

	/**
	 * The HTML of one record: time and date, temperature, pressure, wind, humidity, conditions and,
	 * when known, sunrise and sunset. Unless brief, the station (or the updater's station) heads it.
	 */
	public static String formatHtml( Updater updater, WeatherInfo wi, Station station, boolean brief )
	{
		if ( wi == null || !wi.parsed )
			return null;
		if ( station == null && updater != null )
			station = updater.getCurrentStation();
		Locale loc = new Locale( "ru", "RU" );
		StringBuilder out = new StringBuilder();
		if ( !brief && station != null )
			out.append( "<h3><i>" ).append( station.name ).append( "</i></h3>" );
		out.append( "<b>" ).append( wi.getTimeText() ).append( ", " ).append( wi.getWeekday() ).append( ", " )
			.append( wi.getDateText() ).append( "</b><br>" );
		out.append( String.format( loc, "Температура: %.1f\u00b0C", wi.getTemperature() ) );
		if ( wi.getPressure() >= 0 )
			out.append( String.format( loc, ", давление: %.0f мм рт. ст.", wi.getPressure() ) );
		out.append( brief ? ", " : "<br>" );
		if ( wi.getWindSpeed() >= 0 )
		{
			out.append( String.format( loc, "Ветер: %.1f м/с", wi.getWindSpeed() ) );
			if ( wi.getWindDirection() >= 0 )
				out.append( " " ).append( directions[(int) Math.round( wi.getWindDirection() / 45 ) % 8] );
			if ( wi.getWindGust() >= 0 )
				out.append( String.format( loc, ", порывы %.1f м/с", wi.getWindGust() ) );
			out.append( brief ? ", " : "<br>" );
		}
		if ( wi.getHumidity() >= 0 )
			out.append( String.format( loc, "Влажность: %.0f%%", wi.getHumidity() ) ).append( "<br>" );
		String conditions = wi.getInfoString();
		if ( conditions != null )
			out.append( conditions ).append( "<br>" );
		if ( wi.sunriseText != null && wi.sunsetText != null )
			out.append( "Восход: " ).append( wi.sunriseText ).append( ", заход: " ).append( wi.sunsetText ).append( "<br>" );
		return out.toString();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Intent intent = getIntent();
		int widgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
		int position = intent.getIntExtra( "current_position", 0 );
		Updater updater = Updater.getOrCreateUpdater( widgetId, false, null );
		// the theme takes effect only when set before super.onCreate
		if ( updater != null && updater.lightTheme )
			setTheme( R.style.Custom1 );
		super.onCreate( savedInstanceState );
		if ( updater == null )
		{
			// the widget's provider recreates the updater and reopens this screen
			WeatherLog.logError( TAG, "null updater for wid=" + widgetId + ", restarting" );
			Intent restart = new Intent( this, CWProvider.class );
			restart.setAction( "restart_required" );
			restart.putExtra( "last_clicked_pos", position + 1 );
			restart.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId );
			sendBroadcast( restart );
			finish();
			return;
		}
		setContentView( R.layout.show_info_layout );
		TextView info = findViewById( R.id.etext );
		info.setKeyListener( null );
		ArrayList<WeatherInfo> items = widgetItems( updater );
		String html = position < items.size() ? formatHtml( updater, items.get( position ), null, false ) : null;
		info.setText( Html.fromHtml( html != null ? html : getString( R.string.no_data_avail ) ) );
	}
}
