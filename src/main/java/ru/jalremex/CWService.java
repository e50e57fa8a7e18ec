package ru.jalremex;

import android.content.Intent;
import android.widget.RemoteViewsService;

// skeleton: being written
public class CWService extends RemoteViewsService
{
	public static void removeWidget( int widgetId ) {}

	@Override
	public RemoteViewsFactory onGetViewFactory( Intent intent ) { return null; }
}
