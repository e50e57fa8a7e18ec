package ru.jalremex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.WeatherServer;

/**
 * The app's start in its host, Robolectric: the stub weather server on loopback with stubs/data,
 * the app's server setting pointed at it, MainActivity launched as a first run (the terms) or, with
 * -Dreturning=true, as a returning user (the weather), then one Moscow widget and one station widget
 * added. Each screen and widget is printed and saved as a PNG under target/. Run it with
 * `mvn -B test -Dtest=Start [-Dreturning=true]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private final Context app = App.getContext();

	@Test
	public void start() throws Exception
	{
		WeatherServer server = WeatherServer.start( Paths.get( "stubs/data" ), 0 );
		TestEnv.connectNetwork();
		TestEnv.prefs().edit().putString( "server_url", server.baseUrl() ).commit();
		System.out.println( "weather server: " + server.baseUrl() );
		if ( Boolean.getBoolean( "returning" ) )
			TestEnv.acceptTerms();

		MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Intent terms = shadowOf( main ).getNextStartedActivity();
		if ( terms != null )
			show( "terms", Robolectric.buildActivity( TermsAndConditions.class, terms ).setup().get() );
		else
		{
			TestEnv.awaitWork( "wth_work [0]" );
			show( "main", main );
		}

		AppWidgetManager widgets = AppWidgetManager.getInstance( app );
		int moscow = shadowOf( widgets ).createWidget( MWProvider.class, R.layout.moscow_widget );
		runQueuedJob( new Intent( app, MWProvider.UpdateService.class ) );
		show( "moscow_widget", shadowOf( widgets ).getViewFor( moscow ) );

		// the host binds the widget with its provider's info, which the configuration activity asks
		// for, and sends the provider its first update
		int station = moscow + 1;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName( app, CWProvider.class );
		info.initialLayout = R.layout.collection_widget;
		shadowOf( widgets ).addBoundWidget( station, info );
		app.sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setClass( app, CWProvider.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { station } ) );
		TestEnv.idleUntil( () -> true );
		Intent configure = new Intent( AppWidgetManager.ACTION_APPWIDGET_CONFIGURE ).setClass( app, TermsAndConditions.class )
			.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, station );
		TermsAndConditions config = Robolectric.buildActivity( TermsAndConditions.class, configure ).setup().get();
		String[] asked = shadowOf( config ).getLastRequestedPermission() == null ? null
			: shadowOf( config ).getLastRequestedPermission().requestedPermissions;
		if ( asked == null )
			show( "station_widget_terms", config );
		else
		{
			// the host has no location service to grant: the permission is denied, the user confirms
			int[] denied = new int[asked.length];
			java.util.Arrays.fill( denied, PackageManager.PERMISSION_DENIED );
			config.onRequestPermissionsResult( 1, asked, denied );
			Dialog dialog = ShadowDialog.getLatestDialog();
			( (android.app.AlertDialog) dialog ).getButton( android.app.AlertDialog.BUTTON_POSITIVE ).performClick();
			TestEnv.idleUntil( () -> Updater.getUpdater( station ).getCurrentWeather() != null );
			TestEnv.awaitWork( "wth_work [" + station + "]" );
		}
		show( "station_widget", shadowOf( widgets ).getViewFor( station ) );
		// the host's list of pages, from the widget's collection service
		RemoteViewsService.RemoteViewsFactory pages = Robolectric.setupService( CWService.class )
			.onGetViewFactory( new Intent( app, CWService.class ).putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, station ) );
		pages.onCreate();
		System.out.println( "station widget pages: " + pages.getCount() );
		if ( pages.getCount() > 0 )
			show( "station_widget_page", pages.getViewAt( 0 ).apply( app, new FrameLayout( app ) ) );
	}

	/** Runs the Moscow widget's queued update job in the host's place. */
	private void runQueuedJob( Intent work )
	{
		( (JobScheduler) app.getSystemService( Context.JOB_SCHEDULER_SERVICE ) ).cancel( 12345 );
		Robolectric.setupService( MWProvider.UpdateService.class ).onHandleWork( work );
	}

	private void show( String name, Activity activity ) throws Exception
	{
		show( name, activity.getWindow().getDecorView() );
	}

	/** Prints the texts the view shows and saves it as target/<name>.png. */
	private void show( String name, View view ) throws Exception
	{
		if ( view.getWidth() == 0 )
		{
			view.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.AT_MOST ),
				View.MeasureSpec.makeMeasureSpec( 720, View.MeasureSpec.AT_MOST ) );
			view.layout( 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight() );
		}
		System.out.println( "=== " + name );
		print( view );
		Bitmap bitmap = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
		view.draw( new Canvas( bitmap ) );
		try ( FileOutputStream out = new FileOutputStream( "target/" + name + ".png" ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
	}

	private void print( View view )
	{
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof Toolbar && ( (Toolbar) view ).getTitle() != null )
			System.out.println( "title: " + ( (Toolbar) view ).getTitle() );
		else if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			System.out.println( ( view instanceof Button ? "button: " : "" ) + ( (TextView) view ).getText() );
		else if ( view instanceof CombinedChart && ( (CombinedChart) view ).getData() != null )
			System.out.println( "chart: " + ( (CombinedChart) view ).getData().getLineData().getDataSets().get( 0 ).getEntryCount() + " points" );
		else if ( view instanceof WebView )
			System.out.println( "page: " + ( (WebView) view ).getUrl() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				print( ( (ViewGroup) view ).getChildAt( i ) );
	}
}
