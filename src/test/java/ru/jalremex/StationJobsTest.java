/*
 * Drives the main screen's station dialogs and screens against the stub server. setUp writes three
 * stations, with current and hourly data for 1659 and 1641 only. launch() builds MainActivity,
 * waits for the widget-0 work, and then waits for the default station's title. The helpers act as
 * the user: they open drawer items through onNavigationItemSelected, toolbar items through
 * performIdentifierAction, and tap dialog buttons by click. Each action idles afterwards so posted
 * work settles. The tests inspect the latest dialog from ShadowDialog and the toasts shown.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's station jobs against the stub server: 6 pick a station, 7 recent and
 * favourites, 8 station info, 9 the station's weekly page in WebActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest
{
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		TestEnv.acceptTerms();
		// Тверь has no weather files. It is only reached by the coordinate search, which picks it
		// for 57, 36.
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325",
			"1641;Москва, Балчуг;Россия;Москва и область;GMT+03:00;127;55.7453;37.6289",
			"27402;Тверь;Россия;Тверская область;GMT+03:00;136;56.9000;35.9000" );
		// Both Moscow stations get data, so switching to 1641 can load its weather and title.
		for ( String sta : new String[] { "1659", "1641" } )
		{
			TestEnv.write( sta + "/10.txt", TestEnv.utc( 0, "yyyy-MM-dd;HH:mm" ) + ";748;-6.8;210;88;71;2;-8.5;3.5;0.4;6;0.6;10;100" );
			TestEnv.write( sta + "/30.txt", TestEnv.utc( 0, "yyyy-MM-dd;HH:mm" ) + ";752;-3.4;180;78;3;4;8",
				TestEnv.utc( 60, "yyyy-MM-dd;HH:mm" ) + ";751;-3.6;180;79;4;4;8" );
		}
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	private void launch()
	{
		main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		TestEnv.awaitWork( "wth_work [0]" );
		// The title appears only once the weather is loaded, so launch waits for the default
		// station 1659 by name.
		awaitTitle( "Москва, ВДНХ" );
	}

	private void awaitTitle( String title )
	{
		Toolbar toolbar = main.findViewById( R.id.toolbar );
		// The title can still be null before the weather arrives, so it is checked first.
		TestEnv.idleUntil( () -> toolbar.getTitle() != null && toolbar.getTitle().toString().equals( title ) );
	}

	private NavigationView nav() { return main.findViewById( R.id.nav_view ); }

	/** Opens a drawer item as a tap does; returns the dialog it shows. */
	private Dialog drawer( int id )
	{
		main.onNavigationItemSelected( nav().getMenu().findItem( id ) );
		TestEnv.idleUntil( () -> true );
		// Idling first lets the item's posted work run, so the dialog read here is the one the
		// item opened.
		return ShadowDialog.getLatestDialog();
	}

	private void options( int id )
	{
		Toolbar toolbar = main.findViewById( R.id.toolbar );
		// Fails when the toolbar menu did not handle the id.
		assertTrue( toolbar.getMenu().performIdentifierAction( id, 0 ) );
	}

	private static void click( Dialog dialog, int id )
	{
		dialog.findViewById( id ).performClick();
		TestEnv.idleUntil( () -> true );
	}

	/** A long tap on a list item, which the list hands to its long-click listener. */
	private static void longTap( ListView list, int pos )
	{
		// Calls the listener directly, with no item view and the position used as the row id.
		list.getOnItemLongClickListener().onItemLongClick( list, null, pos, pos );
	}

	/** Waits for the message's toast (Util.showMessage posts it to the main looper). */
	private void awaitToast( int message )
	{
		// Passes once any toast with that text has been shown, not only the latest one.
		TestEnv.idleUntil( () -> ShadowToast.showedToast( main.getString( message ) ) );
	}

	@Test
	public void picksAStationByNameAndTheWeatherReloads()
	{
		launch();
		Dialog pick = drawer( R.id.nav_sta_add );
		( (EditText) pick.findViewById( R.id.first_letters ) ).setText( "мо" );
		// A search on "мо" matches both Moscow stations, so the list has 2 entries and Тверь is
		// left out.
		click( pick, R.id.search );
		ListView list = ShadowDialog.getLatestDialog().findViewById( R.id.station_list );
		assertEquals( 2, list.getCount() );
		// Search results read name, country, region.
		assertEquals( "Москва, Балчуг, Россия, Москва и область", list.getItemAtPosition( 1 ).toString() );
		// Picking a row fills the chosen-station text and enables okay.
		shadowOf( list ).performItemClick( 1 );
		assertTrue( ( (TextView) pick.findViewById( R.id.custom_sta ) ).getText().toString().contains( "Москва, Балчуг" ) );
		assertTrue( pick.findViewById( R.id.okay ).isEnabled() );
		click( pick, R.id.okay );
		// Okay stores the picked station as user_station. The weather then reloads for it, which
		// the title shows.
		assertEquals( 1641L, MainActivity.prefs.getLong( "user_station", -1 ) );
		awaitTitle( "Москва, Балчуг" );
	}

	@Test
	public void stationSearchRejectsBadInput()
	{
		launch();
		Dialog pick = drawer( R.id.nav_sta_add );
		EditText letters = pick.findViewById( R.id.first_letters );
		letters.setText( "м" );
		// A single letter is too short, and "яя" matches no station. Neither closes the dialog, so
		// the same instance stays the latest.
		click( pick, R.id.search );
		awaitToast( R.string.short_string );
		letters.setText( "яя" );
		click( pick, R.id.search );
		awaitToast( R.string.no_match );
		assertSame( pick, ShadowDialog.getLatestDialog() );

		click( pick, R.id.loc_fixed );
		( (EditText) pick.findViewById( R.id.loc_latitude ) ).setText( "91" );
		( (EditText) pick.findViewById( R.id.loc_longitude ) ).setText( "36" );
		click( pick, R.id.search );
		// A latitude of 91 is out of range: the search answers inv_coords and okay stays disabled.
		awaitToast( R.string.inv_coords );
		assertFalse( pick.findViewById( R.id.okay ).isEnabled() );
		( (EditText) pick.findViewById( R.id.loc_latitude ) ).setText( "57" );
		// At 57, 36 the search picks Тверь (56.9, 35.9) and enables okay.
		click( pick, R.id.search );
		assertTrue( ( (TextView) pick.findViewById( R.id.custom_sta ) ).getText().toString().contains( "Тверь" ) );
		assertTrue( pick.findViewById( R.id.okay ).isEnabled() );
	}

	@Test
	public void recentStationsAndFavourites()
	{
		// a returning user who had picked Балчуг; without location permission the screen starts on 1659
		MainActivity.prefs.edit().putLong( "user_station", 1641 ).commit();
		launch();
		// No favourites yet, so the menu item is disabled.
		assertFalse( nav().getMenu().findItem( R.id.nav_sta_favs ).isEnabled() );

		ListView recent = drawer( R.id.nav_sta_last ).findViewById( R.id.station_list );
		// Recent entries read name, region, country, an order that differs from the search list.
		assertEquals( "Москва, Балчуг, Москва и область, Россия", recent.getItemAtPosition( 0 ) );
		longTap( recent, 0 );
		awaitToast( R.string.added_to_favs );
		// The long tap stores the station's id as a one-element string set and enables the
		// favourites item.
		assertEquals( Collections.singleton( "1641" ), MainActivity.prefs.getStringSet( "favs", null ) );
		assertTrue( nav().getMenu().findItem( R.id.nav_sta_favs ).isEnabled() );

		ListView favs = drawer( R.id.nav_sta_favs ).findViewById( R.id.station_list );
		// A tap on a favourite switches to that station, which the title shows.
		shadowOf( favs ).performItemClick( 0 );
		awaitTitle( "Москва, Балчуг" );

		favs = drawer( R.id.nav_sta_favs ).findViewById( R.id.station_list );
		longTap( favs, 0 );
		awaitToast( R.string.removed_from_favs );
		// Removing the last favourite removes the whole set from the preferences and disables the
		// menu item again.
		assertNull( MainActivity.prefs.getStringSet( "favs", null ) );
		assertFalse( nav().getMenu().findItem( R.id.nav_sta_favs ).isEnabled() );
	}

	@Test
	public void showsStationInfoWithoutPlayServices()
	{
		// before any station is known the screen just closes
		assertTrue( Robolectric.buildActivity( ShowFullStaInfo.class ).setup().get().isFinishing() );
		launch();
		// The about item starts ShowFullStaInfo for the current station.
		options( R.id.nav_sta_about );
		Intent intent = shadowOf( main ).getNextStartedActivity();
		assertEquals( ShowFullStaInfo.class.getName(), intent.getComponent().getClassName() );
		ShowFullStaInfo info = Robolectric.buildActivity( ShowFullStaInfo.class, intent ).setup().get();
		assertFalse( info.isFinishing() );
		assertEquals( "Москва, ВДНХ", info.getSupportActionBar().getTitle() );
		String text = ( (TextView) info.findViewById( R.id.etext ) ).getText().toString();
		// The info text holds the station's latitude and region from stations.txt.
		assertTrue( text, text.contains( "55.8311" ) && text.contains( "Москва и область" ) );
	}

	@Test
	public void opensTheWeeklyPageOrSaysItFailed() throws Exception
	{
		launch();
		options( R.id.nav_go_site );
		// Without week.html on the server the page cannot be fetched: the screen toasts
		// data_bad_nn and starts nothing.
		awaitToast( R.string.data_bad_nn );
		assertNull( shadowOf( main ).peekNextStartedActivity() );

		TestEnv.write( "1659/week.html", "<html><body>Неделя</body></html>" );
		options( R.id.nav_go_site );
		TestEnv.idleUntil( () -> shadowOf( main ).peekNextStartedActivity() != null );
		Intent intent = shadowOf( main ).getNextStartedActivity();
		String file = main.getFilesDir() + "/file.html";
		// The fetched page is saved as file.html in the app's files directory and passed as a
		// file: url.
		assertEquals( "file://" + file, intent.getStringExtra( "url" ) );
		assertTrue( new String( Files.readAllBytes( Paths.get( file ) ), "UTF-8" ).contains( "Неделя" ) );
		Activity web = Robolectric.buildActivity( WebActivity.class, intent ).setup().get();
		// WebActivity takes its title from the title extra and loads the url extra into its single
		// WebView.
		assertEquals( "Москва, ВДНХ", web.getTitle().toString() );
		WebView view = (WebView) ( (ViewGroup) web.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( "file://" + file, shadowOf( view ).getLastLoadedUrl() );
		assertTrue( web.getApplicationInfo().targetSdkVersion < 30 );  // from 30 on, a WebView refuses file pages
	}
}
