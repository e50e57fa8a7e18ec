/*
 * Gates the weather screen behind a terms activity, then ties an Updater to a WeatherChart and
 * watches the updater's live weather data to redraw charts and enable or disable option menu
 * entries. Stations are chosen from the drawer: the recent list, the favorites list, or a live
 * picker dialog. Every choice ends in selectStation, which stores the id, persists it with the
 * favorites, shows a progress dialog and queues updater work. The activity shares stationId, the
 * recent and favorite code sets and the updater's progress dialog between these paths, and the
 * static handler runs toasts and progress dialogs on the main thread.
 */
package ru.jalremex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.jalremex.colorpicker.StationPickLiveDialog;
import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherGroup;
import ru.jalremex.weather.WeatherLog;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built once, when the class loads, from App.getContext(); loadPreferences and saveFavorites
     * read and write the keys "user_station", "terms_accepted" and "favs" through it.
     */
    public static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    /**
     * Created in onCreate by createHandler; refreshStations does nothing while this is still null.
     */
    public static Handler handler = null;

    /**
     * Null until startUpdates runs, and startUpdates does not run before the terms are accepted;
     * showProgress, selectStation and several menu actions dereference it.
     */
    private Updater updater = null;
    private boolean termsAccepted = false;
    /**
     * Codes of stations chosen in this session, stored as strings; seeded with the starting
     * stationId in onCreate and never written to preferences.
     */
    private Set<String> stations = null;
    /**
     * Favorite station codes as strings, where "-1" is the automatic-location entry; set back to
     * null when the last favorite is removed.
     */
    private Set<String> favorites = null;

    /**
     * Lets onActivityResult recognise the result coming back from TermsAndConditions.
     */
    private final int termsRequestCode = 14488;
    private DrawerLayout drawerLayout = null;
    /**
     * Drawer submenu whose item 2 is kept enabled only while at least one favorite exists.
     */
    private Menu favoritesMenu = null;
    /**
     * Captured in onPrepareOptionsMenu; until then the live-data observer skips all menu updates
     * but still draws.
     */
    private Menu optionsMenu = null;
    private WeatherChart chartController = null;

    /**
     * -1 stands for automatic location and is shown with the auto_loc title in the station lists.
     */
    private long stationId = -1;
    /**
     * One-shot flag, so nowcasts and radars are disabled on the first data update and not touched
     * again.
     */
    boolean navItemsDisabled = false;

    /**
     * Dismisses the dialog stored on the updater, not the one passed in; the cancel listener set
     * in showProgress calls it.
     */
    private void dismissUpdateDialog(DialogInterface dialog) {
        if (updater.progressDialog != null) updater.progressDialog.dismiss();
    }

    private void createHandler() {
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread because onCreate runs on it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Text travels in the message Bundle under "msg"; a message without that key shows
                // nothing.
                String t = msg.getData().getString("msg");
                if (t != null) Toast.makeText(App.getContext(), t, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void startUpdates() {
        // Registering the updater as a lifecycle observer makes it follow this activity's
        // lifecycle events.
        updater = Updater.getUpdater(0);
        getLifecycle().addObserver(updater);

        chartController = new WeatherChart(this, updater);
        // The observer is bound to this activity, so updates stop arriving once the activity is
        // destroyed.
        updater.getWeatherLiveData().observe(this, new Observer<WeatherGroup>() {
            @Override
            public void onChanged(WeatherGroup weatherGroup) {
                WeatherLog.logWarning("ru.jalremex:Main", "observer: live data changed, drawing charts");
                if (weatherGroup == null) return;
                if (optionsMenu != null) {
                    if (!navItemsDisabled) {
                        navItemsDisabled = true;
                        optionsMenu.findItem(R.id.nav_nowcasts).setEnabled(false);
                        optionsMenu.findItem(R.id.nav_radars).setEnabled(false);
                        optionsMenu.findItem(R.id.nav_local).setEnabled(false);
                    }
                    // The weekly chart depends on daily items and the daily chart on hourly items;
                    // for example, a group holding only hourly items enables daily and disables
                    // weekly.
                    boolean en = weatherGroup.dailyItems != null && weatherGroup.dailyItems.size() > 0;
                    optionsMenu.findItem(R.id.nav_weekly).setEnabled(en);
                    en = weatherGroup.hourlyItems != null && weatherGroup.hourlyItems.size() > 0;
                    optionsMenu.findItem(R.id.nav_daily).setEnabled(en);
                    // Local is enabled when there are extra items or a current reading, so a group
                    // with current set and no extraItems still enables it.
                    en = (weatherGroup.extraItems != null && weatherGroup.extraItems.size() > 0) || weatherGroup.current != null;
                    optionsMenu.findItem(R.id.nav_local).setEnabled(en);
                }
                // Runs on every non-null update, even while optionsMenu is still null.
                chartController.drawChart(WeatherChart.PlotType.PLOT_LAST);
            }
        });

        // Without location permission, the stored or automatic station is replaced by a fixed
        // code; that code is written to preferences only when saveFavorites is next called.
        if (Util.lacksLocationPermission())
        {
            stationId = 1659;
            WeatherLog.logWarning("ru.jalremex:Main", "location permissions not granted, defaulting to station " + stationId);
        }

        // The updater gets the station before refreshStations shows the progress dialog and the
        // work is queued.
        updater.userStation = stationId;
        refreshStations();
        // selectStation queues work with the same 54, while a manual refresh uses 22.
        updater.enqueueWork(this, 54);
    }

    void loadPreferences() {
        // The defaults are station -1 (auto), terms not accepted and no favorites.
        stationId = prefs.getLong("user_station", -1);
        termsAccepted = prefs.getBoolean("terms_accepted", false);
        // The set returned by SharedPreferences must not be modified, so it is copied into a new
        // HashSet that can be changed freely.
        favorites = new HashSet<>(prefs.getStringSet("favs", new HashSet<>()));
    }

    /**
     * Writes both the current station and the favorites. When favorites is null, putStringSet
     * removes the "favs" key, and loadPreferences later falls back to an empty set.
     */
    void saveFavorites() {
        WeatherLog.logWarning("ru.jalremex:Main", "saving favs");
        if (favorites != null) for (String code : favorites) WeatherLog.logWarning("ru.jalremex:Main", code);
        WeatherLog.logWarning("ru.jalremex:Main", "user_station=" + stationId);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("user_station", stationId);
        editor.putStringSet("favs", favorites);
        // apply writes to disk in the background and does not report failures.
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WeatherLog.logWarning("ru.jalremex:Main", "req=" + requestCode + " res=" + resultCode);
        // Only the terms request is handled here. Declining closes the activity, and accepting
        // starts updates, so startUpdates runs from here or from onCreate but not from both.
        if (requestCode == termsRequestCode) {
            if (resultCode != RESULT_OK) {
                WeatherLog.logWarning("ru.jalremex:Main", "terms and conditions declined, exiting");
                finish();
            } else {
                WeatherLog.logWarning("ru.jalremex:Main", "terms and conditions accepted, continue");
                startUpdates();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, back closes it instead of leaving the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeatherLog.logWarning("ru.jalremex:Main", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The handler has to exist before startUpdates, or refreshStations would return without
        // showing the progress dialog.
        createHandler();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);

        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Must run before the recent set is seeded, because it loads stationId; for example, a
        // saved 1234 gives stations {"1234"} and no saved value gives {"-1"}.
        loadPreferences();

        stations = new HashSet<>();
        stations.add(String.valueOf(stationId));

        // set up the stations submenu; favorites entry only when there are favorites
        Menu menu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);
        // Depends on the drawer menu's first item having a submenu with at least three entries.
        favoritesMenu = menu.getItem(0).getSubMenu();
        favoritesMenu.getItem(0).setEnabled(true);
        favoritesMenu.getItem(1).setEnabled(true);
        boolean en = favorites != null && favorites.size() > 0;
        favoritesMenu.getItem(2).setEnabled(en);

        // show terms&conditions panel if not accepted already
        if (!termsAccepted) {
            final Intent launchActivity = new Intent(this, TermsAndConditions.class);
            // The terms screen is started with the widget-configure action and an invalid widget
            // id; its result comes back under termsRequestCode.
            launchActivity.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
            launchActivity.putExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            startActivityForResult(launchActivity, termsRequestCode);
        }
        else {
            startUpdates();
        }
    }

    @Override
    public Dialog onCreateDialog(final int set) {
        Dialog dialog = null;
        // Managed dialog 1 lists recent stations and 2 lists favorites; if building one fails, the
        // error is logged and null is returned.
        switch(set) {
             case 1:
             case 2:
                 try {
                     dialog = createStationDialog(set);
                 }
                 catch (Exception e) {
                     WeatherLog.logException(e, "ru.jalremex:Main", "exception in onCreateDialog");
                 }
                 break;

        }
        return dialog;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_sta_last) {
            WeatherLog.logWarning("ru.jalremex:Main", "sta_last selected");
            // Removing the managed dialog first makes showDialog call onCreateDialog again, so the
            // list reflects any changes made since it was last shown.
            removeDialog(1);
            showDialog(1);
        }
        else if (id == R.id.nav_sta_favs) {
            WeatherLog.logWarning("ru.jalremex:Main", "sta_favs selected");
            removeDialog(2);
            showDialog(2);
        }
        else if (id == R.id.nav_sta_add) {
            WeatherLog.logWarning("ru.jalremex:Main", "sta_add selected");
            // A new picker and a new observer are created each time; the id the picker emits goes
            // to selectStation.
            StationPickLiveDialog stationPickLiveDialog = new StationPickLiveDialog(this, updater);
            stationPickLiveDialog.getStationLiveData().observe(this, new Observer<Long>() {
                @Override
                public void onChanged(Long id) {
                    selectStation(id);
                }
            });
            stationPickLiveDialog.show();
        }
        else {
            WeatherLog.logError("ru.jalremex:Main", "unknown navigation item " + id);
            // Returning false for unknown items leaves the drawer open.
            super.onOptionsItemSelected(item);
            return false;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg = null;
        int id = item.getItemId();
        if (id == R.id.nav_daily) {
            WeatherLog.logWarning("ru.jalremex:Main", "daily selected");
            chartController.drawChart(WeatherChart.PlotType.PLOT_DAILY);
        }
        else if (id == R.id.nav_weekly) {
            WeatherLog.logWarning("ru.jalremex:Main", "weekly selected");
            chartController.drawChart(WeatherChart.PlotType.PLOT_WEEKLY);
        }
        else if (id == R.id.nav_local) {
            WeatherLog.logWarning("ru.jalremex:Main", "local selected");
            chartController.drawChart(WeatherChart.PlotType.PLOT_LOCAL);
        }
        else if (id == R.id.nav_sta_about) {
            // ShowFullStaInfo is started without extras.
            Intent staInfoActivity = new Intent(getApplicationContext(), ShowFullStaInfo.class);
            startActivity(staInfoActivity);
            msg = "sta_about selected";
        }
        else if (id == R.id.nav_go_site) {
            // fetch the station's weekly page and open it in the built-in browser
            final Station station = updater.currentStation;
            final String filesPath = App.getContext().getFilesDir().toString();
            final String absoluteFileName = filesPath + "/file.html";
            final String fileName = "file://" + absoluteFileName;
            final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.info), getString(R.string.op_in_progress));
            dialog.setCancelable(true);
            (new Thread(() -> openWebPage(absoluteFileName, station, fileName, dialog))).start();
        }
        else if (id == R.id.nav_sta_refresh) {
            WeatherLog.logWarning("ru.jalremex:Main", "sta_refresh selected");
            refreshStations();
            // Shows the progress dialog and queues work for the station that is already current.
            updater.enqueueWork(App.getContext(), 22);
        }
        else if (id == R.id.nav_nowcasts) {
            // Nowcasts only logs and draws nothing.
            msg = "nowcasts selected";
        }
        else {
            WeatherLog.logWarning("ru.jalremex:Main", "unknown options item " + id);
            WeatherLog.logWarning("ru.jalremex:Main", "note: R.id.nav_sta_refresh=" + R.id.nav_sta_refresh);
            super.onOptionsItemSelected(item);
            return false;
        }
        if (msg != null) WeatherLog.logWarning("ru.jalremex:Main", msg);
        return true;
    }

    /**
     * Builds a list dialog for set 2 (favorites) or any other value (recent stations). A tap
     * selects a station. A long press removes the entry from favorites when in the favorites list,
     * or adds it to favorites when in the recent list. Returns null for an empty set or for any
     * code that cannot be resolved.
     */
    public Dialog createStationDialog(final int set) {

        WeatherLog.logWarning("ru.jalremex:Main", "run_dialog " + set);
        Set sta = set == 2 ? favorites : stations;
        if (sta == null || sta.size() == 0) {
            WeatherLog.logError("ru.jalremex:Main", "no stations for set " + set);
            return null;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_layout);
        Window window = dialog.getWindow();
        if (window != null) {
           window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        String title = null;
        // Codes are copied into a list so that a click position in the listeners maps back to the
        // same code; the order follows HashSet iteration and is not stable between builds.
        final ArrayList<String> codes = new ArrayList<>(sta);
        final ArrayList<String> stas = new ArrayList<>();
        for (int code_i = 0; code_i < codes.size(); code_i++) {
            final String scode = codes.get(code_i);
            if (scode.equals("-1")) title = App.getResString(R.string.auto_loc);
            else {
                // A single unresolved code aborts the whole dialog; for example, if
                // Updater.stations is still null, every code other than "-1" fails and no dialog
                // is shown.
                final Station station = scode != null ? findStation(scode) : null;
                if (station == null) {
                    WeatherLog.logError("ru.jalremex:Main", "null station for " + scode + " in station list " + set + " for code " + code_i);
                    return null;
                }
                // With region null the title is "name, country", otherwise "name, region,
                // country".
                title = station.region != null ? station.name + ", " + station.region + ", " + station.country
                                               : station.name + ", " + station.country;
            }
            stas.add(title);
        }
        ListView station_list = dialog.findViewById(R.id.station_list);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stas);
        station_list.setAdapter(arrayAdapter);
        station_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                String scode = codes.get(pos);
                if (scode.equals("-1")) {
                    // Picking "-1" returns to automatic location, which clears the updater's
                    // current station in selectStation.
                    selectStation(-1L);
                }
                else {
                    final Station station = scode != null ? findStation(scode) : null;
                    if (station == null) {
                        WeatherLog.logError("ru.jalremex:Main", "null station for " + scode + " in station list " + set + " for code " + pos);
                    } else {
                        WeatherLog.logWarning("ru.jalremex:Main", "changing to " + scode + " from " + (set == 2 ? " favs" : " lasts"));
                        selectStation(station.stationNumber);
                    }
                }
                // Dismisses and forgets the dialog, so the next showDialog rebuilds it.
                removeDialog(set);
            }
        });
        station_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                String scode = codes.get(pos);
                if (scode == null) {
                    WeatherLog.logError("ru.jalremex:Main", "null station code for in station list " + set + " for code " + pos);
                }
                else {
                    try {
                        // "-1" gives a null station on purpose and is not logged as an error, so
                        // the auto entry can be added to or removed from favorites like any code.
                        final Station station = scode != null && scode.equals("-1") ? null : findStation(scode);
                        if (scode != null && station == null && !scode.equals("-1")) {
                            WeatherLog.logError("ru.jalremex:Main", "null station for " + scode + " in station list " + set + " for code " + pos);
                        }
                        // In the favorites list a long press only removes; in the recent list it
                        // only adds.
                        if (set == 2) {
                            if (favorites != null && favorites.contains(scode)) {
                                WeatherLog.logWarning("ru.jalremex:Main", "removing " + scode + " from favs");
                                favorites.remove(scode);
                                if (favorites.isEmpty()) {
                                    // Nulling the set keeps the empty case consistent with
                                    // createStationDialog's null check and makes saveFavorites
                                    // drop the key.
                                    favorites = null;
                                    favoritesMenu.getItem(2).setEnabled(false);
                                } else {
                                    favoritesMenu.getItem(2).setEnabled(true);
                                }
                                saveFavorites();
                                Util.showMessage(R.string.removed_from_favs);
                            }
                        } else {
                            WeatherLog.logWarning("ru.jalremex:Main", "adding " + scode + " to favs");
                            if (favorites == null) favorites = new HashSet<>();
                            if (!favorites.contains(scode)) {
                                favorites.add(scode);
                                WeatherLog.logWarning("ru.jalremex:Main", "added");
                                saveFavorites();
                                Util.showMessage(R.string.added_to_favs);
                            } else WeatherLog.logWarning("ru.jalremex:Main", "already in favs");
                            // Re-enabled even when the code was already a favorite.
                            favoritesMenu.getItem(2).setEnabled(true);
                        }
                    } catch (Exception e) {
                        WeatherLog.logException(e, "ru.jalremex:Main", "exception after double-click");
                    }
                }
                removeDialog(set);
                return true;
            }
        });
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown and stores it each time, so the observer always works on
        // the current menu.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    /**
     * Parses the code to a long and searches Updater.stations one by one. It returns null for
     * "-1", for a null station list, for a missing number or for text that is not a number. A null
     * code throws inside the try block, is logged and also gives null.
     */
    public Station findStation(String t) {
        try {
            if (t.equals("-1")) return null;
            if (Updater.stations != null && t != null) {
                long number = Long.parseLong(t);
                for (Station station : Updater.stations) {
                    if (station.stationNumber == number) return station;
                }
            }
        }
        catch (Exception e) {
            WeatherLog.logException(e, "ru.jalremex:Main", "exception in getFavStation for " + t);
        }
        return null;
    }

    /**
     * Runs on the thread started from onOptionsItemSelected; dismiss is reached on both branches.
     */
    private void openWebPage(final String absoluteFileName, final Station station, final String fileName, final ProgressDialog dialog) {
        // No station yet, or a non-zero result from requestWeekFile, counts as a failure, and a
        // message is shown instead of opening the browser.
        if (station == null || Util.requestWeekFile(absoluteFileName, station.stationNumber) != 0) Util.showMessage(R.string.data_bad_nn);
        else {
            Intent browserActivity = new Intent(getApplicationContext(), WebActivity.class);
            browserActivity.putExtra("url", fileName);
            browserActivity.putExtra("title", station.name);
            dialog.dismiss();
            startActivity(browserActivity);
        }
        dialog.dismiss();
    }

    /**
     * Comparing a Long with the long field unboxes it, so the values are compared by number and
     * not by reference.
     */
    public void selectStation(final Long new_station) {

        if (new_station != stationId) {
            WeatherLog.logWarning("ru.jalremex:Main", "change_station: new station " + new_station + " selected");
            stationId = new_station;
            String sta = String.valueOf(stationId);
            // The recent set grows with each new station and is not trimmed.
            if (!stations.contains(sta)) stations.add(sta);
            updater.userStation = stationId;
            saveFavorites();

            for (String code : stations) {
                WeatherLog.logWarning("ru.jalremex:Main", code);
            }

            // For example, switching from station 1659 to -1 adds "-1" to the recent list and
            // clears currentStation under the updater's stateLock, so no stale station stays in
            // use while the new location is resolved.
            if (new_station == -1) {
                synchronized (updater.stateLock) { updater.currentStation = null; }
            }

            refreshStations();
            updater.enqueueWork(App.getContext(), 54);
        }
    }

    public void refreshStations() {

        // Returns quietly when called before onCreate has created the handler.
        if (handler == null) return;

        try {
            // Posting to the main-thread handler lets showProgress build its dialog on the UI
            // thread wherever refreshStations is called from.
            handler.post(() -> {
                showProgress();
            });
        }
        catch (Exception e) {e.printStackTrace();}
    }

    private void showProgress() {

        // The dialog is stored on the updater so that it can be dismissed through
        // updater.progressDialog; cancelling it goes through dismissUpdateDialog.
        updater.progressDialog = ProgressDialog.show(this,
                App.getResString(R.string.receiving_data),
                App.getResString(R.string.op_in_progress),
                true, // indeterminate
                true, // cancelable
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dismissUpdateDialog(dialog);
                    }
                }
        );

    }
}
