package ru.jalremex.weather;

import java.util.ArrayList;

/**
 * A set of weather entries: one <code>current</code> entry (possibly null), the lists
 * <code>hourlyItems</code>, <code>dailyItems</code> and <code>extraItems</code>, and a <code>source</code> string.
 */
public class WeatherGroup
{
	/**
	 * -1 means no timestamp has been set. The lists stay null, not empty, until they are filled.
	 */
	public long timestamp = -1;

	public WeatherInfo current = null;
	public ArrayList<WeatherInfo> hourlyItems = null;
	public ArrayList<WeatherInfo> dailyItems = null;
	public ArrayList<WeatherInfo> extraItems = null;
	
	public String source = null;
}
