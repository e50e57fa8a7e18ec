/*
 * Robolectric tests of TermsAndConditions, both when MainActivity starts it on first run and when
 * it is the configuration activity of a station or Moscow widget. readTerms opens the terms page
 * and returns, which enables the accept and decline buttons. Tests then answer the permission
 * request, the location-settings result and dialogs by hand, idling the main looper after each
 * dialog button so posted steps run. Outcomes are read from the activity's result code, the
 * EXTRA_APPWIDGET_ID in its result intent, the broadcasts sent, preferences and Updater's state.
 * The first-run flow returns id 0, which MainActivity uses for Updater 0.
 */
package ru.jalremex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ru.jalremex.weather.WeatherLog;

/**
 * Job 3 (terms on first run) and the terms part of jobs 12 and 14 (TermsAndConditions as the
 * widgets' configuration activity).
 */
@RunWith(RobolectricTestRunner.class)
public class TermsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		// A single station, so the Updater created after accepting resolves 1659.
		TestEnv.write( "stations.txt", "1659;Москва, ВДНХ;Россия;Москва и область;GMT+03:00;147;55.8311;37.6325" );
	}

	@After
	public void tearDown() { TestEnv.tearDown(); }

	/** Opens the terms page in WebActivity and comes back from it: decline and accept are enabled. */
	private static void readTerms( TermsAndConditions terms )
	{
		Button accept = terms.findViewById( R.id.terms_accept );
		// Accept stays disabled until the terms have been opened.
		assertFalse( accept.isEnabled() );
		terms.findViewById( R.id.terms_display ).performClick();
		ShadowActivity.IntentForResult web = shadowOf( terms ).getNextStartedActivityForResult();
		assertEquals( WebActivity.class.getName(), web.intent.getComponent().getClassName() );
		// Even a cancelled result from WebActivity enables both buttons.
		shadowOf( terms ).receiveResult( web.intent, Activity.RESULT_CANCELED, null );
		assertTrue( accept.isEnabled() && terms.findViewById( R.id.terms_decline ).isEnabled() );
	}

	@Test
	public void firstRunDeclineThenAcceptWithLocationDenied() throws Exception
	{
		// decline: MainActivity closes without updates
		MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Intent termsIntent = shadowOf( main ).getNextStartedActivityForResult().intent;
		TermsAndConditions terms = Robolectric.buildActivity( TermsAndConditions.class, termsIntent ).setup().get();
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );   // Util.sslInit() gave 0
		readTerms( terms );
		terms.findViewById( R.id.terms_decline ).performClick();
		assertTrue( terms.isFinishing() );
		// Relays the terms activity's result to MainActivity, as the framework would.
		shadowOf( main ).receiveResult( termsIntent, shadowOf( terms ).getResultCode(), shadowOf( terms ).getResultIntent() );
		assertTrue( main.isFinishing() );
		// After declining, no Updater exists.
		assertTrue( ( (Map<?, ?>) TestEnv.getStatic( Updater.class, "updaters" ) ).isEmpty() );

		// accept, location permission denied: the location error, then MainActivity's updates
		main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		termsIntent = shadowOf( main ).getNextStartedActivityForResult().intent;
		terms = Robolectric.buildActivity( TermsAndConditions.class, termsIntent ).setup().get();
		readTerms( terms );
		terms.findViewById( R.id.terms_accept ).performClick();
		String[] asked = shadowOf( terms ).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals( Util.permissions, asked );
		// Request code 1 with every permission denied leads to the location-error dialog.
		terms.onRequestPermissionsResult( 1, asked,
			new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED } );
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( App.getResString( R.string.no_loc_provs ), shadowOf( error ).getMessage().toString() );
		// The dialog keeps the activity open until its button is pressed.
		assertFalse( terms.isFinishing() );
		error.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( terms.isFinishing() );
		// Acceptance is stored even though location was denied.
		assertTrue( TestEnv.prefs().getBoolean( "terms_accepted", false ) );
		assertEquals( Activity.RESULT_OK, shadowOf( terms ).getResultCode() );
		assertEquals( 0, shadowOf( terms ).getResultIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) );
		shadowOf( main ).receiveResult( termsIntent, shadowOf( terms ).getResultCode(), shadowOf( terms ).getResultIntent() );
		assertFalse( main.isFinishing() );
		// Without location, MainActivity's updater takes station 1659.
		assertEquals( 1659, Updater.getUpdater( 0 ).userStation );
		TestEnv.awaitWork( "wth_work [0]" );
	}

	/** Binds a widget as the home screen does before it starts the configuration activity. */
	private static void bind( int widgetId, Class<?> provider, int initialLayout )
	{
		// Only the provider and initial layout are set, which is enough for the shadow manager to
		// treat the id as bound.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName( TestEnv.app(), provider );
		info.initialLayout = initialLayout;
		shadowOf( AppWidgetManager.getInstance( TestEnv.app() ) ).addBoundWidget( widgetId, info );
	}

	private static TermsAndConditions configure( int widgetId )
	{
		Intent intent = new Intent( AppWidgetManager.ACTION_APPWIDGET_CONFIGURE ).setClass( TestEnv.app(), TermsAndConditions.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId );
		return Robolectric.buildActivity( TermsAndConditions.class, intent ).setup().get();
	}

	@Test
	public void stationWidgetConfigurationRemovesStaleFilesAndNotifiesProvider() throws Exception
	{
		Context ctx = TestEnv.app();
		int wid = 5;
		bind( wid, CWProvider.class, R.layout.collection_widget );
		ctx.getSharedPreferences( "prefs_wid_" + wid, Context.MODE_PRIVATE ).edit().putLong( "station", 1659 ).commit();
		File prefsDir = new File( ctx.getFilesDir().getParent(), "shared_prefs" );
		// The stale file belongs to id 12, which is not bound, and configuration must delete it.
		// The live widget's file must remain.
		File live = new File( prefsDir, "prefs_wid_" + wid + ".xml" ), stale = new File( prefsDir, "prefs_wid_" + ( wid + 7 ) + ".xml" );
		File oldLog = new File( App.getLogDir(), "old.log" );
		Files.write( stale.toPath(), "<map/>".getBytes() );
		Files.write( oldLog.toPath(), "old".getBytes() );

		// The cleanup happens when the activity is created, before any button is pressed.
		TermsAndConditions terms = configure( wid );
		assertFalse( stale.exists() || oldLog.exists() );
		// The day's log file is created while old.log in the same folder is removed.
		assertTrue( live.exists() && new File( WeatherLog.getLogPath() ).exists() );

		readTerms( terms );
		terms.findViewById( R.id.terms_accept ).performClick();
		terms.onRequestPermissionsResult( 1, Util.permissions,
			new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED } );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( Activity.RESULT_OK, shadowOf( terms ).getResultCode() );
		assertEquals( wid, shadowOf( terms ).getResultIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) );
		// Searches the sent broadcasts for the one addressed to CWProvider so the widget starts
		// its update.
		Intent notify = shadowOf( (Application) ctx ).getBroadcastIntents().stream()
			.filter( i -> "notify_permissions".equals( i.getAction() ) ).findFirst().get();
		assertEquals( CWProvider.class.getName(), notify.getComponent().getClassName() );
		assertEquals( wid, notify.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) );
	}

	@Test
	public void declinedLocationSettingsAfterEarlierTermsShowTheLocationError()
	{
		// Sets the flag in both preference objects, so MainActivity and the terms activity both
		// see a returning user.
		TestEnv.acceptTerms();
		int wid = 7;
		bind( wid, CWProvider.class, R.layout.collection_widget );
		TermsAndConditions terms = configure( wid );
		// With terms already accepted, the terms views are not shown.
		assertNull( terms.findViewById( R.id.terms_accept ) );
		// the answer of the system's location-settings dialog
		terms.onActivityResult( 2, Activity.RESULT_CANCELED, null );
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( App.getResString( R.string.no_loc_provs ), shadowOf( error ).getMessage().toString() );
		error.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		// Dismissing the error still ends with RESULT_OK, so the widget is added.
		assertEquals( Activity.RESULT_OK, shadowOf( terms ).getResultCode() );
	}

	@Test
	public void moscowWidgetAsksMoscowOnlyFirst()
	{
		Context ctx = TestEnv.app();
		int wid = 6;
		bind( wid, MWProvider.class, R.layout.moscow_widget );
		shadowOf( (Application) ctx ).grantPermissions( Util.permissions );

		// "Нет" cancels the configuration
		TermsAndConditions terms = configure( wid );
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( App.getResString( R.string.moscow_only ), shadowOf( question ).getMessage().toString() );
		// "Нет" closes the question and finishes with RESULT_CANCELED, before the terms are shown.
		question.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( question.isShowing() );
		assertTrue( terms.isFinishing() );
		assertEquals( Activity.RESULT_CANCELED, shadowOf( terms ).getResultCode() );
		assertNull( terms.findViewById( R.id.terms_accept ) );

		// "Да" leads to the terms; accepting returns the id and ends there, with no location check
		terms = configure( wid );
		// "Да" shows the terms as in the other flows.
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		readTerms( terms );
		terms.findViewById( R.id.terms_accept ).performClick();
		assertEquals( Activity.RESULT_OK, shadowOf( terms ).getResultCode() );
		assertEquals( wid, shadowOf( terms ).getResultIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		// No "starting checkLocation" line under the Terms tag shows that the location check was
		// skipped for this widget.
		assertFalse( ShadowLog.getLogsForTag( "ru.jalremex:Terms" ).stream().anyMatch( l -> l.msg.startsWith( "starting checkLocation" ) ) );
		assertFalse( shadowOf( (Application) ctx ).getBroadcastIntents().stream()
			.anyMatch( i -> "notify_permissions".equals( i.getAction() ) ) );

		// once accepted, "Да" goes straight on
		terms = configure( wid );
		// Third run: the terms are now accepted, so "Да" returns RESULT_OK at once.
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( terms.findViewById( R.id.terms_accept ) );
		assertEquals( Activity.RESULT_OK, shadowOf( terms ).getResultCode() );
	}
}
