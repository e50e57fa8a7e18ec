/*
 * Runs the configuration step for a newly placed widget. It checks the widget id, deletes stale
 * per-widget preference files and old logs, and asks for confirmation first when the widget uses
 * the Moscow layout. When the terms were not accepted before, it shows a terms screen whose Accept
 * button stays disabled until the terms page returns. Accepting leads to a location-permission
 * request, then to a Play services check of the device location settings run from a background
 * thread, and finally to acceptTerms. acceptTerms stores the acceptance, notifies CWProvider by
 * broadcast and returns RESULT_OK with the widget id. The shared flag App.termsDisplayed is set
 * while the terms layout is shown and cleared on each finishing path.
 */
package ru.jalremex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.util.ArrayList;

import ru.jalremex.weather.WeatherLog;

public class TermsAndConditions extends Activity {
	private static final String	TAG = "ru.jalremex:Terms";
	/**
	 * Stays -1 when the intent has no widget id; onCreate treats any negative value as invalid.
	 */
	private int	widgetId = -1;

	/**
	 * The three request codes route results in onRequestPermissionsResult and onActivityResult, so
	 * they must stay distinct.
	 */
	private final int PERMISSIONS_REQUEST = 1;
	private final int LOCATION_RESOLUTION_REQUEST = 2;
	private final int TERMS_REQUEST = 3;
	private Button displayButton, declineButton, acceptButton;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	/**
	 * Cleared only by showLocationError; it affects only the wording of the log line written in
	 * acceptTerms.
	 */
	private boolean	permissionsGranted = true;
	private boolean	isMoscowWidget = false;
	
	private void onInstallAborted(DialogInterface d, int i) {
		WeatherLog.logInfo(TAG, "installation aborted");
		d.dismiss();
		finishCancelled();
	}
	
	/**
	 * Runs after "Да" on the Moscow confirmation and continues the normal terms flow.
	 */
	private void onInstallPermitted(DialogInterface d, int i) {
		WeatherLog.logInfo(TAG, "installation premitted");
		d.dismiss();
		showTermsOrStart();
	}
	
	/**
	 * Closes this activity and opens the system uninstall screen for this app's own package.
	 */
	private void onUninstallClicked(DialogInterface d, int i) {
		finish();
		Uri packageUri = Uri.fromParts("package", this.getPackageName(), null);
		startActivity(new Intent(Intent.ACTION_DELETE ,packageUri));		
	}
	
	/**
	 * Disables the display button until TERMS_REQUEST returns, so the page cannot be opened twice.
	 */
	private void onDisplayTermsClicked(View v) {
		displayButton.setEnabled(false);
		Intent i = new Intent(getApplicationContext(), WebActivity.class);
		String url = "https://weather-app.example/policy/terms.html";
		i.putExtra("url", url);
		WeatherLog.logWarning(TAG, "displaying terms and conditions");
		startActivityForResult(i, TERMS_REQUEST);
	}

	private void onDeclineClicked(View v) {
		WeatherLog.logWarning(TAG, "declined");
		finishCancelled();
	}

	/**
	 * The CWProvider broadcast is sent only for a positive widget id and a widget that is not the
	 * Moscow one. The acceptance flag is still stored for every caller, so later runs skip the
	 * terms screen.
	 */
	private void acceptTerms() {
		App.termsDisplayed = false;
		if (widgetId > 0 && !isMoscowWidget) {
			Intent intent = new Intent(this, CWProvider.class);
			intent.setAction("notify_permissions");
			WeatherLog.logWarning(TAG, "notifying permissions " + (permissionsGranted ? "obtained" : "denied"));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			sendBroadcast(intent);
		}
		prefs.edit().putBoolean("terms_accepted", true).apply();
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id goes back in the result, as the widget host expects from a configuration
		// activity.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void onAcceptClicked(View v) {
		// acceptTerms() finishes the activity, so nothing else runs for the Moscow widget.
		if (isMoscowWidget) {
			acceptTerms();
			return;
		}
		// When no permissions are needed, the flow goes straight to the settings check.
		if (Util.needPermissions()) {
			WeatherLog.logWarning(TAG, "requesting permissions");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(Util.permissions, PERMISSIONS_REQUEST);
		}
		else
			startLocationCheck();
	}


	/**
	 * A location failure still ends in acceptance; the widget is only configured with
	 * permissionsGranted false.
	 */
	private void onLocationErrorOk(DialogInterface d, int i) {
		acceptTerms();
	}	

	/**
	 * Reports RESULT_CANCELED, which tells the widget host the configuration was abandoned.
	 */
	private void finishCancelled() {
		App.termsDisplayed = false;
		setResult(Activity.RESULT_CANCELED);
		finish();		
	}

