/*
 * Parses one semicolon-separated weather record into numeric fields, using a field layout chosen
 * by its type. parseTimes then derives the epoch time, the Russian date and time texts, sunrise
 * and sunset, and the night flag, from the station's time zone and coordinates. getPartOfDay
 * places any moment against the stored sunrise and sunset. The icon methods turn iconCode into a
 * drawable resource name through tables in Util. Fields keep sentinel defaults (-1, -273.15, null)
 * when a value is missing. parsed ends true only if the record passed its checks and parseTimes
 * succeeded.
 */
package ru.jalremex.weather;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.jalremex.App;
import ru.jalremex.R;
import ru.jalremex.Util;

public class WeatherInfo
{
	public static final int INFOTYPE_HOURLY = 10;
	public static final int INFOTYPE_WEEKLY = 20;
	public static final int INFOTYPE_METAR = 30;
	public static final int INFOTYPE_HMC = 200;
	
	public long stamp = 0;
	
	public int period = 0;
	
	// one of INFOTYPE_*
	public int type = -1;
	
	//time and date
	public long dateMillis = 0;
	public boolean parsed = false; //are we parsed?
	public String dateText = null;
	public String timeText = null;
	public String weekday = null;
	public String shortDate = null;
	
	//fields
	public double pressure = -1.0;
	/**
	 * -273.15 is the "no temperature" marker; the constructor detects a missing temperature by
	 * comparing against this exact value.
	 */
	public double temperature = -273.15;
	public double windDirection = -1;
	public double humidity = -1;
	public double windSpeed = -1;
	public double dewPoint = -1;
	public double visibility = -1;
	public double precipitation = -1;
	public double windGust = -1;
	public double snowfall = -1;
	public int cloudiness = -1;
	public double cloudCover = -1;
	
	public int iconCode = -1;
	public boolean night = false;
	
	public String sunriseText = null;
	public String sunsetText = null;
	public long sunrise = 0;
	public long sunset = 0;

	public WeatherInfo()
	{ }

	/**
	 * Every early return leaves the object with its defaults and parsed false, so callers must
	 * check parsed rather than catch an exception.
	 */
	public WeatherInfo( int a_type, String a_str, Station a_station, int a_period )
	{
		if ( a_str == null || a_station == null )
		{
			WeatherLog.logError( "ru.jalremex:WeatherInfo", "WeatherInfo::WeatherInfo(): invalid args string=" + a_str + ", station=" + a_station );
			return;
		}

		int fields = 0;

		switch( a_type )
		{
			case INFOTYPE_HOURLY:
				fields = 15;
				break;
			case INFOTYPE_WEEKLY:
				fields = 8;
				break;
			case INFOTYPE_METAR:
				fields = 9;
				break;
			case INFOTYPE_HMC:
				fields = 11;
				break;
			default:
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "invalid weatherinfo type " + a_type );
				return;
		}

		// A limit of fields + 1 keeps trailing empty strings and folds any surplus into one last
		// element. For example, an hourly record (15 fields) with 20 parts yields 16 elements, and
		// nothing past index 14 is read.
		String[] p = a_str.split( ";", fields + 1 );
		
