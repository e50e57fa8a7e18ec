package ru.jalremex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The application: keeps the static context the rest of the app reads, and hands WorkManager its
 * configuration so it starts on demand.
 */
public class App extends Application implements androidx.work.Configuration.Provider
{
	private static Context context = null;

	/**
	 * Set while TermsAndConditions shows the terms page.
	 */
	public static boolean termsDisplayed = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		init();
	}

	public static Context getContext()
	{
		return context;
	}

	public static Context getAppContext()
	{
		return getContext();
	}

	public static String getResString( int resId )
	{
		return context.getString( resId );
	}

	/**
	 * Makes sure the app's log folder exists.
	 */
	public static void init()
	{
		File dir = getLogDir();
		if ( !dir.exists() && !dir.mkdirs() )
			Log.e( "ru.jalremex:App", "cannot create " + dir );
	}

	public static File getLogDir()
	{
		return new File( context.getFilesDir(), "logs" );
	}

	@Override
	public androidx.work.Configuration getWorkManagerConfiguration()
	{
		return new androidx.work.Configuration.Builder().setMinimumLoggingLevel( Log.INFO ).build();
	}
}
