/*
 * Drives a station widget's settings through Robolectric. setUp binds a collection widget, writes
 * two Moscow stations with one type-10 record each and creates the widget's Updater. Each test
 * changes settings through SettingsActivity's views and dialogs. It then checks the widget's own
 * preferences, the Updater and the rendered widget, waiting first for the station name and then
 * for the widget's named weather work.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.jalremex.colorpicker.ColorPickerDialog;

/**
 * Job 17: a station widget's settings, opened from its LaunchPad, saved in its preferences and
 * applied to the widget when the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest
{
	private int id;
	private Updater upd;

	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		TestEnv.acceptTerms();
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325",
			"1665;Москва, Тушино;Россия;Москва и область;GMT+03:00;170;55.8747;37.4294" );
		for ( String sta : new String[] { "1659", "1665" } )
			TestEnv.write( sta + "/10.txt", TestEnv.utc( 0, "yyyy-MM-dd;HH:mm" ) + ";748;-6.8;210;88;71;2;-8.5;3.5;0.4;6;0.6;10;100" );
		// a station widget bound by the host, with its updater
		id = shadowOf( AppWidgetManager.getInstance( TestEnv.app() ) ).createWidget( CWProvider.class, R.layout.collection_widget );
		upd = Updater.getOrCreateUpdater( id, true, new int[] { id } );
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	/**
	 * Each widget keeps its settings in a preferences file named after its id.
	 */
	private SharedPreferences widgetPrefs() { return TestEnv.app().getSharedPreferences( "prefs_wid_" + id, 0 ); }

	private View widget( int viewId ) { return shadowOf( AppWidgetManager.getInstance( TestEnv.app() ) ).getViewFor( id ).findViewById( viewId ); }

	/**
	 * Returns the latest dialog Robolectric has seen, which is how callers get the one a click
	 * opened; a click that opens none yields an older dialog or null.
	 */
	private static Dialog click( View view )
	{
		view.performClick();
		TestEnv.idleUntil( () -> true );
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void colourAndFixedStationReachTheWidget()
	{
		// the widget shows 1659, the default station without location permission
		upd.setDefaultStation();
		TestEnv.idleUntil( () -> "Москва, ВДНХ".equals( upd.getStationName() ) );
		TestEnv.awaitWork( "wth_work [" + id + "]" );

		// The activity started by LaunchPad's settings button is built as SettingsActivity, so
		// that intent must carry the widget id.
		LaunchPad pad = Robolectric.buildActivity( LaunchPad.class,
			new Intent().putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, id ) ).setup().get();
		pad.findViewById( R.id.settings_btn ).performClick();
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity( SettingsActivity.class,
			shadowOf( pad ).getNextStartedActivity() ).setup();
		SettingsActivity settings = screen.get();
		assertFalse( SettingsActivity.locationSetting.isEnabled() );  // 1659 is a fixed station

		ColorPickerDialog colour = (ColorPickerDialog) click( settings.findViewById( R.id.set_font_colour ) );
		// The picker opens on opaque yellow; setting green to 0 leaves opaque red, saved as
		// FFFF0000 once the dialog is dismissed and pending work has run.
		assertEquals( 0xFFFFFF00, colour.getColor() );
		( (SeekBar) colour.findViewById( R.id.greenSeekBar ) ).setProgress( 0 );
		colour.dismiss();
		TestEnv.idleUntil( () -> true );
		assertEquals( "FFFF0000", widgetPrefs().getString( "wd_font_colour", null ) );

		Dialog pick = click( settings.findViewById( R.id.set_station ) );
		click( pick.findViewById( R.id.loc_fixed ) );
		( (EditText) pick.findViewById( R.id.loc_latitude ) ).setText( "55.87" );
		( (EditText) pick.findViewById( R.id.loc_longitude ) ).setText( "37.43" );
		// 55.87, 37.43 lies far nearer Тушино (55.8747, 37.4294) than ВДНХ (55.8311, 37.6325), so
		// the search picks station 1665.
		click( pick.findViewById( R.id.search ) );
		click( pick.findViewById( R.id.okay ) );
		assertEquals( 1665L, widgetPrefs().getLong( "user_station", -1 ) );

		screen.pause().stop().destroy();  // the user leaves the screen
		// The new colour is already on the widget's address text right after destroy, before any
		// idling.
		assertEquals( 0xFFFF0000, ( (TextView) widget( R.id.w_addr ) ).getCurrentTextColor() );

		// The station change then shows up in order: the name first, then the finished weather
		// work for this widget id.
		TestEnv.idleUntil( () -> "Москва, Тушино".equals( upd.getStationName() ) );
		TestEnv.awaitWork( "wth_work [" + id + "]" );
		assertEquals( 1665L, upd.getCurrentStation().stationNumber );
		assertEquals( "Москва, Тушино", ( (TextView) widget( R.id.w_addr ) ).getText().toString() );
	}

	@Test
	public void savesTypedSettingsAndLocksLocationIntervalForAFixedStation()
	{
		// a user who allowed location: automatic is offered; the widget has its station list
		shadowOf( (Application) TestEnv.app() ).grantPermissions( Manifest.permission.ACCESS_COARSE_LOCATION );
		upd.setDefaultStation();
		TestEnv.idleUntil( upd::hasStations );
		// Opened directly with the widget id, not through LaunchPad.
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity( SettingsActivity.class,
			new Intent().putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, id ) ).setup();
		SettingsActivity settings = screen.get();
		Spinner loc = settings.findViewById( R.id.loc_interval ), wth = settings.findViewById( R.id.wth_interval );
		CheckBox weekly = settings.findViewById( R.id.weekly_forecast ), light = settings.findViewById( R.id.light_theme );

		// loadSettings' defaults; automatic location keeps the location interval
		assertEquals( "30 мин", loc.getSelectedItem() );
		assertEquals( "1 ч", wth.getSelectedItem() );
		assertFalse( weekly.isChecked() );
		assertTrue( light.isChecked() );
		assertTrue( loc.isEnabled() );

		Dialog pick = click( settings.findViewById( R.id.set_station ) );
		click( pick.findViewById( R.id.name_fixed ) );
		( (EditText) pick.findViewById( R.id.first_letters ) ).setText( "Москва, Т" );
		shadowOf( (ListView) click( pick.findViewById( R.id.search ) ).findViewById( R.id.station_list ) ).performItemClick( 0 );
		click( pick.findViewById( R.id.okay ) );
		// Choosing a fixed station disables the location interval at once, before anything is
		// saved.
		assertFalse( loc.isEnabled() );
		assertEquals( 5, SettingsActivity.updateFlags );

		// Although the location interval is disabled, its new selection is still saved.
		loc.setSelection( 0 );
		wth.setSelection( 4 );
		weekly.setChecked( true );
		light.setChecked( false );
		// Pausing alone saves: the preferences and the Updater fields are read right after it.
		screen.pause();
		Map<String, ?> saved = widgetPrefs().getAll();
		// Spinner positions are saved as numbers, not labels: location position 0 gives 900 and
		// weather position 4 gives 10800.
		assertEquals( 900, saved.get( "loc_update_interval" ) );
		assertEquals( 10800, saved.get( "wth_update_interval" ) );
		assertEquals( 1665L, saved.get( "user_station" ) );
		assertEquals( Boolean.TRUE, saved.get( "weekly_forecast" ) );
		assertEquals( Boolean.FALSE, saved.get( "light_theme" ) );
		// Settings left untouched are written too.
		assertEquals( Boolean.FALSE, saved.get( "weekdays" ) );
		assertEquals( Boolean.TRUE, saved.get( "show_sun" ) );
		// the updater took them, and its chain brings the station's weather
		assertTrue( upd.weeklyForecast );
		assertFalse( upd.lightTheme );
		TestEnv.idleUntil( () -> "Москва, Тушино".equals( upd.getStationName() ) );
		TestEnv.awaitWork( "wth_work [" + id + "]" );
	}
}
