/*
 * Static logging helpers that send each error, warning and info message to Android logcat and also
 * append it, with a time stamp and tag, to a file named after the current day in the app's log
 * folder. The open file, its writers and its path are shared static state, changed only inside the
 * synchronized writeLog. The resource-id variants resolve their text through App and then
 * delegate. logException prints the exception's stack trace.
 */
package ru.jalremex.weather;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.jalremex.App;

public class WeatherLog
{
	private static BufferedWriter writer = null;
	private static PrintWriter printer = null;
	private static File logFile = null;
	/**
	 * Both formatters are shared SimpleDateFormat instances; they are used only inside the
	 * synchronized writeLog, so calls never overlap.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
	private static SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	//***** API
	public static String getLogPath()
	{
		// Stays null until the first message opens a file, so callers must handle a null path.
		if ( logFile == null )
			return null;
		
		return logFile.toString();
	}
	
	public static void logException( Exception e, String tag, int resId )
	{
		logException( e, tag, App.getResString(resId) );
	}
	
	public static void logException( Exception e, String tag, String msg )
	{
		try
		{
			e.printStackTrace();
		}
		catch( Exception ex ){ }
	}

	public static void errorResource( String tag, int resId )
	{
		logError( tag, App.getResString(resId) );
	}
	
	public static void logError( String tag, String msg )
	{
		Log.e( tag, msg );
		
		writeLog( tag, msg );
	}
	
	public static void infoResource( String tag, int resId )
	{
		logInfo( tag, App.getResString(resId) );
	}

	public static void logInfo( String tag, String msg )
	{
		Log.i( tag, msg );
		
		writeLog( tag, msg );
	}
	
	public static void logWarning( String tag, String msg )
	{
		Log.w( tag, msg );
		
		writeLog( tag, msg );
	}
	
	//===== utils
	/**
	 * Appends to the day's file in the log folder, reopening it when the day or the folder changes.
	 */
	private static synchronized void writeLog( String tag, String msg )
	{
		try
		{
			Date now = new Date();
			File file = new File( App.getLogDir(), fileFormat.format( now ) + ".log" );
			// A new file is opened on the first call, or when the date or the log folder changes;
			// for example, the first message after midnight closes the old day's file and starts a
			// new one.
			if ( printer == null || !file.equals( logFile ) )
			{
				if ( printer != null )
					printer.close();
				file.getParentFile().mkdirs();
				logFile = file;
				// Append mode keeps lines already written to the same day's file, for example
				// after a restart.
				writer = new BufferedWriter( new FileWriter( file, true ) );
				printer = new PrintWriter( writer );
			}
			printer.println( timeFormat.format( now ) + " " + tag + ": " + msg );
			// Flushing each line puts it in the file at once instead of leaving it in the buffer.
			printer.flush();
		}
		catch( Exception e )
		{
			// Write failures go only to logcat and are never rethrown, so a logging call cannot
			// fail its caller.
			Log.e( "ru.jalremex:WeatherLog", "cannot write log: " + e );
		}
	}
}
