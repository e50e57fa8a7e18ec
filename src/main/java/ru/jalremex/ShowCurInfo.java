/*
 * Shows the weather passed in through the launching intent. It reads the "data" and "update_time"
 * extras, parses the data as hourly weather for the current station, and renders it as HTML in a
 * read-only text view. When the data is missing or does not parse, it shows a message and closes.
 * A button opens MainActivity and closes this screen.
 */
package ru.jalremex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

public class ShowCurInfo extends Activity
{
    private static String LOG_TAG = "ru.jalremex:ShowCurInfo";
    private String weatherData;
    private WeatherInfo weatherInfo;
    private TextView infoView;
    private long updateTime;

    private void showNoWeatherAndFinish()
    {
        Util.showMessage(R.string.no_crimea);
        finish();
    }

    private void openMainActivity(View view)
    {
        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(myIntent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            WeatherLog.logWarning(LOG_TAG, "onCreate() entry");
            App.init();

            Intent intent = getIntent();
            // Both extras tolerate a null intent. A missing "data" extra gives null, which ends
            // the activity just below.
            weatherData = intent == null ? null : intent.getStringExtra("data");
            updateTime = intent == null ? 0 : intent.getLongExtra("update_time", 0l);
            if ( weatherData == null )
            {
                // Activity requires super.onCreate to run even on this early exit, so it is called
                // before finish().
                super.onCreate(savedInstanceState);
                WeatherLog.logError(LOG_TAG, "no info from MWidget");
                showNoWeatherAndFinish();
                return;
            }

            weatherInfo = new WeatherInfo(WeatherInfo.INFOTYPE_HOURLY, weatherData, Station.getInstance(), 0);
            if ( !weatherInfo.parsed )
            {
                super.onCreate(savedInstanceState);
                WeatherLog.logError(LOG_TAG, "invalid weather info for current Moscow weather");
                showNoWeatherAndFinish();
                return;
            }

            // set theme before inflating the layout
            setTheme(R.style.Custom1);

            // call inherited
            super.onCreate(savedInstanceState);
            setContentView(R.layout.show_cur_info);

            infoView = findViewById(R.id.sta_info);
            // Removing the key listener stops the view from taking typed input while it still
            // shows text.
            infoView.setKeyListener(null);

            findViewById(R.id.start_app_btn).setOnClickListener((view) -> {
                openMainActivity(view);
            });

            // The HTML is built from the parsed weather info alone; the other arguments are null
            // or false.
            String data = ShowInfo.formatHtml(null, weatherInfo, null, false);

            // A null or empty result is replaced with a red heading that says no data is
            // available.
            if (data == null || data.length() == 0)
                infoView.setText(Html.fromHtml("<p><br><br>&emsp;<h1><font color=#C00000>" + getString(R.string.no_data_avail) + "</font></h1>"));
            else
                infoView.setText(Html.fromHtml(data));
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, so the activity stays in whatever state it
            // had reached.
            WeatherLog.logException(e, LOG_TAG, App.getResString(R.string.err_exception));
        }
    }
}
