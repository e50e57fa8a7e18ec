package ru.jalremex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the "url" extra in a WebView, with the "title" extra as its title.
 */
public class WebActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		String title = getIntent().getStringExtra( "title" );
		if ( title != null )
			setTitle( title );
		WebView view = new WebView( this );
		setContentView( view );
		view.loadUrl( getIntent().getStringExtra( "url" ) );
	}
}
