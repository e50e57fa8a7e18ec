/*
 * Drives MainActivity against the stub weather server, whose data files each test writes before
 * launch. setUp accepts the terms and writes two stations plus one current reading for station
 * 1659; a test then adds the hourly, daily or local files it needs, and launch() builds the
 * activity and waits for the widget-0 work. The helpers read results back from the views: the
 * chart's point count, the toolbar title and menu, and text views by id. Menu items are fired
 * through onOptionsItemSelected, and posted results such as toasts are awaited by idling until
 * they appear.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's weather against the stub server: the default station (job 4), the chart
 * kinds (job 5) and refresh (job 10).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * The date and the time form two semicolon-separated fields, so one format string gives the
	 * first two fields of an hourly or current line.
	 */
	private static final String HOUR = "yyyy-MM-dd;HH:mm";

	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		// Accepted before any launch, so MainActivity opens on the weather and not on the terms
		// screen.
		TestEnv.acceptTerms();
		// Two stations only; showsTheDefaultStationsWeather asserts this count, and refresh checks
		// that the second entry stays Балчуг.
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325",
			"1641;Москва, Балчуг;Россия;Москва и область;GMT+03:00;127;55.7453;37.6289" );
		// With this current reading alone (-6.8), the daily and weekly charts have no data, which
		// withOnlyACurrentReadingShowsItsTextOrAMessage relies on.
		TestEnv.write( "1659/10.txt", TestEnv.utc( 0, HOUR ) + ";748;-6.8;210;88;71;2;-8.5;3.5;0.4;6;0.6;10;100" );
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	/**
	 * Writes three hourly lines at now, now plus 60 and now plus 120 minutes, so the daily chart
	 * gets 3 points. Only the first line's temperature varies, so a changed value such as -9.9
	 * after refresh shows that new data was fetched.
	 */
	private void writeHourly( String temperature ) throws Exception
	{
		TestEnv.write( "1659/30.txt", TestEnv.utc( 0, HOUR ) + ";752;" + temperature + ";180;78;3;4;8",
			TestEnv.utc( 60, HOUR ) + ";751;-3.6;180;79;4;4;8", TestEnv.utc( 120, HOUR ) + ";750;-3.9;190;80;4;3;7" );
	}

	private void launch()
	{
		// The main screen uses updater 0, so it waits for the work tagged for widget 0; the views
		// hold the fetched weather before any assertion runs.
		main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		TestEnv.awaitWork( "wth_work [0]" );
	}

	private int points()
	{
		CombinedChart chart = main.findViewById( R.id.chart1 );
		// Returns 0 when the chart has no data. Otherwise it counts the entries of the first line
		// data set only, which tracks the number of records written for the chosen kind.
		return chart.getData() == null ? 0 : chart.getData().getLineData().getDataSets().get( 0 ).getEntryCount();
	}

	private String text( int id ) { return ( (TextView) main.findViewById( id ) ).getText().toString(); }

	private String title() { return String.valueOf( ( (Toolbar) main.findViewById( R.id.toolbar ) ).getTitle() ); }

	private Menu menu() { return ( (Toolbar) main.findViewById( R.id.toolbar ) ).getMenu(); }

	@Test
	public void showsTheDefaultStationsWeather() throws Exception
	{
		writeHourly( "-3.4" );
		launch();
		assertEquals( 2, Updater.stations.size() );
		assertEquals( "Москва, ВДНХ", title() );
		assertEquals( 3, points() );
		// The shown text comes from the first hourly line (-3.4), not from the current reading
		// (-6.8), and uses a decimal comma. The text is passed as the failure message.
		assertTrue( text( R.id.time_date ), text( R.id.time_date ).contains( "-3,4°C" ) );
	}

	@Test
	public void switchesChartKindsAsTheDataAllow() throws Exception
	{
		writeHourly( "-3.4" );
		// One date with a day and a night line gives the weekly chart 2 points.
		TestEnv.write( "1659/20.txt", TestEnv.utc( 0, "yyyy-MM-dd" ) + ";day;748;-5;210;88;46;3",
			TestEnv.utc( 0, "yyyy-MM-dd" ) + ";night;747;-8;220;90;46;3" );
		// Three local records 30 minutes apart, ending now, give the local chart 3 points. The
		// empty fields are left unset.
		TestEnv.write( "1659/200.txt", TestEnv.utc( -60, "yyyy-MM-dd HH:mm:ss" ) + ";999.9;;-7.0;5;210;86;13;;2;100",
			TestEnv.utc( -30, "yyyy-MM-dd HH:mm:ss" ) + ";999.1;;-7.2;5;210;87;13;;2;100",
			TestEnv.utc( 0, "yyyy-MM-dd HH:mm:ss" ) + ";998.6;;-7.4;5;210;87;13;;2;100" );
		launch();
		// The separator count on the left axis is taken before any switch. The last assertion then
		// checks that switching back to daily does not add the separators again.
		int separators = ( (CombinedChart) main.findViewById( R.id.chart1 ) ).getAxisLeft().getLimitLines().size();
		assertTrue( menu().findItem( R.id.nav_weekly ).isEnabled() && menu().findItem( R.id.nav_local ).isEnabled() );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_weekly ) );
		assertEquals( 2, points() );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_local ) );
		assertEquals( 3, points() );
		// The local chart replaces the station name in the title with the observation-data string.
		assertEquals( App.getResString( R.string.hmc_observ_data ), title() );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_daily ) );
		assertEquals( 3, points() );
		assertEquals( separators, ( (CombinedChart) main.findViewById( R.id.chart1 ) ).getAxisLeft().getLimitLines().size() );
	}

	@Test
	public void withAutomaticLocationAndNoFixYetNothingFails()
	{
		// Granting the location permissions and enabling the network provider sends the updater
		// down the automatic-location path instead of using a fixed station.
		shadowOf( (Application) TestEnv.app() ).grantPermissions( Util.permissions );
		shadowOf( (LocationManager) TestEnv.app().getSystemService( Context.LOCATION_SERVICE ) )
			.setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );
		launch();
		// the fused location fails here, and the main screen asks for no network fix
		TestEnv.idleUntil( () -> ShadowLog.getLogsForTag( "ru.jalremex:Updater" ).stream()
			.anyMatch( l -> l.msg.equals( "start_updates: onComplete()/FLP failed for wid=0" ) ) );
		// With no fix there is no current station. Asking for the site then fails with the
		// data_bad_nn toast instead of crashing.
		assertNull( Updater.getUpdater( 0 ).currentStation );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_go_site ) );
		TestEnv.idleUntil( () -> App.getResString( R.string.data_bad_nn ).equals( ShadowToast.getTextOfLatestToast() ) );
	}

	@Test
	public void withOnlyACurrentReadingShowsItsTextOrAMessage()
	{
		launch();
		// Without hourly or daily files, both chart kinds start disabled.
		assertFalse( menu().findItem( R.id.nav_daily ).isEnabled() || menu().findItem( R.id.nav_weekly ).isEnabled() );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_local ) );
		// A single current reading leaves the chart hidden, but the text still shows that reading.
		assertEquals( View.INVISIBLE, main.findViewById( R.id.chart1 ).getVisibility() );
		assertTrue( text( R.id.time_date ).contains( "-6,8°C" ) );
		// The weekly item is fired directly although it is disabled; the activity answers with the
		// no_weather_data toast.
		main.onOptionsItemSelected( menu().findItem( R.id.nav_weekly ) );
		TestEnv.idleUntil( () -> App.getResString( R.string.no_weather_data ).equals( ShadowToast.getTextOfLatestToast() ) );
	}

	@Test
	public void refreshFetchesTheWeatherButNotTheStationList() throws Exception
	{
		writeHourly( "-3.4" );
		launch();
		// Everything after launch changes the server's data: a new hourly temperature, a station
		// list without Балчуг, and a first local record.
		writeHourly( "-9.9" );
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325",
			"1666;Немчиновка;Россия;Москва и область;GMT+03:00;199;55.7;37.37" );
		TestEnv.write( "1659/200.txt", TestEnv.utc( 0, "yyyy-MM-dd HH:mm:ss" ) + ";999.9;;-7.0;5;210;86;13;;2;100" );
		main.onOptionsItemSelected( menu().findItem( R.id.nav_sta_refresh ) );
		// Refresh refetches the weather, so the new -9.9 appears, and the new local file enables
		// the local chart.
		TestEnv.idleUntil( () -> text( R.id.time_date ).contains( "-9,9°C" ) );
		assertTrue( menu().findItem( R.id.nav_local ).isEnabled() );
		// The station list is not refetched, so its second entry is still Балчуг and not the
		// server's new Немчиновка.
		assertEquals( "Москва, Балчуг", Updater.stations.get( 1 ).name );
		TestEnv.idleUntil( () -> App.getResString( R.string.data_updated ).equals( ShadowToast.getTextOfLatestToast() ) );
	}
}
