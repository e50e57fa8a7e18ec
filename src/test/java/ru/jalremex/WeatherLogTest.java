/*
 * One Robolectric test checks that WeatherLog's warning, error and resource-based info calls each
 * reach logcat at their own level and append a line to the day's .log file in App.getLogDir().
 */
package ru.jalremex;

import static org.junit.Assert.*;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import ru.jalremex.weather.WeatherLog;

/**
 * Job 18: warnings, errors and info lines reach logcat and the day's file in the log folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLogTest
{
	@Test
	public void writesToLogcatAndTheLogFile() throws Exception
	{
		WeatherLog.logWarning( "ru.jalremex:Test", "a warning" );
		WeatherLog.logError( "ru.jalremex:Test", "an error" );
		WeatherLog.infoResource( "ru.jalremex:Test", R.string.data_updated );

		File log = new File( WeatherLog.getLogPath() );
		assertEquals( App.getLogDir(), log.getParentFile() );
		assertTrue( log.getName().endsWith( ".log" ) );
		String text = new String( Files.readAllBytes( log.toPath() ), "UTF-8" );
		// Each line is a time of the form HH:mm:ss.SSS, the tag, a colon and the message. (?s)
		// lets .* span several lines.
		assertTrue( text, text.matches( "(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} ru.jalremex:Test: a warning\n.*" ) );
		assertTrue( text.contains( "ru.jalremex:Test: an error\n" ) );
		assertTrue( text.contains( "ru.jalremex:Test: " + App.getResString( R.string.data_updated ) + "\n" ) );
		int[] levels = ShadowLog.getLogsForTag( "ru.jalremex:Test" ).stream().mapToInt( l -> l.type ).toArray();
		// Logcat keeps call order, so the levels must be WARN, ERROR and INFO in that order.
		assertArrayEquals( new int[] { Log.WARN, Log.ERROR, Log.INFO }, levels );
	}
}
