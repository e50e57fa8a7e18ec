/*
 * Shows details of the current station. It takes the station from updater 0, puts its name in the
 * action bar, and lists its attributes as HTML in a read-only text view. It also places a marker
 * at the station's coordinates on a Google map that loads asynchronously. onCreate stores the
 * latitude and longitude in fields before it requests the map, because onMapReady runs later and
 * centers the camera on them. The action bar's up button acts as back.
 */
package ru.jalremex;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherLog;

public class ShowFullStaInfo extends AppCompatActivity implements OnMapReadyCallback
{
    private static String LOG_TAG = "ru.jalremex:ShowFullStaInfo";
    final double unsetValue = -1000.0;
    private GoogleMap map;
    private UiSettings uiSettings;
    private double latitude;
    private double longitude;

    /**
     * Builds one "label value" line per attribute, each ended by <br>. Latitude and longitude
     * share one line. The altitude line, printed under the sta_wmo label, is left out when
     * altitude is -1. Region and time zone are left out when null, and the update time is left out
     * when updateTime is 0. The result is never null; at minimum it holds the coordinate and
     * country lines.
     */
    public static String buildInfoHtml(Station station, long updateTime)
    {
        String data = "";

        if ( station.altitude != -1 )
            data += App.getResString(R.string.sta_wmo) + " " + station.altitude + "<br>";
        data += App.getResString(R.string.sta_latitude) + " " + station.latitude + ", ";
        data += App.getResString(R.string.sta_longitude) + " " + station.longitude + "<br>";
        data += App.getResString(R.string.sta_country) + " " + station.country + "<br>";
        if ( station.region != null )
            data += App.getResString(R.string.sta_region) + " " + station.region + "<br>";
        if ( station.timeZoneId != null )
            data += App.getResString(R.string.sta_timezone) + " " + station.timeZoneId + "<br>";
        if ( updateTime != 0 )
        {
            try
            {
                Date date = new Date(updateTime);
                // The pattern gives day.month/hour:minute in the default time zone. For example, 5
                // March at 14:07 prints "05.03/14:07". Locale.US keeps the digits ASCII.
                DateFormat dateFormat = new SimpleDateFormat("dd.MM/HH:mm", Locale.US);
                String formatted = dateFormat.format(date);
                if ( formatted != null )
                    data += App.getResString(R.string.station_update_time) + " " + formatted + "<br>";
            }
            catch (Exception e)
            {
            }
        }

        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Updater updater = Updater.getUpdater(0);
        // With no updater or no station there is nothing to show, so the screen logs the error and
        // closes.
        Station station = updater == null ? null : updater.getCurrentStationCopy();
        if (station == null)
        {
            WeatherLog.logError(LOG_TAG, "station unknown");
            finish();
            return;
        }

        // The coordinates are kept in fields because the map arrives later, in onMapReady.
        latitude = station.latitude;
        longitude = station.longitude;
        setContentView(R.layout.gms_layout);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Once the map is ready, getMapAsync calls onMapReady on this activity.
        mapFragment.getMapAsync(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(station.name);

        TextView textView = findViewById(R.id.etext);
        textView.setKeyListener(null);
        // The updater's lastWeatherTime becomes the update-time line; a value of 0 leaves that
        // line out.
        textView.setText(Html.fromHtml(buildInfoHtml(station, updater.lastWeatherTime)));
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.map = googleMap;
        this.uiSettings = this.map.getUiSettings();

        LatLng myPos = new LatLng(latitude, longitude);

        // The marker has no title or snippet set, so showInfoWindow may not show any window.
        Marker marker = this.map.addMarker(new MarkerOptions().position(myPos));
        marker.setVisible(true);
        marker.showInfoWindow();

        // Zoom is applied first, then the center. A newLatLng update keeps the current zoom of 12,
        // so the two separate moves combine.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(12.0F);
        this.map.moveCamera(zoom);

        // Let the map know to move the camera to a specific area
        CameraUpdate center = CameraUpdateFactory.newLatLng(myPos);
        this.map.moveCamera(center);

        this.uiSettings.setZoomControlsEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up navigation behaves like the back button, returning to the previous screen
                // instead of starting a parent activity.
                super.onBackPressed();
                return true;
            }
            default:
                // Other menu items fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