		if ( p == null )
		{
			WeatherLog.logError( "ru.jalremex:WeatherInfo", "java sucks in String.split" );
			return;
		}
		else
		{
			// Too few parts rejects the record outright; individual empty parts are handled later
			// as missing values.
			if ( p.length < fields )
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "invalid weatherinfo string: " + p.length + "<" + fields );
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "string was <" + a_str + ">, of type " + a_type );
				return;
			}
		}
		
		// The type is set before the value checks, so even a rejected record reports its type.
		type = a_type;
		
		//parse all into correct data types
		if ( a_type == INFOTYPE_HMC )
		{
			if ( p[0] == null )
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "missing date in weatherinfo for HMC" );
				return;
			}
			
			// Index 0 is the combined date-time and is parsed later by parseTimes; indexes 2 and 8
			// are read but not used.
			for( int i = 1 ; i < fields; i++ )
			{
				try
				{
					if ( p[i] == null || p[i].isEmpty() )
					{
						p[i] = null;
						continue;
					}
					
					switch( i )
					{
						case 1: //pressure
							pressure = Double.parseDouble(p[i]);
							// The source gives hPa, for example 1013.25 × 0.75006 ≈ 760.0 mmHg.
							pressure *= 0.75006; //convert to mmHg from hPA
							break;
						case 3: //temperature
							temperature = Double.parseDouble(p[i]);
							break;
						case 4: //gust
							windGust = Double.parseDouble(p[i]);
							break;
						case 5: //wind direction
							windDirection = Double.parseDouble(p[i]);
							break;
						case 6: //humidity
							humidity = Double.parseDouble(p[i]);
							break;
						case 7: //icon code
							iconCode = Integer.parseInt( p[i] );
							break;
						case 9: //wind speed
							windSpeed = Double.parseDouble(p[i]);
							break;
						case 10: //cloud cover
							cloudCover = Double.parseDouble(p[i]);
							break;
						default:
							//we do not need other stuff
							break;
					}
				}
				catch( Exception e )
				{
					// The catch wraps a single index, so a malformed value loses only that field
					// and the loop goes on to the next one.
					WeatherLog.logWarning( "ru.jalremex:WeatherInfo", "error parsing p[" + i + "] for HMC" );
					//don't bother, this particular parameter will be lost
				}
			}
			
			//check the obligatory params
			if ( pressure < 0 )
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "no pressure for " + p[0] );
				return;
			}
			
			// Pressure and temperature are mandatory for this type; without either, the record
			// stops here and parsed stays false.
			if ( temperature == -273.15 )
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "no temperature for " + p[0] + " " + p[1] );
				return;
			}
			
			//period
			period = a_period;
			
			//parse time and date
			parsed = parseTimes( a_station, p );
		}
		else
		{
			//normal case
			if ( p[0] == null || p[1] == null )
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "missing date/time for request " + a_type );
				return;
			}
	
			// Indexes 0 and 1 hold the date and the time (for weekly records, "day" or "night").
			// Weekly records have 8 fields, so they stop at index 7; METAR stops at 8; hourly runs
			// to 14.
			for( int i = 2; i < fields; i++ )
			{
				try
				{
					if ( p[i] == null || p[i].isEmpty() )
					{
						p[i] = null;
						continue;
					}
					
					switch( i )
					{
						case 2: //pressure
							pressure = Double.parseDouble(p[i]);
							break;
						case 3: //temperature
							temperature = Double.parseDouble(p[i]);
							break;
						case 4: //wind direction
							windDirection = Double.parseDouble(p[i]);
							break;
						case 5: //humidity
							humidity = Double.parseDouble(p[i]);
							break;
						case 6: //icon code
							iconCode = Integer.parseInt( p[i] );
							break;
						case 7: //wind speed
							windSpeed = Double.parseDouble(p[i]);
							break;
						
						// Only hourly and METAR records reach index 8, and each gives it a
						// different meaning.
						case 8: //dewpoint or gust, depending on type
							if ( a_type == INFOTYPE_HOURLY )
							{
								dewPoint = Double.parseDouble(p[i]);
							}
							else if ( a_type == INFOTYPE_METAR )
								windGust = Double.parseDouble(p[i]);
							break;
						
						case 9: //hourly: visibility
							if ( a_type == INFOTYPE_HOURLY )
								visibility = Double.parseDouble(p[i]);
							break;
						
						case 10: //hourly: precipitation
							if ( a_type == INFOTYPE_HOURLY )
								precipitation = Double.parseDouble(p[i]);
							break;
	
						case 11: //hourly: gust
							if ( a_type == INFOTYPE_HOURLY )
								windGust = Double.parseDouble(p[i]);
							break;
	
						case 12: //hourly: snowfall
							if ( a_type == INFOTYPE_HOURLY )
								snowfall = Double.parseDouble(p[i]);
							break;
	
						case 13: //hourly: clouds
							if ( a_type == INFOTYPE_HOURLY )
								cloudiness = Integer.parseInt(p[i]);
							break;
							
						case 14: //hourly: cloud cover
							if ( a_type == INFOTYPE_HOURLY )
								cloudCover = Double.parseDouble(p[i]);
							break;
					}
				}
				catch( Exception e )
				{
					WeatherLog.logWarning( "ru.jalremex:WeatherInfo", "error parsing p[" + i + "]" );
					//don't bother, this particular parameter will be lost
				}
			}
	
			//check the obligatory params
			if ( pressure < 0 && a_type != INFOTYPE_HOURLY )
			{
				// Hourly records may omit pressure; only weekly and METAR records are rejected
				// without one.
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "no pressure for " + ( ( a_type == INFOTYPE_HMC ) ? p[0] : ( p[0] + " " + p[1] ) ) );
				return;
			}
	
			if (temperature == -273.15)
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "no temperature for " + p[0] + " " + p[1] );
				return;
			}
			
			//period
			period = a_period;
			
			//parse time and date
			//if successful, we're set up!
			parsed = parseTimes( a_station, p );
		}
	}

	/**
	 * Returns false if the station has no time zone, the date fails to parse, a weekly record
	 * gives neither "night" nor "day", or the sun calculation throws. Fields set before the
	 * failure (dateMillis, texts) keep their values.
	 */
	private boolean parseTimes( Station a_station, String[] p )
	{
		try
		{
			Locale cLocRUS = new Locale("ru", "RU");
			Locale cLocUS = new Locale("en", "US");
			
			SimpleDateFormat sdf = null;
			String datetime_str = null;
			
			if ( a_station.timeZoneId != null )
			{
				// TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of
				// failing, so a mistyped zone shifts the displayed times rather than rejecting the
				// record.
				TimeZone tz = TimeZone.getTimeZone( a_station.timeZoneId );
				
				if ( type == INFOTYPE_HMC )
				{
					sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", cLocUS );
					// Source dates are read as UTC whatever the station zone is; conversion to
					// local time happens only when formatting.
					sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					datetime_str = p[0];
				}
				else if ( type == INFOTYPE_WEEKLY )
				{
					sdf = new SimpleDateFormat( "yyyy-MM-dd", cLocUS );
					sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					datetime_str = p[0];
				}
				else
				{
					sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm", cLocUS );
					sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					// Hourly and METAR records keep date and time in separate fields, so they are
					// joined with a space to match the pattern above.
					datetime_str = p[0] + " " + p[1];
				}
				
				Date d = sdf.parse( datetime_str );
				dateMillis = d.getTime();
				
				//presentable date
				//format: "<day number> <month name>" e.g. "29 сентября"
				SimpleDateFormat sdf1 = new SimpleDateFormat( "d MMMM", cLocRUS );
				
				SimpleDateFormat sdf2 = new SimpleDateFormat( "EEEE", cLocRUS );
				SimpleDateFormat sdf3 = new SimpleDateFormat( "dd/MM", cLocRUS );

				// A weekly date is a calendar day, so it is shown in the zone it was parsed in.
				TimeZone dateZone = ( type == INFOTYPE_WEEKLY ) ? sdf.getTimeZone() : tz;
				sdf1.setTimeZone( dateZone );
				sdf2.setTimeZone( dateZone );
				sdf3.setTimeZone( dateZone );
				
				dateText = sdf1.format( d );
				weekday = sdf2.format( d );
				shortDate = sdf3.format( d );

				if ( type != INFOTYPE_WEEKLY )
				{
					// The display time is converted to the station zone; for example, 12:00 UTC
					// shows as "15:00" for a GMT+03:00 station.
					SimpleDateFormat sdf4 = new SimpleDateFormat( "HH:mm", cLocRUS );
					sdf4.setTimeZone( tz );
					timeText = sdf4.format( d );					
				}
				else
				{
					//weekly data gives "night" or "day" instead of a time
					if ( p[1].equals( "night" ) )
					{
						// Weekly entries take their night flag from the data, and their text comes
						// from the app's string resources.
						timeText = App.getResString(R.string.night);
						night = true;
					}
					else if ( p[1].equals( "day" ) )
					{
						timeText = App.getResString(R.string.day);
						night = false;
					}
					else
					{
						WeatherLog.logError( "ru.jalremex:WeatherInfo", "invalid night/day specification for REQ_WEEKLY" );
						return false;
					}
				}
				
				//HMC entries with period 0 skip the sunrise/sunset calculation
				if ( type == INFOTYPE_HMC && period == 0 )
					return true;

				// Failures in the sun calculation are logged with the exception and make
				// parseTimes return false, unlike the outer catch, which only logs a warning.
				try
				{
					Location loc = new Location( a_station.latitude, a_station.longitude );
					
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis( dateMillis );

					SunriseSunsetCalculator calculator;
					if ( type == INFOTYPE_WEEKLY ) //weekly data is in UTC time
						calculator = new SunriseSunsetCalculator( loc, TimeZone.getTimeZone( "UTC" ) );
					else
						calculator = new SunriseSunsetCalculator( loc, tz );

					Calendar cal1 = calculator.getOfficialSunriseCalendarForDate( cal );
					Calendar cal2 = calculator.getOfficialSunsetCalendarForDate( cal );

					// On a day of polar day or night the library gives no sunrise or sunset; the
					// sun times then stay unset.
					if ( cal1 != null && cal2 != null )
					{
						// Epoch millis are stored for getPartOfDay; the HH:mm texts below are for
						// display in the station zone.
						sunrise = cal1.getTimeInMillis();
						sunset = cal2.getTimeInMillis();

						Date sr = cal1.getTime();
						Date ss = cal2.getTime();

						SimpleDateFormat sdf5 = new SimpleDateFormat( "HH:mm", cLocUS );
						sdf5.setTimeZone( tz );
						sunriseText = sdf5.format( sr );
						sunsetText = sdf5.format( ss );
					}

					if ( type != INFOTYPE_WEEKLY ) //weekly entries take night/day from the data
					{
						// Part 0 (no sun times) and part 1 (dark) both count as night, so an entry
						// with no sunrise or sunset is shown as night.
						int partOfDay = getPartOfDay( dateMillis );
						night = ( partOfDay == 0 || partOfDay == 1 );
					}
				}
				catch( Exception e )
				{
					WeatherLog.logException( e, "ru.jalremex:WeatherInfo", "sunrise/sunset calculation failed" );
					return false;
				}
			}
			else
			{
				WeatherLog.logError( "ru.jalremex:WeatherInfo", "zero timezone for station" );
				return false;
			}
		}
		catch( Exception e )
		{
			WeatherLog.logWarning( "ru.jalremex:WeatherInfo", "setup_timedates(): conversion exception" );
			return false;
		}
		
		return true;
	}
	
	public int getType()
	{
		return type;
	}
    
	/**
	 * Returns 0 when either sun time is unset, 2 between sunrise and sunset, and 1 otherwise. Only
	 * the time of day counts: the offset from sunrise is shifted by whole days (86400000 ms) into
	 * range.
	 */
	public int getPartOfDay( long a_time )
	{
		if ( sunrise == 0 || sunset == 0 )
			return 0;
		
		long sr = sunrise;
		long ss = sunset;
		
		int ret = 1;
		
		long duration = ss - sr;
		long delta = a_time - sr;

		// This lifts the offset to at least duration minus one day. For example, with sunrise
		// 06:00 and sunset 18:00 (duration 12h), 10:00 on the previous day gives -20h, which
		// becomes 4h and yields 2.
		while( delta < duration - 86400000 )
			delta += 86400000;
		
		// The offset steps down one day at a time: [0, duration) gives daylight, and up to one
		// full day gives dark. For example, 20:00 gives 14h and yields 1, and 10:00 the next day
		// gives 28h, then 4h, and yields 2. An offset still below zero, such as 03:00 (-3h), keeps
		// the default of 1.
		while( delta >= 0 )
		{
			if ( delta < duration ) //after sunrise, before sunset
			{
				ret = 2;
				break;
			}
			else if ( delta <= 86400000 ) //after sunset, before the next sunrise
			{
				ret = 1;
				break;
			}
			
			delta -= 86400000;
		}
		
		return ret;
    }
    
	/**
	 * Builds the resource name from the stored night flag; for example, index 6 by day gives
	 * "ru.jalremex:drawable/wi6d_s".
	 */
	public String iconPath( int a_index )
	{
		return "ru.jalremex:drawable/wi" + a_index + ( ( night == true ) ? "n" : "d" ) + "_s";
	}
	
	/**
	 * Unlike iconPath, the suffix is recomputed for the given moment; only part 2 gives "d", so a
	 * missing sunrise or sunset always gives the night variant.
	 */
	public String iconPathAt( int a_index, long a_when )
	{
		int p = getPartOfDay( a_when );
		
		return "ru.jalremex:drawable/wi" + a_index + ( ( p == 2 ) ? "d" : "n" ) + "_s";
	}

	public String getDateText()
	{
		return dateText;
	}
	
	public String getShortDate()
	{
		return shortDate;
	}
	
	public String getTimeText()
	{
		return timeText;
	}

	public String getWeekday()
	{
		return weekday;
	}

	public long getDateMillis()
	{
		return dateMillis;
	}

	public double getPressure()
	{
		return pressure;
	}

	public double getTemperature()
	{
		return temperature;
	}

	public double getWindDirection()
	{
		return windDirection;
	}
	
	public double getHumidity()
	{
		return humidity;
	}
	
	public double getWindSpeed()
	{
		return windSpeed;
	}
	
	public double getDewPoint()
	{
		return dewPoint;
	}
	
	public double getVisibility()
	{
		return visibility;
	}
	
	public double getPrecipitation()
	{
		return precipitation;
	}
	
	public double getWindGust()
	{
		return windGust;
	}
	
	public double getSnowfall()
	{
		return snowfall;
	}
	
	public int getCloudiness()
	{
		return cloudiness;
	}
	
	public double getCloudCover()
	{
		return cloudCover;
	}

	/**
	 * Returns null when there is no icon code, for HMC records (no table case), or when the code
	 * is outside the table; the caught exception is logged.
	 */
	public String getInfoString()
	{
		String s = null;
		
		if ( iconCode == -1 )
			return s;
		
		try
		{
			switch( type )
			{
				case INFOTYPE_HOURLY:
					s = Util.hourlyConditions[ iconCode ];
					break;
					
				case INFOTYPE_WEEKLY:
					s = Util.weeklyConditions[ iconCode ];
					break;
					
				case INFOTYPE_METAR:
					s = Util.metarConditions[ iconCode ];
					break;
			}
		}
		catch( Exception e )
		{
			WeatherLog.logException( e, "ru.jalremex:WeatherInfo", "exception in get_info_string()" );
		}
		
		return s;
	}
	
	/**
	 * Returns -1 when no icon applies. Code 0 is never looked up, because every range starts above
	 * 0, and HMC records fall to the default branch and log an error.
	 */
	public int getIconCode()
	{	
		int icon = -1;
		
		try
		{
			switch( type )
			{
				case INFOTYPE_HOURLY:
					
					if ( iconCode > 0 && iconCode <= 99 )
						icon = Util.hourlyIcons[ iconCode ];
					
					//fall back to the clouds value if no icon was found
					if ( icon == -1 )
					{
						// Hourly fallback from cloudiness when the table gives no icon: 0–3 gives
						// icon 0, 4–7 gives 6, and 8–10 gives 16. For example, cloudiness 5 yields
						// 6, and any other value is logged and stays -1.
						if ( cloudiness != -1 )
						{
							switch( cloudiness )
							{
								case 0:
								case 1:
								case 2:
								case 3:
									icon = 0;
									break;
									
								case 4:
								case 5:
								case 6:
								case 7:
									icon = 6;
									break;
									
								case 8:
								case 9:
								case 10:
									icon = 16;
									break;
								
								default:
									WeatherLog.logError( "ru.jalremex:WeatherInfo", "getIconNum(): invalid clouds=" + cloudiness + " for observables" );
									break;
							}
						}
					}
					
					break;
					
				case INFOTYPE_WEEKLY:
					// A weekly code outside 1–85 silently yields -1, with no error logged, unlike
					// METAR.
					if ( iconCode > 0 && iconCode <= 85 )
						icon = Util.weeklyIcons[ iconCode ];
					
					break;
					
				case INFOTYPE_METAR:
					if ( iconCode > 0 && iconCode <= 17 )
						icon = iconCode;
					else
						WeatherLog.logError( "ru.jalremex:WeatherInfo", "getIconNum(): code " + iconCode + " is out of range");
					
					break;
					
				default:
					WeatherLog.logError( "ru.jalremex:WeatherInfo", "getIconNum(): invalid weather type" );
					break;
			}
		}
		catch( Exception e )
		{
			WeatherLog.logException( e, "ru.jalremex:WeatherInfo", "exception in getIconNum(): info=" + iconCode + ", type=" + type );
		}
		
		return icon;
	}

	/**
	 * A code of -1 selects the generic no-data drawable instead of a day or night icon.
	 */
	public int getIconResId()
	{
		String icon = null;

		int ic = getIconCode();
		
		if ( ic == -1 )
			icon = "ru.jalremex:drawable/no_data";
		else
			icon = iconPath( ic );
		
		// The name is fully qualified, so no default type or package is passed; Android returns 0
		// if no such resource exists.
		return App.getContext().getResources().getIdentifier( icon, null, null );
	}
}