	private void	showLocationError() {
		permissionsGranted = false;
		new AlertDialog.Builder(this)
			.setMessage(App.getResString(R.string.no_loc_provs))
			.setCancelable(false)
			.setPositiveButton("OK", (dialog, id) -> onLocationErrorOk(dialog, id))
			.show();
	}

	/**
	 * Any success accepts the terms. RESOLUTION_REQUIRED starts the system resolution dialog, whose
	 * outcome arrives in onActivityResult. SETTINGS_CHANGE_UNAVAILABLE shows the location error.
	 * Other codes only log and leave the screen waiting.
	 */
	private void handleLocationSettings(Task<LocationSettingsResponse> task) {
		try {
			// getResult returns normally only when the settings already satisfy the request;
			// otherwise it throws ApiException with a status code.
			task.getResult(ApiException.class);
			acceptTerms();
		}
		catch (ApiException exception) {
			WeatherLog.logWarning(TAG, "checkLocationSettings: failure");
			switch( exception.getStatusCode() ) {
				case CommonStatusCodes.RESOLUTION_REQUIRED:
					try {
						WeatherLog.logWarning(TAG, "requesting resolution");
						ResolvableApiException resolvable = (ResolvableApiException) exception;
						// The outcome comes back as LOCATION_RESOLUTION_REQUEST in
						// onActivityResult.
						resolvable.startResolutionForResult(this, LOCATION_RESOLUTION_REQUEST);
					}
					catch (Exception sendEx) {
						WeatherLog.logError(TAG, "exception in resolution");
					}
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					WeatherLog.logError(TAG, "unresolvable error in onComplete");
					showLocationError();
					break;
			}
		}
	}

