/*
 * Builds the app's weather server calls on top of a single HTTP helper, parses the answers into
 * stations and weather records, and keeps the text and icon tables for the condition codes.
 * request() fetches a body, requestLines() splits it into lines, and the station, record and
 * weekly-page calls build on those two. The server address is read from the default preferences on
 * each call, falling back to the R.string.server_url resource. The weekly tables are filled once
 * by the static block from the sky and weather tables. Permission checks and toasts read the
 * static context of App, so App.onCreate() must have run first.
 */
package ru.jalremex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherGroup;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

/**
 * The weather server's calls, the station search, the condition and icon tables, permissions and
 * messages.
 */
public class Util
{
	private static final String TAG = "ru.jalremex:Util";

	/**
	 * Checked one by one by needPermissions().
	 */
	public static final String[] permissions = {
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Texts of the hourly condition codes 0..99.
	 */
	public static final String[] hourlyConditions = {
		"Облачность не наблюдалась", "Облака рассеиваются", "Облачность без изменений", "Облака образуются",
		"Дым", "Мгла", "Пыль в воздухе", "Пыль или песок, поднятые ветром", "Пыльные вихри", "Пыльная буря в поле зрения",
		"Дымка", "Поземный туман местами", "Поземный туман", "Зарница", "Осадки, не достигающие земли",
		"Осадки вдали", "Осадки вблизи", "Гроза без осадков", "Шквал", "Смерч",
		"Морось прекратилась", "Дождь прекратился", "Снег прекратился", "Дождь со снегом прекратился", "Ледяной дождь прекратился",
		"Ливень прекратился", "Снежный ливень прекратился", "Град прекратился", "Туман рассеялся", "Гроза прекратилась",
		"Пыльная буря ослабела", "Пыльная буря", "Пыльная буря усилилась", "Сильная пыльная буря ослабела", "Сильная пыльная буря",
		"Сильная пыльная буря усилилась", "Слабая поземка", "Сильная поземка", "Метель", "Сильная метель",
		"Туман вдали", "Туман местами", "Туман ослабевает", "Туман ослабевает, небо не видно", "Туман",
		"Туман, небо не видно", "Туман усиливается", "Туман усиливается, небо не видно", "Туман с изморосью", "Туман с изморосью, небо не видно",
		"Слабая морось с перерывами", "Слабая морось", "Морось с перерывами", "Морось", "Сильная морось с перерывами",
		"Сильная морось", "Слабая переохлаждённая морось", "Переохлаждённая морось", "Слабая морось с дождём", "Морось с дождём",
		"Слабый дождь с перерывами", "Слабый дождь", "Дождь с перерывами", "Дождь", "Сильный дождь с перерывами",
		"Сильный дождь", "Слабый ледяной дождь", "Ледяной дождь", "Слабый дождь со снегом", "Дождь со снегом",
		"Слабый снег с перерывами", "Слабый снег", "Снег с перерывами", "Снег", "Сильный снег с перерывами",
		"Сильный снег", "Ледяные иглы", "Снежные зёрна", "Снежные кристаллы", "Ледяная крупа",
		"Слабый ливень", "Ливень", "Сильный ливень", "Слабый ливень со снегом", "Ливень со снегом",
		"Слабый снежный ливень", "Снежный ливень", "Слабая крупа", "Крупа", "Слабый град",
		"Град", "Слабый дождь после грозы", "Дождь после грозы", "Слабый снег после грозы", "Снег после грозы",
		"Гроза", "Гроза с градом", "Сильная гроза", "Гроза с пыльной бурей", "Сильная гроза с градом" };

	/**
	 * Icon numbers of the hourly condition codes; -1 leaves the choice to the cloudiness.
	 */
	public static final int[] hourlyIcons = {
		-1, -1, -1, -1, 1, 1, 15, 15, 15, 15,
		1, 2, 2, 13, -1, -1, -1, 13, 17, 17,
		3, 4, 8, 7, 11, 5, 8, 12, 2, 13,
		15, 15, 15, 15, 15, 15, 10, 10, 10, 10,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
		3, 3, 3, 3, 3, 3, 11, 11, 3, 4,
		4, 4, 4, 4, 4, 4, 11, 11, 7, 7,
		8, 8, 8, 8, 9, 9, 8, 8, 8, 12,
		5, 5, 5, 7, 7, 9, 9, 12, 12, 12,
		12, 4, 4, 8, 8, 14, 12, 14, 15, 12 };

	/**
	 * Texts of the METAR codes 1..17, which are also the icon numbers; 0 is a clear sky.
	 */
	public static final String[] metarConditions = {
		"Ясно", "Дымка", "Туман", "Морось", "Дождь", "Ливень", "Переменная облачность", "Дождь со снегом", "Снег",
		"Сильный снег", "Метель", "Ледяной дождь", "Град", "Гроза", "Гроза с дождём", "Пыльная буря", "Пасмурно", "Шквал" };

	/**
	 * Together these four tables build the weekly tables. skyTexts and skyIcons share one index,
	 * and weatherTexts and weatherIcons share another.
	 */
	private static final String[] skyTexts = { "Ясно", "Малооблачно", "Переменная облачность", "Облачно", "Пасмурно" };
	private static final int[] skyIcons = { 0, 6, 6, 16, 16 };
	private static final String[] weatherTexts = { "без осадков", "дымка", "туман", "морось", "небольшой дождь", "дождь",
		"ливень", "дождь со снегом", "небольшой снег", "снег", "метель", "ледяной дождь", "гололёд", "град", "гроза",
		"гроза с дождём", "сильный ветер" };
	private static final int[] weatherIcons = { -1, 1, 2, 3, 4, 4, 5, 7, 8, 9, 10, 11, 11, 12, 13, 14, 17 };

	/**
	 * Weekly forecast codes 1..85: the sky (5 kinds) times the weather (17 kinds).
	 */
	public static final String[] weeklyConditions = new String[86];
	public static final int[] weeklyIcons = new int[86];

	/**
	 * Fills entries 1..85 once, when the class loads; weeklyConditions[0] is left null.
	 */
	static
	{
		weeklyIcons[0] = -1;
		for ( int code = 1; code <= 85; code++ )
		{
			// The code is split sky-major. For example, code 20 gives sky (20 - 1) / 17 = 1 and
			// weather 19 % 17 = 2, which reads "Малооблачно, туман". Code 85 gives sky 4 and
			// weather 16, the last pair, so 5 × 17 = 85 codes fill the table exactly.
			int sky = ( code - 1 ) / weatherTexts.length, weather = ( code - 1 ) % weatherTexts.length;
			weeklyConditions[code] = skyTexts[sky] + ", " + weatherTexts[weather];
			// Weather 0 ("без осадков") has icon -1 in weatherIcons, so the sky's icon is taken
			// instead. Code 1 gets skyIcons[0] = 0, and code 20 gets weatherIcons[2] = 2.
			weeklyIcons[code] = weather == 0 ? skyIcons[sky] : weatherIcons[weather];
		}
	}

	//***** server
	private static String serverUrl()
	{
		// A "server_url" entry in the default preferences overrides the resource, and it is read
		// anew on every request.
		return PreferenceManager.getDefaultSharedPreferences( App.getContext() )
			.getString( "server_url", App.getResString( R.string.server_url ) );
	}

	/**
	 * Returns the body of the server's answer, or null for "no such data"; throws when the server
	 * cannot be reached.
	 */
	private static byte[] request( String query, boolean forced ) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL( serverUrl() + query ).openConnection();
		try
		{
			conn.setConnectTimeout( 15000 );
			conn.setReadTimeout( 30000 );
			// A forced call bypasses the HTTP cache, so a refresh gets fresh data. requestInfo()
			// is the only caller that lets the cache serve.
			conn.setUseCaches( !forced );
			// getResponseCode() throws IOException when the server cannot be reached. Any status
			// other than 200 is logged and turned into null, and the finally block still
			// disconnects.
			if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				WeatherLog.logError( TAG, "server answered " + conn.getResponseCode() + " to " + query );
				return null;
			}
			try ( InputStream in = conn.getInputStream() )
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// read() returns -1 at the end of the stream, which ends the loop. The body is
				// buffered whole in memory.
				for ( int n; ( n = in.read( buf ) ) > 0; )
					out.write( buf, 0, n );
				return out.toByteArray();
			}
		}
		finally
		{
			conn.disconnect();
		}
	}

	private static String[] requestLines( String query, boolean forced ) throws IOException
	{
		byte[] body = request( query, forced );
		// String.split() drops trailing empty strings, so a final newline adds no empty line.
		// Blank lines in the middle do remain, and the callers skip them.
		return body == null ? null : new String( body, StandardCharsets.UTF_8 ).split( "\r?\n" );
	}

	/**
	 * Prepares the HTTPS setup of the server calls: 0 on success, else a failure code.
	 */
	public static int sslInit()
	{
		try
		{
			SSLContext context = SSLContext.getInstance( "TLS" );
			// Null arguments make the TLS context use the platform's default key managers, trust
			// managers and random source. The context then becomes the default factory for every
			// later HttpsURLConnection in the process.
			context.init( null, null, null );
			HttpsURLConnection.setDefaultSSLSocketFactory( context.getSocketFactory() );
			return 0;
		}
		catch( java.security.NoSuchAlgorithmException e )
		{
			WeatherLog.logException( e, TAG, "no TLS" );
			return 1;
		}
		catch( Exception e )
		{
			WeatherLog.logException( e, TAG, "TLS setup failed" );
			return 2;
		}
	}

	/**
	 * Fetches the station list and saves it for the next start; null on failure.
	 */
	public static ArrayList<Station> getStations( boolean forced )
	{
		try
		{
			String[] lines = requestLines( "/stations", forced );
			if ( lines == null )
				return null;
			ArrayList<Station> list = new ArrayList<>();
			for ( String line : lines )
			{
				// number;name;country;region;timezone;altitude;latitude;longitude
				String[] p = line.split( ";", -1 );
				// The -1 limit keeps trailing empty fields, so a line with all eight fields passes
				// even when its last fields are empty. Shorter lines are skipped without a log.
				if ( p.length < 8 )
					continue;
				try
				{
					Station station = new Station();
					station.stationNumber = Long.parseLong( p[0].trim() );
					station.name = p[1];
					station.country = p[2];
					// An empty region becomes null. The number, altitude and coordinates must
					// parse, or the whole line is logged and dropped.
					station.region = p[3].isEmpty() ? null : p[3];
					station.timeZoneId = p[4];
					station.altitude = Long.parseLong( p[5].trim() );
					station.latitude = Double.parseDouble( p[6].trim() );
					station.longitude = Double.parseDouble( p[7].trim() );
					list.add( station );
				}
				catch( NumberFormatException e )
				{
					WeatherLog.logWarning( TAG, "bad station line: " + line );
				}
			}
			// An answer with no usable line counts as a failure and is never passed to
			// saveStationList().
			if ( list.isEmpty() )
				return null;
			Updater.saveStationList( list );
			return list;
		}
		catch( IOException e )
		{
			WeatherLog.logException( e, TAG, "cannot get stations" );
			return null;
		}
	}

	/**
	 * One record line of the given type for the station, or null.
	 */
	public static String requestInfo( long stationNumber, int type )
	{
		try
		{
			// Only the first non-blank line is returned, and an unforced request lets a cached
			// answer serve.
			String[] lines = requestLines( "/weather?station=" + stationNumber + "&type=" + type, false );
			if ( lines != null )
				for ( String line : lines )
					if ( !line.trim().isEmpty() )
						return line;
		}
		catch( IOException e )
		{
			WeatherLog.logException( e, TAG, "cannot get weather of " + stationNumber );
		}
		return null;
	}

	private static ArrayList<WeatherInfo> requestItems( Station station, int type, int period ) throws IOException
	{
		String[] lines = requestLines( "/weather?station=" + station.stationNumber + "&type=" + type, true );
		if ( lines == null )
			return null;
		ArrayList<WeatherInfo> items = new ArrayList<>();
		for ( String line : lines )
		{
			if ( line.trim().isEmpty() )
				continue;
			// Lines that WeatherInfo cannot parse are dropped, so the list can come back empty but
			// not null. It is null only for a non-200 answer.
			WeatherInfo wi = new WeatherInfo( type, line, station, period );
			if ( wi.parsed )
				items.add( wi );
		}
		return items;
	}

	/**
	 * The station's current reading, hourly, daily and observation series; null when the server
	 * cannot be reached.
	 */
	public static WeatherGroup getWeather( Station station, Updater updater )
	{
		try
		{
			WeatherGroup group = new WeatherGroup();
			// The current reading is the first record of the INFOTYPE_HOURLY answer, and the rest
			// of that answer is discarded.
			ArrayList<WeatherInfo> current = requestItems( station, WeatherInfo.INFOTYPE_HOURLY, updater.widgetId );
			if ( current != null && current.size() > 0 )
				group.current = current.get( 0 );
			// Each series is requested separately. A non-200 answer leaves that one field null and
			// the group is still returned. Only an IOException, at any of the four requests,
			// discards the whole group.
			group.hourlyItems = requestItems( station, WeatherInfo.INFOTYPE_METAR, updater.widgetId );
			group.dailyItems = requestItems( station, WeatherInfo.INFOTYPE_WEEKLY, updater.widgetId );
			group.extraItems = requestItems( station, WeatherInfo.INFOTYPE_HMC, updater.widgetId );
			group.source = station.name;
			// The timestamp is the moment the fetch finished, not a time sent by the server.
			group.timestamp = System.currentTimeMillis();
			return group;
		}
		catch( IOException e )
		{
			WeatherLog.logException( e, TAG, "cannot get weather of " + station.stationNumber );
			return null;
		}
	}

	/**
	 * Saves the station's weekly page into the file: 0 on success, else a failure code.
	 */
	public static int requestWeekFile( String path, long stationNumber )
	{
		try
		{
			// The codes are 1 when the server answered with something other than 200, and 2 for a
			// network or file-write failure. On code 1 the file is never opened.
			byte[] page = request( "/week?station=" + stationNumber, true );
			if ( page == null )
				return 1;
			try ( FileOutputStream out = new FileOutputStream( path ) )
			{
				out.write( page );
			}
			return 0;
		}
		catch( IOException e )
		{
			WeatherLog.logException( e, TAG, "cannot get the weekly page of " + stationNumber );
			return 2;
		}
	}

	//***** stations
	public static ArrayList<Station> findStations( ArrayList<Station> list, String firstLetters )
	{
		ArrayList<Station> found = new ArrayList<>();
		// This is a case-insensitive prefix match. A prefix longer than the name fails
		// regionMatches(), and an empty prefix matches every station that has a name.
		for ( Station station : list )
			if ( station.name != null && station.name.regionMatches( true, 0, firstLetters, 0, firstLetters.length() ) )
				found.add( station );
		return found;
	}

	/**
	 * The station at the shortest great-circle distance, or null for an empty list.
	 */
	public static Station findNearestStation( ArrayList<Station> list, double latitude, double longitude )
	{
		Station nearest = null;
		double best = Double.MAX_VALUE;
		for ( Station station : list )
		{
			double dLat = Math.toRadians( station.latitude - latitude );
			double dLon = Math.toRadians( station.longitude - longitude );
			// This is the haversine term a, without the arcsine and the radius. The distance grows
			// with a, so comparing a values picks the same station. For a point on the equator, a
			// station 1° north gives a = sin²(0.5°) ≈ 7.6e-5.
			double a = Math.pow( Math.sin( dLat / 2 ), 2 ) + Math.cos( Math.toRadians( latitude ) )
				* Math.cos( Math.toRadians( station.latitude ) ) * Math.pow( Math.sin( dLon / 2 ), 2 );
			// The comparison is strict, so on equal distances the earlier station in the list is
			// kept.
			if ( a < best )
			{
				best = a;
				nearest = station;
			}
		}
		return nearest;
	}

	//***** permissions
	public static boolean lacksLocationPermission()
	{
		// Only the coarse permission is checked here, while needPermissions() also requires the
		// fine one.
		return ContextCompat.checkSelfPermission( App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED;
	}

	public static boolean needPermissions()
	{
		for ( String permission : permissions )
			if ( ContextCompat.checkSelfPermission( App.getContext(), permission ) != PackageManager.PERMISSION_GRANTED )
				return true;
		return false;
	}

	/**
	 * Automatic location is not offered while location permission is lacking.
	 */
	public static boolean useDefaultStation()
	{
		// A true result means a fixed station is used because location permission is missing.
		return lacksLocationPermission();
	}

	//***** messages
	private static void toast( String text, int duration )
	{
		// The toast is posted to the main looper, so these message helpers can be called from
		// worker threads.
		new Handler( Looper.getMainLooper() ).post( () -> Toast.makeText( App.getContext(), text, duration ).show() );
	}

	public static void showMessage( int resId )
	{
		showMessage( App.getResString( resId ) );
	}

	public static void showMessage( String text )
	{
		toast( text, Toast.LENGTH_SHORT );
	}

	public static void showText( String text )
	{
		toast( text, Toast.LENGTH_LONG );
	}

	public static void showToastResource( int resId )
	{
		showMessage( App.getResString( resId ) );
	}

	/**
	 * Hands the text to MainActivity's handler, which shows it.
	 */
	public static void showToast( String text )
	{
		// The text travels under the key "msg" in the message's data bundle, for MainActivity's
		// handler to read.
		Message msg = MainActivity.handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString( "msg", text );
		msg.setData( data );
		MainActivity.handler.sendMessage( msg );
	}
}
