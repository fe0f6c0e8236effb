/*
 * Stand-in for ReactiveWifi (com.github.pwittchen:reactivewifi, served by no reachable registry): the two
 * observables the app calls, made from Android's own Wi-Fi broadcasts (RxJava 1).
 */
package com.github.pwittchen.reactivewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import rx.Emitter;
import rx.Observable;
import rx.functions.Func1;

public class ReactiveWifi {

	/** emits the new supplicant state of each SUPPLICANT_STATE_CHANGED_ACTION broadcast */
	public static Observable<SupplicantState> observeSupplicantState(Context context) {
		return broadcasts(context, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION,
				intent -> (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
	}

	/** emits the Wi-Fi state of each WIFI_STATE_CHANGED_ACTION broadcast */
	public static Observable<WifiState> observeWifiStateChange(Context context) {
		return broadcasts(context, WifiManager.WIFI_STATE_CHANGED_ACTION,
				intent -> WifiState.fromState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)));
	}

	private static <T> Observable<T> broadcasts(Context context, String action, Func1<Intent, T> value) {
		return Observable.create(emitter -> {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					T t = value.call(intent);
					if (t != null) {
						emitter.onNext(t);
					}
				}
			};
			context.registerReceiver(receiver, new IntentFilter(action));
			emitter.setCancellation(() -> context.unregisterReceiver(receiver));
		}, Emitter.BackpressureMode.BUFFER);
	}
}
