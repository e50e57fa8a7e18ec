/*
 * Checks, under Robolectric, how WeatherInfo parses numbered types of semicolon-separated weather
 * records against a Station's time zone and position. It also checks how WeatherInfo tells day
 * from night and picks icons, and how Util searches stations and answers when the server has
 * nothing. The last test calls TestEnv.tearDown midway and repeats the calls without that
 * environment.
 */
package ru.jalremex;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherInfo;

/**
 * The rules the weather jobs rest on: record parsing, day and night, icons, the station search
 * and the server's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest
{
	private final Station moscow = Station.getInstance();

	@Before
	public void setUp() throws Exception { TestEnv.setUp(); }

	@After
	public void tearDown() { TestEnv.tearDown(); }

	@Test
	public void parsesEachRecordTypeInTheStationsTime()
	{
		assertSame( Station.defaultStation, moscow );
		WeatherInfo current = new WeatherInfo( 10, "2026-12-15;09:00;748;-6.8;210;88;71;2;-8.5;3.5;0.4;6;0.6;10;100", moscow, 1 );
		assertTrue( current.parsed );
		// The record's 09:00 must read 12:00, a three-hour shift into the default station's time,
		// with the date kept.
		assertEquals( "12:00", current.getTimeText() );
		assertEquals( "15 декабря", current.getDateText() );
		// In a type-10 record the ninth field is the dew point, the twelfth the gust and the
		// fourteenth the cloudiness.
		assertEquals( -8.5, current.getDewPoint(), 0 );
		assertEquals( 6, current.getWindGust(), 0 );
		assertEquals( 10, current.getCloudiness() );
		assertEquals( "Слабый снег", current.getInfoString() );
		assertTrue( current.sunriseText != null && !current.night );

		// 21:00 becomes local midnight, hence night; this shorter type keeps the gust in its ninth
		// field and has no dew point, which reads as -1.
		WeatherInfo hourly = new WeatherInfo( 30, "2026-12-15;21:00;752;-3.4;180;78;3;4;8", moscow, 0 );
		assertTrue( hourly.parsed && hourly.night );
		assertEquals( 8, hourly.getWindGust(), 0 );
		assertEquals( -1, hourly.getDewPoint(), 0 );

		WeatherInfo night = new WeatherInfo( 20, "2026-12-16;night;747;-8;220;90;46;3", moscow, 0 );
		assertTrue( night.parsed && night.night );
		assertEquals( "ночь", night.getTimeText() );
		// A zone west of Greenwich must not pull the day record back a date: 16 December, a
		// Wednesday, stays 16/12.
		Station west = new Station();
		west.timeZoneId = "GMT-05:00"; west.latitude = 40.7; west.longitude = -74;
		WeatherInfo westDay = new WeatherInfo( 20, "2026-12-16;day;747;-8;220;90;46;3", west, 0 );
		assertEquals( "16 декабря, среда, 16/12", westDay.getDateText() + ", " + westDay.getWeekday() + ", " + westDay.getShortDate() );
		// Near 69° north in mid-December the sun never rises, so even a noon record is night and
		// sunriseText is null.
		Station polar = new Station();
		polar.timeZoneId = "GMT+03:00"; polar.latitude = 68.97; polar.longitude = 33.08;
		WeatherInfo polarNight = new WeatherInfo( 30, "2026-12-15;09:00;752;-3.4;180;78;3;4;8", polar, 0 );
		assertTrue( polarNight.parsed && polarNight.night );
		assertNull( polarNight.sunriseText );

		// This type has a date-time field and pressure in hPa: 1000 hPa becomes 750.06 mmHg (1000
		// × 0.75006), and its sunrise stays 0.
		WeatherInfo observed = new WeatherInfo( 200, "2026-12-15 09:00:00;1000;;-7.0;5;210;86;13;;2;100", moscow, 0 );
		assertTrue( observed.parsed );
		assertEquals( 750.06, observed.getPressure(), 0.001 );
		assertEquals( 0, observed.sunrise );
	}

	@Test
	public void refusesBrokenRecordsButKeepsOneBadField()
	{
		// Refused cases: a record that is too short, one missing a pressure or temperature its
		// type needs, a part of day other than day or night, an unknown type, or a bare new
		// Station. Type 10 still accepts an empty pressure and an empty tail, and an unreadable
		// humidity only reads as -1.
		assertFalse( new WeatherInfo( 30, "2026-12-15;09:00;752;-3.4", moscow, 0 ).parsed );
		assertFalse( new WeatherInfo( 30, "2026-12-15;09:00;;-3.4;180;78;3;4;8", moscow, 0 ).parsed );
		assertTrue( new WeatherInfo( 10, "2026-12-15;09:00;;-6.8;210;88;71;2;;;;;;;", moscow, 0 ).parsed );
		assertFalse( new WeatherInfo( 20, "2026-12-16;evening;747;-8;220;90;46;3", moscow, 0 ).parsed );
		assertFalse( new WeatherInfo( 40, "2026-12-15;09:00;752;-3.4;180;78;3;4;8", moscow, 0 ).parsed );
		assertFalse( new WeatherInfo( 30, "2026-12-15;09:00;752;;180;78;3;4;8", moscow, 0 ).parsed );
		assertFalse( new WeatherInfo( 30, "2026-12-15;09:00;752;-3.4;180;78;3;4;8", new Station(), 0 ).parsed );
		WeatherInfo badHumidity = new WeatherInfo( 30, "2026-12-15;09:00;752;-3.4;180;wet;3;4;8", moscow, 0 );
		assertTrue( badHumidity.parsed );
		assertEquals( -1, badHumidity.getHumidity(), 0 );
	}

	@Test
	public void tellsDayFromNight()
	{
		WeatherInfo wi = new WeatherInfo();
		assertEquals( 0, wi.getPartOfDay( 1000 ) );
		long hour = 3600000L, sunrise = 6 * hour;
		wi.sunrise = sunrise;
		wi.sunset = 18 * hour;
		// With sunrise at 06:00 and sunset at 18:00, 2 means day and 1 night; only the time of day
		// counts, so 34 h and 10:00 three days earlier are day like 10:00.
		assertEquals( 2, wi.getPartOfDay( 10 * hour ) );
		assertEquals( 1, wi.getPartOfDay( 20 * hour ) );
		assertEquals( 1, wi.getPartOfDay( 3 * hour ) );
		assertEquals( 2, wi.getPartOfDay( 34 * hour ) );
		assertEquals( 2, wi.getPartOfDay( 10 * hour - 3 * 24 * hour ) );
	}

	@Test
	public void choosesIconsFromCodesOrClouds()
	{
		// The seventh field picks the icon: 71 gives 8, drawn as wi8d_s; with 2 the cloudiness
		// decides, 9 giving 16, and no cloudiness gives -1, drawn as no_data.
		WeatherInfo snow = new WeatherInfo( 10, "2026-12-15;09:00;748;-6.8;210;88;71;2;;;;;;10;", moscow, 1 );
		assertEquals( 8, snow.getIconCode() );
		assertEquals( App.getContext().getResources().getIdentifier( "ru.jalremex:drawable/wi8d_s", null, null ), snow.getIconResId() );
		assertEquals( 16, new WeatherInfo( 10, "2026-12-15;09:00;748;-6.8;210;88;2;2;;;;;;9;", moscow, 1 ).getIconCode() );
		assertEquals( 6, new WeatherInfo( 10, "2026-12-15;09:00;748;-6.8;210;88;0;2;;;;;;5;", moscow, 1 ).getIconCode() );
		WeatherInfo none = new WeatherInfo( 10, "2026-12-15;09:00;748;-6.8;210;88;2;2;;;;;;;", moscow, 1 );
		assertEquals( -1, none.getIconCode() );
		assertEquals( App.getContext().getResources().getIdentifier( "ru.jalremex:drawable/no_data", null, null ), none.getIconResId() );
		assertEquals( -1, new WeatherInfo( 30, "2026-12-15;09:00;752;-3.4;180;78;18;4;8", moscow, 0 ).getIconCode() );
		assertEquals( 16, new WeatherInfo( 20, "2026-12-16;day;747;-8;220;90;69;3", moscow, 0 ).getIconCode() );
		assertEquals( "Пасмурно, без осадков", Util.weeklyConditions[69] );
	}

	@Test
	public void findsStationsByLettersAndByPlace()
	{
		Station tver = new Station(), tula = new Station(), sochi = new Station();
		tver.name = "Тверь"; tver.latitude = 56.86; tver.longitude = 35.9;
		tula.name = "Тула"; tula.latitude = 54.19; tula.longitude = 37.62;
		sochi.name = "Сочи"; sochi.latitude = 43.6; sochi.longitude = 39.73;
		ArrayList<Station> list = new ArrayList<>( Arrays.asList( tver, tula, sochi ) );
		// Matching is by first letters in any case and keeps list order; the nearest search goes
		// by coordinates and gives null for an empty list.
		assertEquals( Arrays.asList( tver, tula ), Util.findStations( list, "т" ) );
		assertEquals( Arrays.asList( tula ), Util.findStations( list, "ТУ" ) );
		assertTrue( Util.findStations( list, "Мо" ).isEmpty() );
		assertSame( tula, Util.findNearestStation( list, 54.5, 37.6 ) );
		assertSame( sochi, Util.findNearestStation( list, 44, 40 ) );
		assertNull( Util.findNearestStation( new ArrayList<>(), 44, 40 ) );
	}

	@Test
	public void answersNothingWhenTheServerHasNothingOrIsDown() throws Exception
	{
		TestEnv.write( "stations.txt", "not a station", "1659;Москва, ВДНХ;Россия;;GMT+03:00;147;55.8311;37.6325" );
		// The line that is not a station is skipped, and the empty region field reads as null.
		assertEquals( 1, Util.getStations( true ).size() );
		assertNull( Util.getStations( true ).get( 0 ).region );
		assertNull( Util.requestInfo( 1659, 10 ) );
		assertNotEquals( 0, Util.requestWeekFile( App.getContext().getFilesDir() + "/week.html", 1659 ) );
		// Once torn down, each call must still return, giving null or a nonzero result.
		TestEnv.tearDown();
		assertNull( Util.getStations( true ) );
		assertNull( Util.getWeather( moscow, Updater.getUpdater( 0 ) ) );
		assertNotEquals( 0, Util.requestWeekFile( App.getContext().getFilesDir() + "/week.html", 1659 ) );
	}
}
