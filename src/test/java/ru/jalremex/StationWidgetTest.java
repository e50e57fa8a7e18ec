/*
 * Robolectric tests that drive the station widget through creation, configuration, page rendering,
 * the hourly alarm, its menu, location moves, process restarts and deletion, against the stub
 * weather server that TestEnv feeds with files. setUp writes two stations and their data files.
 * Each test then creates a widget through the shadow AppWidgetManager and waits for the work
 * tagged "wth_work [id]". configure sends "notify_permissions" so the widget's Updater fetches
 * station 1659. Assertions read the rendered widget view, the CWService factory's pages and the
 * Updater's fields. Waits idle the main looper until a condition holds, because broadcasts and
 * work finish asynchronously.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.AdapterViewFlipper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Jobs 14-16: the station widget (CWProvider, CWService), a page's details (ShowInfo), the widget's menu (LaunchPad); job 11: its saved state. */
@RunWith( RobolectricTestRunner.class )
public class StationWidgetTest
{
	/**
	 * Cast to Application so shadowOf(app) exposes started activities, sent broadcasts and granted
	 * permissions.
	 */
	private final Application app = (Application) TestEnv.app();
	private final AppWidgetManager mgr = AppWidgetManager.getInstance( app );

	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		// Station 1659 is the one a widget gets without location permission. 1666 lies near the
		// coordinates the location test simulates.
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325",
			"1666;Немчиновка;Россия;Москва и область;GMT+03:00;185;55.7089;37.3694" );
		// Gives 1659 a current record 30 minutes old at -6.8, the value the restart test expects
		// to come back from saved state.
		current( "1659", "-6.8" );
		// Two hourly records, 60 and 120 minutes ahead. Their first temperature, -3.4, is what
		// ShowInfo must show for page 1.
		TestEnv.write( "1659/30.txt", TestEnv.utc( 60, "yyyy-MM-dd;HH:mm" ) + ";752;-3.4;180;78;3;4;8",
			TestEnv.utc( 120, "yyyy-MM-dd;HH:mm" ) + ";751;-4.5;190;80;4;3;7" );
		// One daily record for today. Its -5, 748, 88 and 3 appear in the daily page's texts
		// checked below.
		TestEnv.write( "1659/20.txt", TestEnv.utc( 0, "yyyy-MM-dd" ) + ";day;748;-5;210;88;46;3" );
		current( "1666", "-2.0" );
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	private static void current( String station, String temp ) throws Exception
	{
		// Rewrites the station's 10.txt with a timestamp 30 minutes back and the given
		// temperature, so the next fetch returns the new value.
		TestEnv.write( station + "/10.txt", TestEnv.utc( -30, "yyyy-MM-dd;HH:mm" ) + ";748;" + temp + ";210;88;71;2;-8.5;3.5;0.4;6;0.6;10;100" );
	}

	private Intent toProvider( String action, int wid )
	{
		// Explicit intent to CWProvider carrying the action and the widget id as
		// EXTRA_APPWIDGET_ID.
		return new Intent( app, CWProvider.class ).setAction( action ).putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, wid );
	}

	/**
	 * With these arguments the lookup gives null once the widget is deleted, as the deletion test
	 * asserts, so it does not create an Updater there.
	 */
	private static Updater updater( int wid ) { return Updater.getOrCreateUpdater( wid, false, null ); }

	/**
	 * unique selects lookup by unique-work name instead of by tag. A failed future becomes an
	 * AssertionError so it fails the test.
	 */
	private List<WorkInfo> works( String tag, boolean unique )
	{
		WorkManager wm = WorkManager.getInstance( app );
		try { return ( unique ? wm.getWorkInfosForUniqueWork( tag ) : wm.getWorkInfosByTag( tag ) ).get(); }
		catch( Exception e ) { throw new AssertionError( e ); }
	}

	/** Idles until the condition holds and the widget's work chain has finished. */
	private void awaitChain( int wid, BooleanSupplier condition )
	{
		// The condition alone can hold while later steps of the chain are still running, so both
		// are required before assertions read the widget.
		TestEnv.idleUntil( () -> condition.getAsBoolean() && works( "wth_work [" + wid + "]", false ).stream().allMatch( i -> i.getState().isFinished() ) );
	}

	/**
	 * The view the shadow manager built from the RemoteViews most recently pushed for this id.
	 */
	private View widget( int wid ) { return shadowOf( mgr ).getViewFor( wid ); }

	private String header( int wid ) { return ( (TextView) widget( wid ).findViewById( R.id.w_addr ) ).getText().toString(); }

	private int createWidget()
	{
		int wid = shadowOf( mgr ).createWidget( CWProvider.class, R.layout.collection_widget );
		// Creation itself enqueues the widget's work, so the test waits for it before sending
		// anything else.
		TestEnv.awaitWork( "wth_work [" + wid + "]" );
		return wid;
	}

	/** The configuration's accept notifies the provider; without location permission the widget gets 1659. */
	private int configure( int wid )
	{
		// The broadcast is only delivered when the main looper idles, which awaitChain does.
		app.sendBroadcast( toProvider( "notify_permissions", wid ) );
		awaitChain( wid, () -> updater( wid ).getCurrentWeather() != null );
		return wid;
	}

	private RemoteViewsFactory pages( int wid )
	{
		// The service is set up fresh and gets only the widget id. onCreate must run before
		// getCount or getViewAt are used.
		RemoteViewsFactory f = Robolectric.setupService( CWService.class )
			.onGetViewFactory( new Intent().putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, wid ) );
		f.onCreate();
		return f;
	}

	private static String text( View v, int id ) { return ( (TextView) v.findViewById( id ) ).getText().toString(); }

	@Test
	public void widgetShowsItsStationAndPagesAndUpdates() throws Exception
	{
		int wid = createWidget();
		// Written before configure so the first render uses them: text FF00FF00, header background
		// 80102030, page background FF203040. weekly_forecast adds the daily page, and show_sun
		// false hides cw_sun.
		app.getSharedPreferences( "prefs_wid_" + wid, Context.MODE_PRIVATE ).edit().putString( "wd_font_colour", "FF00FF00" )
			.putString( "wd_back_colour", "80102030" ).putString( "wd_back_colour2", "FF203040" ).putBoolean( "weekly_forecast", true )
			.putBoolean( "weekdays", true ).putBoolean( "show_sun", false ).commit();
		configure( wid );
		assertEquals( "Москва, ВДНХ", header( wid ) );
		assertEquals( 0xFF00FF00, ( (TextView) widget( wid ).findViewById( R.id.w_addr ) ).getCurrentTextColor() );
		assertEquals( 0x80102030, ( (ColorDrawable) widget( wid ).findViewById( R.id.first_line ).getBackground() ).getColor() );

		RemoteViewsFactory f = pages( wid );
		assertEquals( 2, f.getCount() );  // current, then the daily item
		View page = f.getViewAt( 1 ).apply( app, null );
		assertEquals( 0xFF203040, ( (ColorDrawable) page.getBackground() ).getColor() );
		assertEquals( "день, " + updater( wid ).getCurrentWeather().dailyItems.get( 0 ).getWeekday(), text( page, R.id.cw_time ) );
		assertEquals( "-5,0°C", text( page, R.id.cw_temp ) );
		// Wind 3 from the daily record becomes "3,0", then pressure 748 and humidity 88. The
		// expected strings use a decimal comma.
		assertEquals( "ветер 3,0 м/с, 748 мм, 88%", text( page, R.id.cw_info ) );
		assertEquals( 0xFF00FF00, ( (TextView) page.findViewById( R.id.cw_temp ) ).getCurrentTextColor() );
		assertEquals( View.GONE, page.findViewById( R.id.cw_sun ).getVisibility() );

		// an hour on, the one-shot alarm fetches the new weather and sets the next alarm
		current( "1659", "1.5" );
		// Backdates the last fetch by an hour, as if an hour had passed, without moving the system
		// clock.
		updater( wid ).lastWeatherTime -= 3600000L;
		ShadowAlarmManager alarms = shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) );
		// Fires the earliest scheduled alarm, which is the widget's single one-shot alarm.
		alarms.fireAlarm( alarms.peekNextScheduledAlarm() );
		awaitChain( wid, () -> updater( wid ).getCurrentWeather().current.getTemperature() == 1.5 );
		// The factory rereads the Updater's weather only here, as a launcher does after a data
		// change.
		f.onDataSetChanged();
		assertEquals( "1,5°C", text( f.getViewAt( 0 ).apply( app, null ), R.id.cw_temp ) );
		// 3,000,000 ms is 50 minutes, so the new alarm was set roughly an hour out rather than at
		// once.
		assertTrue( alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3000000L );
	}

	@Test
	public void tappingAPageShowsItsDetails()
	{
		int wid = configure( createWidget() );
		RemoteViewsFactory f = pages( wid );
		// With default preferences there is no daily page, so the hourly records follow the
		// current one.
		assertEquals( 3, f.getCount() );  // current, then two hourly items
		AdapterViewFlipper flipper = widget( wid ).findViewById( R.id.page_flipper );
		// Stands in for the launcher's adapter so the flipper's children are real views built from
		// the factory's pages.
		flipper.setAdapter( new BaseAdapter()  // the launcher's adapter of the factory's pages
		{
			public int getCount() { return f.getCount(); }
			public Object getItem( int i ) { return null; }
			public long getItemId( int i ) { return f.getItemId( i ); }
			public View getView( int i, View old, ViewGroup parent )
			{
				RemoteViews rv = f.getViewAt( i );
				// The flag makes a child's click fill-in intent merge with the flipper's
				// pending-intent template when the item is clicked.
				rv.addFlags( RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD );
				return rv.apply( app, parent );
			}
		} );
		// Page 1 is the first hourly record, and with show_sun at its default the sun row is
		// visible.
		flipper.setDisplayedChild( 1 );
		assertEquals( View.VISIBLE, flipper.getCurrentView().findViewById( R.id.cw_sun ).getVisibility() );
		// The click at position 1 sends the filled-in template, which starts ShowInfo with
		// current_position 1.
		flipper.performItemClick( flipper.getCurrentView(), 1, 1 );

		Intent started = shadowOf( app ).getNextStartedActivity();
		assertEquals( 1, started.getIntExtra( "current_position", -1 ) );
		ShowInfo info = Robolectric.buildActivity( ShowInfo.class, started ).setup().get();
		assertTrue( text( info.getWindow().getDecorView(), R.id.etext ).contains( "Температура: -3,4°C" ) );
	}

	/** Opens the widget's menu, taps the button and gives the activity it started. */
	private Intent tap( Intent menu, int button )
	{
		// Each tap builds a new LaunchPad from the same menu intent, so one test can press several
		// buttons.
		Robolectric.buildActivity( LaunchPad.class, menu ).setup().get().findViewById( button ).performClick();
		return shadowOf( app ).getNextStartedActivity();
	}

	@Test
	public void headerOpensTheWidgetMenu() throws Exception
	{
		int wid = configure( createWidget() );
		widget( wid ).findViewById( R.id.first_line ).performClick();
		// An always-true condition just idles the looper once so the header's pending intent runs.
		TestEnv.idleUntil( () -> true );
		Intent menu = shadowOf( app ).getNextStartedActivity();
		assertEquals( LaunchPad.class.getName(), menu.getComponent().getClassName() );

		// The about button passes the asset page to open in the "url" extra.
		assertEquals( "file:///android_asset/about.html", tap( menu, R.id.about_btn ).getStringExtra( "url" ) );
		Intent settings = tap( menu, R.id.settings_btn );
		assertEquals( SettingsActivity.class.getName(), settings.getComponent().getClassName() );
		// Settings are opened for this widget, identified by its id.
		assertEquals( wid, settings.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) );
		ShowStaInfo sta = Robolectric.buildActivity( ShowStaInfo.class, tap( menu, R.id.sta_info_btn ) ).setup().get();
		assertTrue( text( sta.getWindow().getDecorView(), R.id.etext ).contains( "Москва, ВДНХ" ) );

		// update now: a forced fetch though the weather is recent, then the toast
		current( "1659", "0.5" );
		tap( menu, R.id.update_btn );
		awaitChain( wid, () -> updater( wid ).getCurrentWeather().current.getTemperature() == 0.5 );
		// The toast confirms the forced fetch completed.
		assertEquals( "Данные обновлены", ShadowToast.getTextOfLatestToast() );

		// With no active network, a LaunchPad built afterwards shows the update button disabled.
		shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		assertFalse( Robolectric.buildActivity( LaunchPad.class, menu ).setup().get().findViewById( R.id.update_btn ).isEnabled() );
	}

	@Test
	public void locationUpdateMovesTheWidgetToTheNearestStation() throws Exception
	{
		// Permissions are granted and the network provider enabled, so the widget looks for its
		// location instead of taking 1659.
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION );
		LocationManager lm = (LocationManager) app.getSystemService( Context.LOCATION_SERVICE );
		shadowOf( lm ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );
		int wid = createWidget();
		// Before any fix arrives the header shows the placeholder text.
		assertEquals( "Местоположение ещё не определено", header( wid ) );

		// the single network fix that StartUpdates asks for when the fused location fails
		TestEnv.idleUntil( () -> updater( wid ).singleUpdateIntent != null );
		Location loc = new Location( LocationManager.NETWORK_PROVIDER );
		loc.setLatitude( 55.71 );
		loc.setLongitude( 37.37 );
		// 55.71, 37.37 is about 0.001° from 1666 and about 0.12° in latitude and 0.26° in
		// longitude from 1659, so 1666 is the nearest.
		shadowOf( lm ).simulateLocation( loc );
		awaitChain( wid, () -> "Немчиновка".equals( header( wid ) ) );
		assertEquals( -2.0, updater( wid ).getCurrentWeather().current.getTemperature(), 0 );

		// the same station again: no fetch
		List<WorkInfo> before = works( "wth_work [" + wid + "]", false );
		// 55.70, 37.36 is still nearest to 1666. The work list must stay unchanged, which shows no
		// new fetch was enqueued.
		app.sendBroadcast( toProvider( "location_update", wid ).putExtra( "coords", new double[] { 55.70, 37.36 } ) );
		TestEnv.idleUntil( () -> true );
		assertEquals( before, works( "wth_work [" + wid + "]", false ) );
		assertEquals( 1666L, updater( wid ).getCurrentStation().stationNumber );
	}

	@Test
	public void pageDetailsWithoutUpdaterRestartIt()
	{
		int wid = configure( createWidget() );
		( (Map<?, ?>) TestEnv.getStatic( Updater.class, "updaters" ) ).clear();  // the app's process was restarted
		// Opens page details while no Updater is in memory. ShowInfo must rebuild it and start
		// itself again with the same position.
		Robolectric.buildActivity( ShowInfo.class, new Intent( app, ShowInfo.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, wid ).putExtra( "current_position", 1 ) ).setup();
		Intent[] started = new Intent[1];
		// A one-element array lets the lambda keep the started intent. The loop idles until the
		// relaunch happens.
		TestEnv.idleUntil( () -> ( started[0] = shadowOf( app ).getNextStartedActivity() ) != null );
		assertEquals( ShowInfo.class.getName(), started[0].getComponent().getClassName() );
		assertEquals( 1, started[0].getIntExtra( "current_position", -1 ) );
		ShowInfo info = Robolectric.buildActivity( ShowInfo.class, started[0] ).setup().get();
		assertTrue( text( info.getWindow().getDecorView(), R.id.etext ).contains( "Температура: -3,4°C" ) );
	}

	/** As after a restart of the app's process: the updaters are gone, then the host's APPWIDGET_UPDATE runs the new chain. */
	private void updateAfterRestart( int wid )
	{
		// Ids of work from before the restart, so the wait below accepts only a new, non-empty,
		// fully finished chain.
		List<UUID> old = works( "wth_work [" + wid + "]", false ).stream().map( WorkInfo::getId ).collect( Collectors.toList() );
		TestEnv.restartApp();
		// The host sends APPWIDGET_UPDATE with an id array, which starts the new chain for the
		// widget.
		app.sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setClass( app, CWProvider.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { wid } ) );
		TestEnv.idleUntil( () -> {
			List<WorkInfo> now = works( "wth_work [" + wid + "]", false );
			return !now.isEmpty() && now.stream().allMatch( i -> i.getState().isFinished() && !old.contains( i.getId() ) );
		} );
	}

	@Test
	public void afterARestartTheWidgetShowsRecentSavedStateButNotOldState() throws Exception
	{
		int wid = configure( createWidget() );
		// The server is stopped before the restart, so the only source of the weather is the saved
		// state.
		TestEnv.tearDown();  // the server is down
		updateAfterRestart( wid );
		assertEquals( -6.8, updater( wid ).getCurrentWeather().current.getTemperature(), 0 );
		assertEquals( "Москва, ВДНХ", header( wid ) );
		assertEquals( 3, pages( wid ).getCount() );

		// saved more than four intervals (3600 s) ago (Room refuses the main thread)
		Executors.newSingleThreadExecutor().submit( () -> {
			Updater.StateDao dao = Updater.SavedStateDatabase.getInstance().stateDao();
			Updater.WidgetState state = dao.getInternals( wid ).get( 0 );
			// 4 × 3,600,000 + 60,000 = 14,460,000 ms, one minute past four intervals, so the saved
			// state counts as too old.
			state.updateTime -= 4 * 3600000L + 60000L;
			dao.saveInternals( state );
		} ).get();
		updateAfterRestart( wid );
		// The old state is not used, so there is no weather and the factory has no pages.
		assertNull( updater( wid ).getCurrentWeather() );
		assertEquals( 0, pages( wid ).getCount() );
	}

	@Test
	public void deletingTheWidgetDropsItsState() throws Exception
	{
		int wid = configure( createWidget() );
		RemoteViewsFactory f = pages( wid );
		// SharedPreferences files live in shared_prefs next to the files directory.
		File prefs = new File( app.getFilesDir().getParent(), "shared_prefs/prefs_wid_" + wid + ".xml" );
		// Waits until the widget's preferences are on disk, so their removal can be checked.
		TestEnv.idleUntil( prefs::exists );
		app.sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_DELETED ).setClass( app, CWProvider.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, wid ) );
		// The cancelled unique work "dummy_work<id>" signals that the deletion handling ran.
		TestEnv.idleUntil( () -> works( "dummy_work" + wid, true ).get( 0 ).getState() == WorkInfo.State.CANCELLED );
		assertNull( updater( wid ) );
		// A factory created before the deletion now reports no pages.
		assertEquals( 0, f.getCount() );
		assertFalse( prefs.exists() );
		// Room queries are refused on the main thread, so the check runs on an executor.
		assertTrue( Executors.newSingleThreadExecutor().submit( () ->
			Updater.SavedStateDatabase.getInstance().stateDao().getInternals( wid ) ).get().isEmpty() );
	}
}
