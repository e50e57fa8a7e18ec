/*
 * Shows a dialog for choosing the weather station used instead of automatic location, in one of
 * three modes: automatic, fixed coordinates or name search. The radio click handlers enable the
 * inputs for the chosen mode. Search asks the Updater for the nearest station or for name matches,
 * and the matches go to a nested list dialog whose pick returns through setStation. OK turns the
 * choice into an id, where -1 means automatic, and stores it in SettingsActivity's static state
 * and the "user_station" preference. All handlers use views bound in onCreate, so they only work
 * after the dialog is shown.
 */
package ru.jalremex.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.jalremex.App;
import ru.jalremex.R;
import ru.jalremex.SettingsActivity;
import ru.jalremex.Updater;
import ru.jalremex.Util;
import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherLog;

/**
 * used to provide a popup dialog for choosing a station for fixed location.
 */
public class StationPickDialog extends Dialog {

    /**
     * Tag passed to every WeatherLog call in this dialog.
     */
    private static String LOG_TAG = "ru.jalremex:Chooser";
    private final Context context;   // initialized in the constructor.
    private final InputMethodManager inputMethodManager;
    private RadioButton autoRadio, fixedRadio, nameRadio;
    private Button okayButton,cancelButton,searchButton;
    private EditText latitudeEdit, longitudeEdit, firstLettersEdit;
    private TextView customStationText;
    /**
     * Id of the station picked so far, or -1 while none has been picked. A successful search,
     * setStation or the preloaded station in onCreate sets it, and onOkClicked reads it.
     */
    private long stationId = -1L;  // id of custom station
    /**
     * Station whose details are shown. It starts as the Updater's current station and is replaced
     * by a coordinate search or a list pick.
     */
    private Station station; // custom station
    /**
     * Matches from the last name search; the nested list dialog indexes it by row position, and
     * setStation clears it after a pick.
     */
    private ArrayList<Station> stationList = null;
    private StationListDialog listDialog = null;
    private Updater updater = null;
    /**
     * Create a custom station picker dialog.
     *
     * @param context of calling activity.
     */
    public StationPickDialog(Context context, Updater updater) {
        // The Dialog base constructor must run first, so the early return below can still leave a
        // usable dialog.
        super(context);
        this.context = context;
        // The keyboard manager comes from the application context, not the dialog context; every
        // show and hide call in this class goes through it.
        this.inputMethodManager = (InputMethodManager) App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an Updater, both updater and station stay null, so nothing is preloaded.
        if(updater == null){
            return;
        }
        this.updater = updater;
        this.station = this.updater.getCurrentStation();

    }