	private void checkLocationSettings() {
		try {
			WeatherLog.logWarning(TAG, "checkLocationSettings(): trying to check device settings");
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(Updater.createLocationRequest(20000L));
			// The listener is bound to this activity, so it runs on the main thread even though
			// this method is started from a worker thread.
			LocationServices.getSettingsClient(App.getContext()).checkLocationSettings(builder.build()).addOnCompleteListener(this, r->handleLocationSettings(r));
		}
		catch (SecurityException e) {
			WeatherLog.logError(TAG, "SecurityException in checkLocationSettings()");
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST:
				// Only a denied coarse-location permission stops the flow; other denied
				// permissions still reach the settings check.
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
						WeatherLog.logError(TAG, "Permission denied for " + permissions[i]);
						showLocationError();
						return;
					}
				}
				WeatherLog.logWarning(TAG, "permissions granted");
				startLocationCheck();
				break;
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		WeatherLog.logWarning(TAG, "onActivityResult: req = " + requestCode + ", res = " + resultCode);
		switch (requestCode) {
		case LOCATION_RESOLUTION_REQUEST:			
			switch (resultCode) {
				case RESULT_OK:
					WeatherLog.logWarning(TAG, "required changes were successfully made");
					// After a successful change the settings are checked again rather than
					// accepted directly.
					startLocationCheck();
					break;
				case RESULT_CANCELED:
					WeatherLog.logWarning(TAG, "user was asked to change settings, but chose not to, exiting");
					Util.showMessage(R.string.bad_settings);
					showLocationError();
					break;
				default:
					WeatherLog.logWarning(TAG, "unknown result code in onActivityResult");
					finishCancelled();
					break;
			}
			break;
		// The display button always comes back, but Decline and Accept are enabled only when the
		// terms page returns RESULT_CANCELED.
		case TERMS_REQUEST:
			displayButton.setEnabled(true);
			if (resultCode == RESULT_CANCELED) {
				declineButton.setEnabled(true);
 				acceptButton.setEnabled(true);
			}
			break;
		default:
			WeatherLog.logError(TAG, "result for unknown request");
			finishCancelled();
		}
	}

	/**
	 * Runs checkLocationSettings on a new thread; its result still comes back through the
	 * activity-bound listener.
	 */
	void	startLocationCheck() {
		WeatherLog.logWarning(TAG, "starting checkLocation() thread");
		new Thread(this::checkLocationSettings).start();
	}

	/**
	 * Skips the terms screen when the terms were accepted before. In that case it either accepts
	 * at once or asks for permissions again, and the answer arrives in onRequestPermissionsResult.
	 */
	void showTermsOrStart() {
		if (prefs.getBoolean("terms_accepted", false)) {
			if (! Util.needPermissions())
				acceptTerms();
			else
				requestPermissions(Util.permissions, PERMISSIONS_REQUEST);
			WeatherLog.logInfo(TAG, "terms were accepted");
		}
		else {
			WeatherLog.logInfo(TAG, "not DEBUG version, requesting permissions");
			setContentView(R.layout.terms_layout);
			App.termsDisplayed = true;
			displayButton = findViewById(R.id.terms_display);
			declineButton = findViewById(R.id.terms_decline);
			acceptButton = findViewById(R.id.terms_accept);
			// enabled once the terms have been displayed
			declineButton.setEnabled(false);
			acceptButton.setEnabled(false);
			displayButton.setOnClickListener(v->onDisplayTermsClicked(v));
			declineButton.setOnClickListener(v->onDeclineClicked(v));
			acceptButton.setOnClickListener(v->onAcceptClicked(v));
		}
	}

	@Override
	public void onDestroy() {
		App.termsDisplayed = false;
		super.onDestroy();
	}

	/**
	 * Deletes "prefs_wid_<id>.xml" files whose id is not a widget currently bound to CWProvider,
	 * and every ".log" file except the active one. For example, with bound ids 5 and 7,
	 * prefs_wid_3.xml is deleted while prefs_wid_5.xml and prefs_wid_7.xml stay.
	 */
	void removeStaleFiles() {
		try {
			// The parent of the files directory is the app data directory, which holds
			// shared_prefs.
			File dataDir = new File(App.getContext().getFilesDir().getParent());
			File prefsDir = new File(dataDir + "/shared_prefs/");
			File logsDir = App.getLogDir();
			if (dataDir.exists() && prefsDir.exists()) {
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				int[] widgetIds = manager.getAppWidgetIds(new ComponentName(this, CWProvider.class));
				ArrayList<String> fileList = new ArrayList<String>();
				for (int id : widgetIds) {
					// Full paths are stored because the check below compares them with
					// f.toString().
					String	widgetPrefs = prefsDir.toString() + "/prefs_wid_" + id + ".xml";
					fileList.add(widgetPrefs);
					WeatherLog.logWarning(TAG, "adding " + widgetPrefs);
				}
				for (File f : prefsDir.listFiles()) {
					String fileName = f.toString();
					int pos = fileName.lastIndexOf("/");
					if (pos >= 0) {
						fileName = fileName.substring(pos + 1);
						if ((fileName != null) && fileName.startsWith("prefs_wid_") && fileName.endsWith(".xml")
							&& ! fileList.contains(f.toString())) {
							WeatherLog.logWarning(TAG, "deleting " + f.toString());
							f.delete();
						}
					}
				}
			}
			if (logsDir.exists()) {
				String logPath = WeatherLog.getLogPath();
				for (File g: logsDir.listFiles()) {
					String msg = g.toString();
					if (msg.endsWith(".log") && ((logPath == null) || ! logPath.equals(msg)))		{
						WeatherLog.logWarning(TAG, "deleting " + g.toString());
						g.delete();
					}
				}
			}
		}
		catch (Exception e) {
			WeatherLog.logException(e, TAG, "exception while removing stale files");
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A nonzero code from sslInit shows a dialog whose OK button starts uninstalling the app.
		int code = Util.sslInit();
		if (code != 0) {
			new AlertDialog.Builder(this)
				.setCancelable(true)
				.setMessage(this.getString(R.string.init_failure1) + code + this.getString(R.string.init_failure2))
				.setPositiveButton("OK", (dialog, which) -> onUninstallClicked(dialog, which))
				.create()
				.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String	msg;
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (intent == null) {
			finishCancelled();
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing id reads as -1, which the next check rejects.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (widgetId < 0) {
				msg = "invalid APPWIDGET_WID in configuration activity";
			}
			else {
				WeatherLog.logInfo(TAG, "in configuration activity, widgetId=" + widgetId);
				// A widget id of 0 skips the provider-info lookup, so isMoscowWidget stays false.
				if (widgetId > 0) {
					AppWidgetManager manager = AppWidgetManager.getInstance(this);
					AppWidgetProviderInfo aw = manager.getAppWidgetInfo(widgetId);
					// The widget is recognised as the Moscow widget only by its initial layout.
					isMoscowWidget = (aw.initialLayout == R.layout.moscow_widget);
				}
				WeatherLog.logInfo(TAG, isMoscowWidget ? "This is Moscow wigdet" : "This is not Moscow widget");
				removeStaleFiles();
				if (isMoscowWidget) {
					// The Moscow widget first asks for confirmation. "Нет" cancels the
					// configuration.
					new AlertDialog.Builder(this)
						.setMessage(App.getResString(R.string.moscow_only))
						.setCancelable(false)
						.setPositiveButton("Да", (dialog, id) -> onInstallPermitted(dialog, id)) 
						.setNegativeButton("Нет", (dialog, id) -> onInstallAborted(dialog, id))
						.show();
				}
				else
					showTermsOrStart();
				// Returns so that the valid-id path does not reach the error log and
				// finishCancelled below.
				return;
			}
		}
		else
			msg = "no EXTRA_WID in configuration activity";
		WeatherLog.logError(TAG, msg);
		finishCancelled();
	}
}
