package ru.jalremex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.WeatherServer;

/**
 * Test helpers: the stub weather server on loopback serving data the test writes, a connected
 * network for WorkManager's constraints, and the app's statics reset between tests.
 */
public final class TestEnv
{
	public static WeatherServer server;
	public static Path data;

	public static Context app() { return App.getContext(); }

	/** Resets the statics that outlive a test, gives the app a network and starts the server. */
	public static void setUp() throws IOException
	{
		setStatic( androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null );
		setStatic( androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null );
		restartApp();
		setStatic( MWProvider.class, "cachedIconCode", -1 );
		MainActivity.handler = null;
		connectNetwork();
		data = Files.createTempDirectory( "weather" );
		server = WeatherServer.start( data, 0 );
		MainActivity.prefs.edit().clear().commit();
		prefs().edit().clear().putString( "server_url", server.baseUrl() ).commit();
	}

	/**
	 * This test's default preferences. MainActivity.prefs stays bound to the first test's
	 * application, so a value MainActivity reads must be put there too (see acceptTerms).
	 */
	public static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences( app() ); }

	/** A returning user: the terms were accepted. */
	public static void acceptTerms()
	{
		MainActivity.prefs.edit().putBoolean( "terms_accepted", true ).commit();
		prefs().edit().putBoolean( "terms_accepted", true ).commit();
	}

	/** Drops what the app keeps in memory, as a restart does; saved files stay. */
	public static void restartApp()
	{
		((Map<?, ?>) getStatic( Updater.class, "updaters" )).clear();
		setStatic( Updater.class, "appWidgetManager", null );
		setStatic( Updater.class, "locationClient", null );
		Updater.locationManager = null;
		Updater.stations = null;
		Updater.SavedStateDatabase.clearInstance();
	}

	public static void tearDown()
	{
		if ( server != null )
			server.stop();
		server = null;
	}

	public static void connectNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService( Context.CONNECTIVITY_SERVICE );
		shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf( caps ).addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
		shadowOf( caps ).addCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
		shadowOf( cm ).setNetworkCapabilities( cm.getActiveNetwork(), caps );
	}

	/** Writes a data file of the stub server, e.g. write("1659/10.txt", line). */
	public static void write( String path, String... lines ) throws IOException
	{
		Path file = data.resolve( path );
		Files.createDirectories( file.getParent() );
		Files.write( file, ( String.join( "\n", lines ) + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
	}

	/** A UTC time, minutes from now, in the given pattern, for record lines. */
	public static String utc( long minutes, String pattern )
	{
		SimpleDateFormat f = new SimpleDateFormat( pattern );
		f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return f.format( new Date( System.currentTimeMillis() + minutes * 60000L ) );
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	public static void idleUntil( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 20000;
		while ( !condition.getAsBoolean() )
		{
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out" );
			shadowOf( Looper.getMainLooper() ).idle();
			try { Thread.sleep( 20 ); } catch( InterruptedException e ) { throw new AssertionError( e ); }
		}
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Waits until every work with the tag, e.g. "wth_work [0]", has finished. */
	public static void awaitWork( String tag )
	{
		idleUntil( () -> {
			try
			{
				List<WorkInfo> infos = WorkManager.getInstance( app() ).getWorkInfosByTag( tag ).get();
				return !infos.isEmpty() && infos.stream().allMatch( i -> i.getState().isFinished() );
			}
			catch( Exception e ) { throw new AssertionError( e ); }
		} );
	}

	public static Object getStatic( Class<?> c, String name )
	{
		try { Field f = c.getDeclaredField( name ); f.setAccessible( true ); return f.get( null ); }
		catch( ReflectiveOperationException e ) { throw new AssertionError( e ); }
	}

	public static void setStatic( Class<?> c, String name, Object value )
	{
		try { Field f = c.getDeclaredField( name ); f.setAccessible( true ); f.set( null, value ); }
		catch( ReflectiveOperationException e ) { throw new AssertionError( e ); }
	}
}
