/*
 * Shows the same three-mode station picker (automatic, fixed coordinates or name search) but keeps
 * the chosen station id in its own field rather than in another screen's statics. onCreate reads
 * the stored "user_station" preference, the radio handlers enable the inputs for each mode, and
 * search uses the Updater for the nearest station or for name matches shown in a nested list
 * dialog. OK saves a changed id to MainActivity's preferences and publishes it through a LiveData
 * that callers observe via getStationLiveData. -1 means automatic, and the handlers need the views
 * bound in onCreate.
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

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import ru.jalremex.App;
import ru.jalremex.MainActivity;
import ru.jalremex.R;
import ru.jalremex.Updater;
import ru.jalremex.Util;
import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherLog;

/**
 * used to provide a popup dialog for choosing a station for fixed location.
 */
public class StationPickLiveDialog extends Dialog {

    /**
     * Tag passed to every WeatherLog call here.
     */
    private static String LOG_TAG = "ru.jalremex:Chooser";
    private final Context context;   // initialized in the constructor.
    private final InputMethodManager inputMethodManager;
    private RadioButton autoRadio, fixedRadio, nameRadio;
    private Button okayButton,cancelButton,searchButton;
    private EditText latitudeEdit, longitudeEdit, firstLettersEdit;
    private TextView customStationText;
    /**
     * Id picked in this session, or -1 while nothing has been picked. Search, setStation or the
     * preloaded station sets it.
     */
    private long stationId = -1;  // id of custom station
    /**
     * Stored choice loaded from preferences in onCreate; onOkClicked compares against it and
     * updates it.
     */
    private long currentStation;
    /**
     * Created in the constructor, before the early return, so getStationLiveData never returns
     * null; it gets a value only when OK changes the station.
     */
    private MutableLiveData<Long> stationLiveData;
    private Station station; // custom station
    /**
     * Last name-search matches, indexed by row in the nested list dialog.
     */
    private ArrayList<Station> stationList = null;
    private StationListDialog listDialog = null;
    private Updater updater = null;
    /**
     * Create a custom station picker dialog.
     *
     * @param context of calling activity.
     */
    public StationPickLiveDialog(Context context, Updater updater) {
        super(context);
        // Created first so the LiveData exists even when no Updater is given.
        this.stationLiveData = new MutableLiveData<>();
        this.context = context;
        this.inputMethodManager = (InputMethodManager) App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a null Updater, station stays null and nothing is preloaded.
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
            String stationText = (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country;
            customStationText.setText(App.getResString(R.string.sta_details)+" " + stationText);
        }
        // SHOW_FORCED opens the keyboard for focus that was set by code.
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
     * Each branch finds a station by its own route; in automatic mode nothing happens.
     */
    private void onSearchClicked(View v){
        if(fixedRadio.isChecked()) {
            try {
                inputMethodManager.hideSoftInputFromWindow(fixedRadio.getWindowToken(), 0);
                // If using fixed location, check lat/long
                String latitudeText;
                latitudeText = latitudeEdit.getText().toString();
                String longitudeText = longitudeEdit.getText().toString();
                // Sends a missing value into the catch that reports invalid coordinates.
                if(latitudeText == null || longitudeText == null) {
                    throw new NullPointerException();
                }
                // Empty or non-numeric text makes parseDouble throw; the catch reports it.
                double latitude = Double.parseDouble(latitudeText);
                double longitude = Double.parseDouble(longitudeText);
                // Inclusive bounds: -90 and 180 pass, while 180.5 fails.
                if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                    Util.showMessage(R.string.inv_coords);
                    return;
                }
                // A null result is reported as a server connection error.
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
                    okayButton.setEnabled(true);
                } else {
                    // null station
                    Util.showMessage(R.string.err_srv_conn);
                }
            } catch (Exception e) {
                // Every exception here, including one from the Updater, is shown as invalid
                // coordinates.
                Util.showMessage(R.string.inv_coords);
            }
        }
        else if(nameRadio.isChecked()){
                try{
                    inputMethodManager.hideSoftInputFromWindow(nameRadio.getWindowToken(), 0);
                    String firstLetters = firstLettersEdit.getText().toString();
                    // One-character queries are refused; two or more are searched.
                    if(firstLetters == null || firstLetters.length() < 2) {
                        Util.showMessage(R.string.short_string);
                        return;
                    }
                    stationList = updater.findStations(firstLetters);
                    if(stationList == null || stationList.size() == 0){
                        // hasStations tells a data-loading failure apart from a query that just
                        // has no match.
                        if(!updater.hasStations()){
                            Util.showMessage(R.string.err_srv_conn);
                        } else {
                            Util.showMessage(R.string.no_match);
                        }
                        return;
                    }
                    // The list dialog reads stationList, and its pick comes back through
                    // setStation.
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
        long newStation = -1;
        if((fixedRadio.isChecked() || nameRadio.isChecked()) && stationId != -1){
            newStation = stationId;
        }
        if(fixedRadio.isChecked()) {
            inputMethodManager.hideSoftInputFromWindow(fixedRadio.getWindowToken(), 0);
        }
        else {
            // Also used in automatic mode; views in this dialog share one window token.
            inputMethodManager.hideSoftInputFromWindow(nameRadio.getWindowToken(), 0);
        }
        if(newStation != currentStation){
            // Update currentStation, display toast and publish the new station
            currentStation = newStation;
            if(currentStation != -1) {
                // Null when no station object is held, which skips only the toast.
                String stationText = station != null ? (station.region != null) ? station.name + ", " + station.country + ", " + station.region : station.name + ", " + station.country: null;
                if(stationText!= null) {
                    String detailsText = App.getResString(R.string.sta_details)+" " + stationText;
                    Toast.makeText(App.getAppContext(), detailsText, Toast.LENGTH_LONG).show();
                }
            }
            WeatherLog.logWarning(LOG_TAG, "new user currentStation = " + currentStation);
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putLong("user_station", currentStation);
            // apply() saves asynchronously; observers get the value at once from the LiveData
            // below.
            editor.apply();
            // setValue must run on the main thread; this handler runs from a button click, which
            // is on that thread.
            stationLiveData.setValue(currentStation);
        }
        else{
            WeatherLog.logWarning(LOG_TAG, "same user station "+ newStation);
        }
        // Clears the query so the next opening starts with an empty search field.
        firstLettersEdit.setText("");
        StationPickLiveDialog.this.dismiss();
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
        StationPickLiveDialog.this.cancel();
    }

    /**
     * Read-only view of the LiveData; it emits only after OK changes the station.
     */
    public LiveData<Long> getStationLiveData(){
        return this.stationLiveData;
    }

    /**
     * Receives the list pick, updates the shown details and coordinates, enables OK and drops the
     * match list.
     */
    public void setStation(Station station){
        if (station == null) {
            WeatherLog.logWarning(LOG_TAG,"null station from list dialog");
            return;
        }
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

        // Loads the stored id, applies the default-station rule, picks the starting mode, fills in
        // the preloaded station and attaches the listeners.
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request throws.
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
        
        // An absent preference gives -1, so the dialog starts in automatic mode.
        currentStation = MainActivity.prefs.getLong("user_station", -1L);

        // When a default station must be used, an unset id is replaced by the default, saved at
        // once, and automatic mode is disabled.
        if(Util.useDefaultStation()) {
            // fall back to the default station; automatic location is not offered
            if(currentStation == -1){
                currentStation = 1659L;
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putLong("user_station", currentStation);
                editor.apply();
            }
            autoRadio.setEnabled(false);
        }

        // A -1 id starts in automatic; any other id starts in name mode with OK disabled and the
        // keyboard toggled. The fixed radio starts unchecked.
        if(currentStation == -1) {
            searchButton.setEnabled(false);

            autoRadio.setChecked(true);

            nameRadio.setChecked(false);

            firstLettersEdit.setEnabled(false);
        } else {
            autoRadio.setChecked(false);

            nameRadio.setChecked(true);

            firstLettersEdit.requestFocus();

            okayButton.setEnabled(false);

            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // The preloaded station sets stationId, so confirming without a new search keeps it.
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

        // Click listeners are not fired by the setChecked calls above, only by user taps.
        autoRadio.setOnClickListener((View v) -> { onAutoChecked(v); });

        fixedRadio.setOnClickListener((View v) -> { onFixedChecked(v); });

        nameRadio.setOnClickListener((View v) -> { onNameChecked(v); });

    }


    /**
     * Inner class, so it reads the outer stationList and hands the pick to the outer setStation.
     */
    private class StationListDialog extends Dialog {
        Context context;


        StationListDialog(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Row position indexes stationList, the list backing the adapter.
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
            // Closes immediately when there are no matches.
            if(stationList == null || stationList.size() == 0){
                this.dismiss();
            }
            else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.list_layout);
                Window window = getWindow();
                if (window != null) {
                    // Full width, with the height set by the list content.
                    window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }

                ListView listView = findViewById(R.id.station_list);
                // Each row shows the Station's toString text.
                ArrayAdapter<Station> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, stationList);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener((parent, v, position, id) -> { onItemClick(parent, v, position, id); });
            }
        }
    }

}
