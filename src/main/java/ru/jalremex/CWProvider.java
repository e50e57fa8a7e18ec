package ru.jalremex;

import android.appwidget.AppWidgetProvider;
import android.os.Handler;

// skeleton: being written
public class CWProvider extends AppWidgetProvider
{
	public static Handler handler = null;
}
