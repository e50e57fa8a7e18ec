package ru.jalremex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

// skeleton: being written
public class SettingsActivity extends Activity
{
	public static long currentStation = -1L;
	public static SharedPreferences prefs = null;
	public static int updateFlags = 0;
	public static View locationSetting = null;
}