     /**
     * When name radio button is selected, enable first letters edit text and
     * custom station text fields
     */
    private void onNameChecked(View radioButton) {
        WeatherLog.logWarning(LOG_TAG, "name checked");
        okayButton.setEnabled(false);
        searchButton.setEnabled(true);
        latitudeEdit.setEnabled(false);
        longitudeEdit.setEnabled(false);
        firstLettersEdit.setEnabled(true);
        firstLettersEdit.requestFocus();
        if(station != null) {
            // Details read "name, country", with ", region" added only when region is non-null.
            String stationText = (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country;
            customStationText.setText(App.getResString(R.string.sta_details)+" " + stationText);
        }
        // SHOW_FORCED opens the keyboard even though focus was set by code rather than by a tap.
        inputMethodManager.showSoftInput(firstLettersEdit, InputMethodManager.SHOW_FORCED);

    }

    /**
     * When fixed button is selected, enable latitude and longitude edit text and
     * custom station text fields
     *
     * @param radioButton the radio button is always fixedRadio
     */
    private void onFixedChecked(View radioButton) {
        WeatherLog.logWarning(LOG_TAG, "fixed checked");
        okayButton.setEnabled(false);
        searchButton.setEnabled(true);
        latitudeEdit.setEnabled(true);
        latitudeEdit.requestFocus();
        longitudeEdit.setEnabled(true);
        firstLettersEdit.setEnabled(false);
        if(station != null) {
            String stationText = (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country;
            customStationText.setText(App.getResString(R.string.sta_details)+" " + stationText);
        }
        inputMethodManager.showSoftInput(latitudeEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * When automatic button is selected, disable edit text fields.
     *
     * @param radioButton the radio button is always automatic
     */
    private void onAutoChecked(View radioButton) {
        WeatherLog.logWarning(LOG_TAG, "auto checked");
        okayButton.setEnabled(true);
        searchButton.setEnabled(false);
        latitudeEdit.setEnabled(false);
        longitudeEdit.setEnabled(false);
        firstLettersEdit.setEnabled(false);
        customStationText.setText("");
    }

    /**
     * Runs only the branch for the checked radio. With automatic checked it does nothing, and the
     * search button is disabled in that mode anyway.
     */
    private void onSearchClicked(View v){
        if(fixedRadio.isChecked()) {
            try {
                inputMethodManager.hideSoftInputFromWindow(fixedRadio.getWindowToken(), 0);
                // If using fixed location, check lat/long
                String latitudeText;
                latitudeText = latitudeEdit.getText().toString();
                String longitudeText = longitudeEdit.getText().toString();
                // Routes a missing value into the same catch below that reports invalid
                // coordinates.
                if(latitudeText == null || longitudeText == null) {
                    throw new NullPointerException();
                }
                // parseDouble throws on empty or non-numeric text such as "" or "abc". The catch
                // turns that into the invalid-coordinates message.
                double latitude = Double.parseDouble(latitudeText);
                double longitude = Double.parseDouble(longitudeText);
                // Bounds are inclusive: a latitude of 90 passes and 90.1 is rejected, and a
                // longitude of -180 passes.
                if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                    Util.showMessage(R.string.inv_coords);
                    return;
                }
                // A null result is taken to mean the server could not be reached, not that the
                // coordinates were bad.
                Station s = updater.findNearestStation(latitude, longitude);
                if (s != null) {
                    station = s;
                    stationId = station.stationNumber;
                    //update latitude and longitude
                    latitudeEdit.setText("" + station.latitude);
                    longitudeEdit.setText("" + station.longitude);
                    String stationText = (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country;
                    String detailsText = App.getResString(R.string.sta_details)+" " + stationText;
                    customStationText.setText(detailsText);
                    Util.showText(detailsText);
                    // OK is enabled only here or in setStation, once a concrete station is known.
                    okayButton.setEnabled(true);
                } else {
                    // null station
                    Util.showMessage(R.string.err_srv_conn);
                }
            } catch (Exception e) {
                // Any exception in this branch, including one thrown by the Updater, is reported
                // as invalid coordinates.
                Util.showMessage(R.string.inv_coords);
            }
        }
        else if(nameRadio.isChecked()){
                try{
                    inputMethodManager.hideSoftInputFromWindow(nameRadio.getWindowToken(), 0);
                    String firstLetters = firstLettersEdit.getText().toString();
                    // At least two characters are needed: "O" is rejected and "Os" is searched.
                    if(firstLetters == null || firstLetters.length() < 2) {
                        Util.showMessage(R.string.short_string);
                        return;
                    }
                    stationList = updater.findStations(firstLetters);
                    // An empty result is split by hasStations: with no station data loaded it is a
                    // connection error, otherwise the text simply matched nothing.
                    if(stationList == null || stationList.size() == 0){
                        if(!updater.hasStations()){
                            Util.showMessage(R.string.err_srv_conn);
                        } else {
                            Util.showMessage(R.string.no_match);
                        }
                        return;
                    }
                    // The nested dialog reads stationList directly, and the user's pick comes back
                    // through setStation.
                    listDialog = new StationListDialog(context);
                    listDialog.show();
                }
                catch (Exception e) {
                    WeatherLog.logException(e, LOG_TAG, "exception trying to call list dialog");
                }
        } // name checked
    }

    /**
     * A click listener for the okay button.
     */
    private void onOkClicked(View v) {
        long newStation = -1L;
        if((fixedRadio.isChecked() || nameRadio.isChecked()) && stationId != -1L){
            newStation = stationId;
        }
        if(fixedRadio.isChecked()) {
            inputMethodManager.hideSoftInputFromWindow(fixedRadio.getWindowToken(), 0);
        }
        else {
            // The else branch also covers automatic mode. Every view in this dialog returns the
            // same window token, so nameRadio's token is enough.
            inputMethodManager.hideSoftInputFromWindow(nameRadio.getWindowToken(), 0);
        }
        if(newStation != SettingsActivity.currentStation){
            // Update currentStation in SettingsActivity and display toast
            SettingsActivity.currentStation = newStation;
            if(SettingsActivity.currentStation != -1L) {
                // Yields null when no station object is held, and then the toast is skipped while
                // the id is still saved.
                String stationText = station != null ? (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country: null;
                if(stationText!= null) {
                    String detailsText = App.getResString(R.string.sta_details)+" " + stationText;
                    Toast.makeText(App.getAppContext(), detailsText, Toast.LENGTH_LONG).show();
                }
            }
            WeatherLog.logWarning(LOG_TAG, "new user currentStation = " + SettingsActivity.currentStation);
            SharedPreferences.Editor editor = SettingsActivity.prefs.edit();
            editor.putLong("user_station", SettingsActivity.currentStation);
            // apply() writes the preference asynchronously; the static field above already holds
            // the new value for immediate readers.
            editor.apply();
            // ORs in bits 1 and 4 of updateFlags, leaving any bits already set in place.
            SettingsActivity.updateFlags |= 1;

            SettingsActivity.updateFlags |= 4;
        }
        else{
            WeatherLog.logWarning(LOG_TAG, "same user station "+ newStation);
        }

        // Runs even when the station did not change: the location setting is enabled only in
        // automatic mode, where the id is -1.
        if(SettingsActivity.currentStation != -1L) {
            SettingsActivity.locationSetting.setEnabled(false);
        } else {
            SettingsActivity.locationSetting.setEnabled(true);
        }
        StationPickDialog.this.dismiss();
    }

    /**
     * A click listener for cancel button
     */
    private void onCancelClicked(View v) {
        if(fixedRadio.isChecked()) {
            inputMethodManager.hideSoftInputFromWindow(fixedRadio.getWindowToken(), 0);
        }
        else {
            inputMethodManager.hideSoftInputFromWindow(nameRadio.getWindowToken(), 0);
        }
        StationPickDialog.this.cancel();
    }

    /**
     * Called by the nested list dialog with the tapped row. It does what a successful coordinate
     * search does, then drops the match list and the list dialog reference.
     */
    public void setStation(Station station){
        if (station == null) {
            WeatherLog.logWarning(LOG_TAG,"null station from list dialog");
            return;
        }
        // A null station is ignored above, so stationId and the fields keep their previous values.
        this.station = station;
        stationId = this.station.stationNumber;
        String stationText = station.name + ", " + station.country;
        if(station.region != null){
            stationText = stationText + ", " + station.region;
        }
        String detailsText = App.getResString(R.string.sta_details)+" " + stationText;
        customStationText.setText(detailsText);
        latitudeEdit.setText(String.valueOf(this.station.latitude));
        longitudeEdit.setText(String.valueOf(this.station.longitude));
        okayButton.setEnabled(true);
        stationList = null;
        listDialog = null;
    }
    /**
     * This is where we inflate the layout from xml and set the listeners.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // Binds the views, picks the initial mode from the stored station, fills in the preloaded
        // station and attaches the listeners, in that order.
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.loc_pref_layout);

        okayButton = findViewById(R.id.okay);

        searchButton = findViewById(R.id.search);

        cancelButton = findViewById(R.id.cancel);

        latitudeEdit = findViewById(R.id.loc_latitude);

        longitudeEdit = findViewById(R.id.loc_longitude);

        firstLettersEdit = findViewById(R.id.first_letters);

        customStationText = findViewById(R.id.custom_sta);

        autoRadio = findViewById(R.id.loc_auto);

        fixedRadio = findViewById(R.id.loc_fixed);

        nameRadio = findViewById(R.id.name_fixed);

        fixedRadio.setChecked(false);

        latitudeEdit.setEnabled(false);

        longitudeEdit.setEnabled(false);

        // When a default station must be used, an unset choice becomes the default id, saved to
        // both the static field and the preferences, and automatic mode cannot be selected.
        if(Util.useDefaultStation()) {
            // fall back to the default station; automatic location is not offered
            if(SettingsActivity.currentStation == -1){
                SettingsActivity.currentStation = 1659L;
                SharedPreferences.Editor editor = SettingsActivity.prefs.edit();
                editor.putLong("user_station", 1659L);
                editor.apply();
            }
            autoRadio.setEnabled(false);
        }

        // The stored id picks the starting mode. -1 starts in automatic with search off; any other
        // id starts in name mode with OK disabled. The fixed radio is never checked initially.
        if(SettingsActivity.currentStation == -1L) {
            searchButton.setEnabled(false);

            autoRadio.setChecked(true);

            nameRadio.setChecked(false);

            firstLettersEdit.setEnabled(false);
        } else {
            autoRadio.setChecked(false);

            nameRadio.setChecked(true);

            firstLettersEdit.requestFocus();

            okayButton.setEnabled(false);

            // toggleSoftInput flips the keyboard state instead of only showing it.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // The preloaded station sets stationId, so confirming in name mode without a new search
        // keeps that station.
        if(station != null) {
            stationId = station.stationNumber;
            latitudeEdit.setText("" + station.latitude);
            longitudeEdit.setText("" + station.longitude);

            String stationText = (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country;
            String detailsText = App.getResString(R.string.sta_details) + " " + stationText;
            customStationText.setText(detailsText);
        }

        cancelButton.setOnClickListener((View v) -> { onCancelClicked(v); });

        okayButton.setOnClickListener((View v) -> { onOkClicked(v); });

        searchButton.setOnClickListener((View v) -> { onSearchClicked(v); });

        firstLettersEdit.setFocusableInTouchMode(true);
        latitudeEdit.setFocusableInTouchMode(true);
        longitudeEdit.setFocusableInTouchMode(true);

        // Click listeners, unlike checked-change listeners, do not fire on the setChecked calls
        // above. The mode handlers therefore run only on user taps.
        autoRadio.setOnClickListener((View v) -> { onAutoChecked(v); });

        fixedRadio.setOnClickListener((View v) -> { onFixedChecked(v); });

        nameRadio.setOnClickListener((View v) -> { onNameChecked(v); });

    }


    /**
     * Inner, not static, so it can read the outer stationList and call the outer setStation.
     */
    private class StationListDialog extends Dialog {
        Context context;


        StationListDialog(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Position indexes stationList, the same list given to the adapter, so the tapped row and
         * the station match.
         */
        private void onItemClick(AdapterView<?> parent, View v, int position, long id){
            Station item = stationList.get(position);
            setStation(item);
            this.dismiss();
        }
        /**
         * This is where we inflate the layout from xml and set the listeners.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no matches it closes at once instead of showing an empty list.
            if(stationList == null || stationList.size() == 0){
                this.dismiss();
            }
            else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.list_layout);
                Window window = getWindow();
                if (window != null) {
                    // Widens the window to the full screen width; its height follows the list.
                    window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }

                ListView listView = findViewById(R.id.station_list);
                // simple_list_item_1 shows each Station as the text from its toString.
                ArrayAdapter<Station> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, stationList);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener((parent, v, position, id) -> { onItemClick(parent, v, position, id); });
            }
        }
    }

}
