/*
 * Shows a small menu for one widget instance, identified by the widget id taken from the launching
 * intent. onCreate looks up the widget's Updater first. Without one, it asks CWProvider to restart
 * the widget and closes. Otherwise it applies the Updater's theme, loads the layout and wires the
 * about, settings, update and station-info buttons. Each button hands off to another activity or
 * to a broadcast and then finishes this activity, passing the widget id on where the target is
 * given one.
 */
package ru.jalremex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherLog;

public class LaunchPad extends Activity
{
    private static String logTag = "ru.jalremex:LaunchPad";

    private int widgetId;

    private static ProgressDialog progressDialog;

    private Updater updater = null;

    /**
     * Opens the settings screen with this widget id attached and closes the menu, so returning
     * does not land back here.
     */
    private void openSettings(View v)
    {
        Intent	nextIntent = new Intent(getApplicationContext(), SettingsActivity.class	);

        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        startActivity(nextIntent);

        finish();
    }


    private void openAbout(View v)
    {
        Intent	nextIntent = new Intent(getApplicationContext(), WebActivity.class	);
        nextIntent.putExtra("url", "file:///android_asset/about.html");
        nextIntent.putExtra("title", getString(R.string.action_about));

        startActivity(nextIntent);

        finish();
    }

    private void openStationInfo(View v)
    {
        Intent	nextIntent = new Intent(getApplicationContext(), ShowStaInfo.class);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        startActivity(nextIntent);

        finish();
    }

    /**
     * Asks CWProvider to refresh this widget's data through a data_update broadcast, with an extra
     * flag asking to be notified once the data is updated, then shows a toast and closes.
     * Disabling the button first keeps a second tap from sending another broadcast before the
     * activity goes away.
     */
    private void requestUpdate(final Button updateBtn, View v)
    {
        Context context = getApplicationContext();
        Intent updateIntent = new Intent(context, CWProvider.class);

        updateIntent.setAction("data_update");
        updateIntent.putExtra("should_notify_data_updated", true);

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        sendBroadcast(updateIntent);

        Toast.makeText(getApplicationContext(), getString(R.string.srv_weather_update), Toast.LENGTH_SHORT).show();

        updateBtn.setEnabled(false);

        LaunchPad.this.finish();
    }


    /**
     * Returns false when there is no active network, when it is not connected, or when the query
     * throws. The exception is logged and not passed on.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)App.getContext().getSystemService(CONNECTIVITY_SERVICE);

        try
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return (activeNetwork != null && activeNetwork.isConnected());
        }
        catch (Exception e)
        {
            WeatherLog.logException(e,logTag,"failed to determine network activity");
        }

        return false;
    }


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        WeatherLog.logWarning(logTag, "onCreate() entry");
        // INVALID_APPWIDGET_ID is the fallback when the launching intent carries no widget id.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        updater = Updater.getOrCreateUpdater(widgetId, false, null);

        if (updater == null)
        {
            // super.onCreate must still run before finishing, because Android throws for an
            // activity whose onCreate skips the superclass call.
            super.onCreate(savedInstanceState);

            WeatherLog.logError(logTag, "null updater for wid=" + widgetId + ", restarting");

            Context context = App.getContext();
            Intent intent = new Intent(context, CWProvider.class);

            intent.setAction("restart_required");
            intent.putExtra("last_clicked_pos", 0);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            sendBroadcast(intent);
            finish();
            return;
        }

        // The theme must be set before super.onCreate and setContentView, so that the inflated
        // views pick it up.
        if (updater.lightTheme)
            setTheme(R.style.Custom1);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchpad_layout);

        WeatherLog.logWarning(logTag, "wid=" + widgetId);

        {
            Button aboutBtn = findViewById(R.id.about_btn);
            aboutBtn.setOnClickListener(view -> openAbout(view));
        }

        boolean haveNetwork = isNetworkAvailable();

        {
            Button settingsBtn = findViewById(R.id.settings_btn);
            settingsBtn.setOnClickListener(view -> openSettings(view));
        }

        {
            Button updateBtn = findViewById(R.id.update_btn);
            updateBtn.setOnClickListener(view -> requestUpdate(updateBtn, view));

            // The network state is read once here, so the update button stays disabled for the
            // life of this menu even if a connection appears later.
            if (!haveNetwork)
                updateBtn.setEnabled(false);
        }

        {
            Station station = updater.getCurrentStationCopy();

            Button staInfoBtn = findViewById(R.id.sta_info_btn);

            // With no current station the info button is disabled, though its listener is still
            // attached.
            if (station == null)
                staInfoBtn.setEnabled(false);
            staInfoBtn.setOnClickListener(view -> openStationInfo(view));
        }
    }

}
