package io.live4.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.github.pwittchen.reactivewifi.ReactiveWifi;
import com.github.pwittchen.reactivewifi.WifiState;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.schedulers.Schedulers;

public class RxWifi {
	private final Observable<Boolean> isConnected;
	private final Observable<DhcpInfo> getDhcp;
	private final Observable<WifiInfo> getInfo;

	private static final Logger log = LoggerFactory.getLogger(RxWifi.class);

 	public RxWifi(Context context) {
		// true only for supplicant COMPLETED; other supplicant states and wi-fi DISABLED give
		// false. distinctUntilChanged after the merge collapses repeats from both sources.
		this.isConnected = Observable.merge(
			ReactiveWifi.observeSupplicantState(context)
				.doOnSubscribe(() -> log.debug("subscribe observeSupplicantState"))
				.doOnNext(e -> {
					log.debug("supplicant state {}", e);
				})
				.map(e -> SupplicantState.COMPLETED.equals(e)),
			ReactiveWifi.observeWifiStateChange(context)
				.doOnSubscribe(() -> log.debug("subscribe observeWifiStateChange"))
				.doOnNext(e -> {
					log.debug("wi-fi state {}", e);
				})
				.filter(e -> WifiState.DISABLED.equals(e))
				.map(e -> false)
		)
		.subscribeOn(Schedulers.io())
		.distinctUntilChanged()
		.share()
		.onBackpressureBuffer(3, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);

		// fromCallable reads DHCP info anew on each subscription, which the polling in
		// onConnectedDhcpWifi relies on.
		this.getDhcp =	Observable.fromCallable(() -> ((WifiManager) (context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)))
				.getDhcpInfo());
		// The connection's WifiInfo, read when subscribed, as ReactiveWifi reads it on each connect.
		this.getInfo = Observable.fromCallable(() -> ((WifiManager) (context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)))
				.getConnectionInfo());
	}

	public Observable<Boolean> isConnected() {
		return isConnected;
	}

	/**
	 * emits WifiInfo each time wi-fi gets connected
	 */
	public Observable<WifiInfo> connectedWifiInfo() {
		return isConnected.filter(e -> e).concatMap(e -> getInfo);
	}

	Observable<DhcpInfo> dhcpInfo() {
		return getDhcp;
	}

	/**
	 * emits Pair of connection state and WifiInfo
	 */
	public Observable<Pair<Boolean, WifiInfo>> onWifiChange() {
		// A disconnect is paired with the last connected WifiInfo, and one before any connect
		// emits nothing. Each connect is paired with the WifiInfo read at that connect. The state
		// plus BSSID key lets a switch to another access point through.
		return isConnected()
				.filter(e -> !e)
				.withLatestFrom(connectedWifiInfo(), (e, w) -> {
					return Pair.of(false, w);
				})
				.mergeWith(isConnected()
						.filter(e -> e)
						.doOnNext(e -> log.debug("isConnected {}", e))
						.concatMap(e -> getInfo.doOnNext(i -> log.debug("latest info {}", i)))
						.map(e2 -> {
							log.debug("connected to {}", e2);
							return Pair.of(true, e2);
						}))
				.distinctUntilChanged(e -> e.getKey() + ":" + e.getValue().getBSSID());
	}

	/**
	 * after connecting polls DHCP info until a gateway is known and emits DhcpWifi
	 */
	Observable<DhcpWifi> onConnectedDhcpWifi() {
		// Shared so the filter and the takeUntil below watch one subscription of onWifiChange.
		Observable<Pair<Boolean, WifiInfo>> share = onWifiChange().share();

		return share
				.filter(e -> e.getKey())
				.flatMap(e -> {

					WifiInfo wifiInfo = e.getValue();

					// Re-reads DHCP info 500 ms after each read. Polling stops at the first
					// gateway other than 0, or at the next wifi change.
					return dhcpInfo()
							.doOnNext(x -> log.debug("dhcp {}", x))
							.repeatWhen(observable -> observable.delay(500, TimeUnit.MILLISECONDS))
							.takeUntil(share.doOnNext(wifiChange -> log.debug("state change2 " + wifiChange)))
							.filter(dhcp -> dhcp != null && dhcp.gateway != 0)
							.take(1)
							.map(dhcp -> DhcpWifi.dhcpWifi(dhcp, wifiInfo));
				});
	}

	/**
	 * emits Pair of connection state and DhcpWifi
	 */
	public Observable<Pair<Boolean, DhcpWifi>> onDhcpWifiChange() {

		// disconnected emits only false states, and connected only true ones.
		Observable<Boolean> disconnected = isConnected().filter(e -> !e);
		Observable<Boolean> connected = isConnected().filter(e -> e).doOnNext(e -> log.debug("isConnected {}", e));
		// Used twice below, so each use starts its own polling chain.
		Observable<DhcpWifi> connectedDhcpWifi = onConnectedDhcpWifi().doOnNext(e -> log.debug("latest info {}", e));

		return disconnected
				.withLatestFrom(connectedDhcpWifi, (e, w) -> Pair.of(false, w))
				.mergeWith(connected
						.zipWith(connectedDhcpWifi, (e1, e2) -> {
							log.debug("connected to {}", e2);
							return Pair.of(true, e2);
						}))
				.distinctUntilChanged(e -> e.getKey() + ":" + e.getValue().wifi.getBSSID());
	}
}
