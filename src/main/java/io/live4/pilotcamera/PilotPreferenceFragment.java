/*
 * Builds a settings screen from an XML resource and wires each camera, account and support entry
 * to its action. Camera actions such as SD-card formatting, factory reset, Wi-Fi changes and date
 * sync are not sent to the camera here; they are written as values into the default
 * SharedPreferences. Connection and recording status from PilotConnect drive
 * switchCameraSettingsEnabled, which greys out the camera settings while no camera is connected or
 * while it is recording. Every Rx subscription made while building the screen is collected in one
 * CompositeSubscription and released in onDestroyView.
 */
package io.live4.pilotcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import io.live4.AppState;
import io.live4.ConnectActivity;
import io.live4.PilotConnect;
import io.live4.R;
import io.live4.camera.pilot.PilotCamera;
import io.live4.camera.pilot.PilotStatus;
import io.live4.facebook.RxLoginManager;

import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class PilotPreferenceFragment extends PreferenceFragmentCompat {

    private static final Logger log = LoggerFactory.getLogger(PilotPreferenceFragment.class);
    /**
     * Bound to the main looper, so switchCameraSettingsEnabled can be called from whatever thread
     * a status stream emits on and still touch views safely.
     */
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every bound preference. A ListPreference shows the entry label for its stored
     * value, and a value not in its list gives index -1, which clears the summary. Other
     * preferences show the raw string. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, newValue) -> {
        String stringValue = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * The listener is called once right away with the stored string, or an empty string if none is
     * stored, so the summary matches the saved value before the user changes anything.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Holds every subscription created in onCreatePreferences so that onDestroyView can drop them
     * all at once.
     */
    private CompositeSubscription all = new CompositeSubscription();
    /**
     * Starts as false, and a BehaviorSubject replays its latest value to new subscribers. The
     * subscriber added in onCreatePreferences therefore first sees false, unless the connection
     * stream has already pushed a value, and the settings start disabled.
     */
    private BehaviorSubject<Boolean> camConnected = BehaviorSubject.create(false);

    private SharedPreferences preferences() {
        return android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Each subscriber registers its own listener and emits the key of every changed entry. The
     * cancellation unregisters that listener when the subscription ends. BUFFER keeps keys queued
     * if the subscriber falls behind.
     */
    private Observable<String> sharedPreferencesChanges() {
        final SharedPreferences p = preferences();
        return Observable.create(emitter -> {
            final SharedPreferences.OnSharedPreferenceChangeListener listener =
                (prefs, key) -> {
                    log.debug("PPFlistener: " + key);
                    emitter.onNext(key); };
            p.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellation(() ->
                p.unregisterOnSharedPreferenceChangeListener(listener));
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the preference list an opaque light background.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey chooses which screen of the XML is shown. switchCameraSettingsEnabled compares
        // this root's key to decide whether it applies.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        PilotConnect pilotConnect = AppState.appState(getContext()).pilotConnect();
        // Each status is a pair of a connected flag and a camera. Only pairs whose flag is true
        // pass, and each yields its camera cast to PilotCamera.
        Observable<PilotCamera> pilotCameraObservable = pilotConnect.cameraConnectionStatus()
                .filter(Pair::getKey)
                .map(Pair::getValue)
                .cast(PilotCamera.class);

        // Keys of the list preferences whose summary should show the chosen entry. Keys not on the
        // current screen return null and are skipped. The array is recycled at the end of this
        // method.
        TypedArray listPreferences = getResources().obtainTypedArray(R.array.list_prefs);
        PreferenceScreen devFragmentRoot = getPreferenceScreen();

        for (int i = 0; i < listPreferences.length(); ++i) {
            ListPreference listPreference = (ListPreference) findPreference(listPreferences.getString(i));
            if (listPreference != null) {
                bindPreferenceSummaryToValue(listPreference);
            }
        }

        // The left value, the connected flag, is forwarded into camConnected, so the subject
        // always holds the latest connection state.
        all.add(pilotConnect.cameraConnectionStatus().map(Pair::getLeft).subscribe(camConnected));

        // Each connection change enables or disables the camera settings. Disabling shows the
        // disconnect hint.
        all.add(camConnected.subscribe(c -> {
            switchCameraSettingsEnabled(c, R.string.camera_settings_disabled_disconnect);
        }));

        // Settings are disabled while the connected camera is recording
        all.add(pilotCameraObservable.concatMap((PilotCamera pc) ->
                pc.getSharedStatusUpdates()
                        .cast(PilotStatus.class)
                        .concatMap(s -> Observable.just(s.isRecording()))
                        .distinctUntilChanged()
                        .doOnNext(r -> {
                            switchCameraSettingsEnabled(!r, R.string.camera_settings_disabled_on_record);
                        }))
                .subscribe(s -> {}, e -> log.error(e.toString())));

        // The logout entry stays only if a login exists when the screen is built; otherwise it is
        // removed from the root screen.
        Preference facebookLogout = findPreference(getString(R.string.fb_logout_pref));
        if (facebookLogout != null) {
            if (RxLoginManager.loggedIn()) {
                // Logs out right away. The dialog only reports the result, and the entry is
                // removed once the user acknowledges.
                facebookLogout.setOnPreferenceClickListener(p -> {
                    LoginManager.getInstance().logOut();
                    log.debug("Logout button clicked");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.fb_logged_out_title))
                            .setMessage(getString(R.string.fb_logged_out_message))
                            .setPositiveButton(R.string.got_it, (d, i) -> {
                                devFragmentRoot.removePreference(p);
                            })
                            .create().show();
                    return true;
                });
            } else {
                devFragmentRoot.removePreference(facebookLogout);
            }
        };

        Preference version = findPreference(getString(R.string.version_pref));
        if (version != null) {
            // The title is the localized label followed by a fixed version string.
            version.setTitle(getString(R.string.version) + " 1.1.7");
        }

        Preference freeSpace = findPreference(getString(R.string.cam_free_space_pref));
        // Shows the stored value first, then the subscription below refreshes it whenever that key
        // changes. Changes to other keys are filtered out.
        if (freeSpace != null) {
            freeSpace.setSummary(preferences().getString(getString(R.string.cam_free_space_pref), ""));
        }
        all.add(sharedPreferencesChanges()
                .filter(k -> getString(R.string.cam_free_space_pref).equals(k))
                .subscribe(k -> {
                    if (freeSpace != null)
                        freeSpace.setSummary(preferences().getString(getString(R.string.cam_free_space_pref), "")); }
                ));

        Preference disconnectPref = findPreference(getString(R.string.cam_disconnect_pref));
        if (disconnectPref != null) {
            // Asks for confirmation. On OK it drops the Wi-Fi connection and brings
            // ConnectActivity forward. REORDER_TO_FRONT reuses an existing instance in the task
            // instead of stacking a new one. If the WifiManager is unavailable, OK does nothing.
            disconnectPref.setOnPreferenceClickListener(p -> {
                log.debug("Camera disconnect button clicked");
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.camera_disconnect_title)
                        .setMessage(R.string.camera_disconnect_message)
                        .setNegativeButton(R.string.cancel, (d, i) -> {
                            d.dismiss();
                        })
                        .setPositiveButton(R.string.ok, (d, i) -> {
                            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            if (wifi != null) {
                                wifi.disconnect();
                                Intent switchActivityIntent = new Intent(getContext(), ConnectActivity.class);
                                switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(switchActivityIntent);
                            }
                        }).create().show();
                return true;
            });
        }

        Preference datetimeSync = findPreference(getString(R.string.camera_datetime_sync_pref));
        if (datetimeSync != null) {
            // Stores the current time as Date.toString() under the sync key. That format has
            // one-second precision, so two clicks within the same second store the same string.
            datetimeSync.setOnPreferenceClickListener(p -> {
                Date date = new Date();
                preferences()
                        .edit()
                        .putString(getString(R.string.camera_datetime_sync_pref), date.toString())
                        .apply();
                return true;
            });
        }

        Preference firmwareVersion = findPreference(getString(R.string.cam_fw_pref));
        if (firmwareVersion != null) {
            // Read once when the screen is built, with "UNDEFINED" shown if no firmware is stored.
            // Unlike free space, it is not refreshed while the screen is open.
            firmwareVersion.setSummary(preferences().getString(getString(R.string.cam_fw_pref), "UNDEFINED"));
        }

        Preference contactRoviPref = findPreference(getString(R.string.contact_us_pref));
        if (contactRoviPref != null) {
            contactRoviPref.setOnPreferenceClickListener(p -> {
                // The email body lists the OS release, manufacturer, model, the fixed app version
                // and the stored firmware, which is empty if none is stored. The recipient comes
                // from resources, and the chooser lets the user pick a mail client.
                String additionalInfo = "\n------- " + getString(R.string.additional_info) + " -------\n" +
                        getString(R.string.android_version) + ": " + Build.VERSION.RELEASE + "\n" +
                        getString(R.string.manufacturer) + ": " + Build.MANUFACTURER + "\n" +
                        getString(R.string.model) + ": " + Build.MODEL + "\n" +
                        getString(R.string.app_version) + ": 1.1.7\n" +
                        getString(R.string.cam_firmware) + ": " + preferences().getString(getString(R.string.cam_fw_pref), "");
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.rovi_customer_service_email), null));
                emailIntent.putExtra(Intent.EXTRA_TEXT, additionalInfo);
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                return true;
            });
        }

        Preference formatSdcardPref = findPreference(getString(R.string.camera_format_sdcard_pref));
        if (formatSdcardPref != null) {
            // Confirmation writes true under the preference's own key; cancel leaves preferences
            // untouched. This fragment never writes the flag back to false.
            formatSdcardPref.setOnPreferenceClickListener(p -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.camera_format_sdcard)
                        .setMessage(R.string.camera_format_sdcard_message)
                        .setNegativeButton(R.string.cancel, (d, dis) -> {
                            d.dismiss();
                        })
                        .setPositiveButton(R.string.ok, (d, dis) -> {
                            preferences()
                                    .edit()
                                    .putBoolean(getString(R.string.camera_format_sdcard_pref), true)
                                    .apply();
                        }).create().show();
                return true;
            });
        }

        Preference resetToDefaultPref = findPreference(getString(R.string.camera_reset_to_default_pref));
        if (resetToDefaultPref != null) {
            // Same pattern as formatting: OK stores true under the reset key, and cancel writes
            // nothing.
            resetToDefaultPref.setOnPreferenceClickListener(p -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.camera_reset_to_default)
                        .setMessage(R.string.camera_reset_to_default_message)
                        .setNegativeButton(R.string.cancel, (d, dis) -> {
                            d.dismiss();
                        })
                        .setPositiveButton(R.string.ok, (d, dis) -> {
                            preferences()
                                    .edit()
                                    .putBoolean(getString(R.string.camera_reset_to_default_pref), true)
                                    .apply();
                        }).create().show();
                return true;
            });
        }

        Preference wifiPreference = findPreference(getString(R.string.camera_wifi_pref));
        if (wifiPreference != null) {
            wifiPreference.setOnPreferenceClickListener(p -> {
                // Read on each click. The dialog is prefilled from, and compared against, the
                // values saved last.
                String currentSsid = preferences().getString(getString(R.string.camera_wifi_ssid_pref), "");
                String currentPass = preferences().getString(getString(R.string.camera_wifi_password_pref), "");
                View wifiSettings = getLayoutInflater().inflate(R.layout.wifi_settings, null);
                EditText wifiSsid = wifiSettings.findViewById(R.id.wifi_ssid);
                EditText wifiPass = wifiSettings.findViewById(R.id.wifi_pass);
                wifiSsid.setText(currentSsid);
                wifiPass.setText(currentPass);
                AlertDialog wifiSettingsDialog = new AlertDialog.Builder(getContext())
                        .setView(wifiSettings)
                        .setTitle(R.string.camera_wifi)
                        .setPositiveButton(R.string.ok, (d, i) -> {
                            log.debug("SSID: {}", wifiSsid.getText());
                            // True when either field differs from the values read at click time.
                            // For example, saved "cam" and "12345678" with only the password
                            // edited gives true. Saving the same values unchanged stores false
                            // under the preference's own key.
                            boolean changed = !wifiSsid.getText().toString().equals(currentSsid)
                                            || !wifiPass.getText().toString().equals(currentPass);
                            preferences()
                                    .edit()
                                    .putString(getString(R.string.camera_wifi_ssid_pref),
                                            wifiSsid.getText().toString())
                                    .putString(getString(R.string.camera_wifi_password_pref),
                                            wifiPass.getText().toString())
                                    .putBoolean(getString(R.string.camera_wifi_pref), changed)
                                    .apply();
                        })
                        .setNegativeButton(R.string.cancel, (d, i) -> {
                            d.dismiss();
                        }).create();
                // The dialog's buttons exist only after show(), so the watcher must read the
                // button afterwards. The watcher reacts only to edits, so the OK button's initial
                // state is set here from the prefilled password.
                wifiSettingsDialog.show();
                // The OK button is enabled only for passwords of at least 8 characters
                wifiSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(currentPass.length() > 7);
                // Re-evaluated on every edit of the password. Seven characters disable OK and
                // eight enable it. The SSID is never checked, so an empty SSID can be saved.
                wifiPass.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        wifiSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 7);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {}
                });
                return true;
            });
        }

        listPreferences.recycle();
    }

    /**
     * action true enables and false disables every key listed in all_prefs. It has no effect
     * unless the camera-settings screen is the root. The work is posted to the main thread, and
     * the hint toast appears only when disabling.
     */
    private void switchCameraSettingsEnabled(boolean action, int disabledHintId) {
        PreferenceScreen devFragmentRoot = getPreferenceScreen();
        if (getString(R.string.settings_camera_pref).equals(devFragmentRoot.getKey())) {
            UIHandler.post(() -> {
                // Resources are read inside the posted task, so the lookup and the view changes
                // happen together on the main thread.
                TypedArray allPreferences = getResources().obtainTypedArray(R.array.all_prefs);
                for (int i = 0; i < allPreferences.length(); ++i) {
                    Preference allSettingsPreference = devFragmentRoot.findPreference(allPreferences.getString(i));
                    allSettingsPreference.setEnabled(action);
                }
                if (!action) {
                    Toast.makeText(getContext(), disabledHintId, Toast.LENGTH_LONG).show();
                }
                allPreferences.recycle();
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes every stored subscription, which also unregisters the
        // shared-preference listener through its cancellation. Unlike unsubscribe(), it leaves the
        // composite able to accept new subscriptions.
        all.clear();
    }

}
