/*
 * Describes one weather station: its name, place, time zone and coordinates. getInstance builds a
 * single shared station with preset values on first use, using a double-checked lock.
 * defaultStation takes that same instance when the class is initialised. The copy constructor
 * copies every field, and toString joins name, country and, when present, region.
 */
package ru.jalremex.weather;

public class Station
{
	public static Station defaultStation = Station.getInstance();

	// No initialiser: it would run after defaultStation's and drop the instance built there.
	private static volatile Station instance;

	public static Station getInstance()
	{
		if ( instance == null )
		{
			synchronized( Station.class )
			{
				if ( instance == null )
				{
					Station station = new Station();
					station.name = "Гидрометцентр России";

					station.country = "Россия";
					station.region = "Москва и область";
					station.timeZoneId = "GMT+03:00";
					station.stationNumber = 16578;
					station.altitude = 0;
					station.latitude = 55.75953;
					station.longitude = 37.5684;
					// published only once complete, so the unlocked check never sees it half-built
					instance = station;
				}
			}
		}

		return instance;
	}


	public long index = 0;
	public String name = null;
	public String country = null;
	public String region = null;
	/**
	 * A null time zone makes WeatherInfo.parseTimes reject every record for this station, so a
	 * station built with the no-argument constructor must have this set before use.
	 */
	public String timeZoneId = null;
	public long stationNumber = -1;
	public long altitude = -1;
	/**
	 * -1000.0 lies outside any real coordinate range, so it marks a latitude or longitude that was
	 * never set.
	 */
	public double latitude = -1000.0;
	public double longitude = -1000.0;

	//***** loading
	public Station()
	{ }

	public Station( final Station other )
	{
		this.index = other.index;
		this.name = other.name;
		this.country = other.country;
		this.region = other.region;
		this.timeZoneId = other.timeZoneId;
		this.stationNumber = other.stationNumber;
		this.altitude = other.altitude;
		this.latitude = other.latitude;
		this.longitude = other.longitude;
	}
	
	//***** formatting
    @Override
	public String toString()
	{
    	// The region is optional: with a null region the result is just "name, country", with no
    	// trailing separator.
    	if ( region == null )
    		return name + ", " + country;
    	else
    		return name + ", " + country + ", " + region;
	}
}
