/*
 * Stand-in for the phone's side under Robolectric (Robolectric plays the phone; no device or radio here): joining
 * the camera's Wi-Fi (WifiInfo, DhcpInfo gateway, Wi-Fi and supplicant broadcasts), answering ConnectivityManager
 * network requests for Wi-Fi and for cellular with internet, name lookup on android.net.Network, a location fix, and
 * the video player (VideoView preparing a URL on the media player). The shadows are registered for every test in
 * robolectric.properties.
 */
package io.live4.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.VideoView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

public class Phone {
	public static final Network WIFI = ShadowNetwork.newInstance(100);
	public static final Network CELLULAR = ShadowNetwork.newInstance(101);

	private static volatile boolean wifiJoined;
	private static volatile boolean cellularInternet;

	/**
	 * Joins a Wi-Fi network whose DHCP gateway is {@code gateway}, as a user does in the phone's settings, once the
	 * app listens for supplicant changes; Wi-Fi network requests are answered from then on.
	 */
	public static void joinWifi(Application app, String ssid, String bssid, String gateway) throws Exception {
		waitForReceiver(app, new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		byte[] b = InetAddress.getByName(gateway).getAddress();
		dhcp.gateway = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
		shadowOf(wm).setDhcpInfo(dhcp);
		wifiJoined = true;
		Connectivity.answerAll(NetworkCapabilities.TRANSPORT_WIFI);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
		idleMainLooper();
	}

	/** Leaves the Wi-Fi network: the supplicant disconnects and Wi-Fi requests lose their network. */
	public static void leaveWifi(Application app) {
		wifiJoined = false;
		Connectivity.lose(NetworkCapabilities.TRANSPORT_WIFI, WIFI);
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
		idleMainLooper();
	}

	/** Cellular data with internet on or off; cellular network requests are answered or lose their network. */
	public static void setCellularInternet(boolean on) {
		cellularInternet = on;
		if (on) {
			Connectivity.answerAll(NetworkCapabilities.TRANSPORT_CELLULAR);
		} else {
			Connectivity.lose(NetworkCapabilities.TRANSPORT_CELLULAR, CELLULAR);
		}
	}

	/** Grants location, turns GPS on or off, and sets a fix at the given place. */
	public static void setLocation(Application app, boolean gpsOn, double latitude, double longitude) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(gpsOn);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Lets the phone's media player open a video at {@code url} that lasts {@code durationMs}, as read from its file. */
	public static void addVideo(Context context, String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Waits until the app listens for the intent and has registered no further receivers for it for 300 ms. */
	private static void waitForReceiver(Application app, Intent intent) throws InterruptedException {
		for (int i = 0, seen = 0, stable = 0; i < 500 && stable < 30; i++) {
			int n = shadowOf(app).getReceiversForIntent(intent).size();
			stable = n > 0 && n == seen ? stable + 1 : 0;
			seen = n;
			idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static void idleMainLooper() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Remembers each request with its callback (the stock shadow drops the request) and answers it. */
	@Implements(ConnectivityManager.class)
	public static class Connectivity extends ShadowConnectivityManager {
		private static final Map<ConnectivityManager.NetworkCallback, NetworkRequest> requests = new ConcurrentHashMap<>();

		@Implementation
		protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
			super.requestNetwork(request, callback);
			requests.put(callback, request);
			answer(callback, request);
		}

		@Implementation
		protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
			super.unregisterNetworkCallback(callback);
			requests.remove(callback);
		}

		static void answerAll(int transport) {
			requests.forEach((callback, request) -> {
				if (request.hasTransport(transport)) {
					answer(callback, request);
				}
			});
		}

		static void lose(int transport, Network network) {
			requests.forEach((callback, request) -> {
				if (request.hasTransport(transport)) {
					callback.onLost(network);
				}
			});
		}

		private static void answer(ConnectivityManager.NetworkCallback callback, NetworkRequest request) {
			if (wifiJoined && request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				callback.onAvailable(WIFI);
			} else if (cellularInternet && request.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				callback.onAvailable(CELLULAR);
			}
		}

		@Resetter
		public static void reset() {
			requests.clear();
			wifiJoined = false;
			cellularInternet = false;
			ShadowConnectivityManager.reset();
		}
	}

	/** VideoView prepares its URI on the phone's media player and reports it prepared (the stock shadow never does). */
	@Implements(VideoView.class)
	public static class VideoPlayer extends ShadowVideoView {
		@RealObject
		private VideoView view;

		@Implementation
		protected void setVideoURI(Uri uri) {
			super.setVideoURI(uri);
			MediaPlayer player = new MediaPlayer();
			player.setOnPreparedListener(mp -> {
				setDuration(mp.getDuration());
				if (getOnPreparedListener() != null) {
					getOnPreparedListener().onPrepared(mp);
				}
			});
			try {
				player.setDataSource(view.getContext(), uri);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			player.prepareAsync();
		}
	}

	/** Name lookup on a network resolves on this machine (the stock Network needs a native call). */
	@Implements(Network.class)
	public static class NetworkLookup extends ShadowNetwork {
		@Implementation
		protected InetAddress[] getAllByName(String host) throws UnknownHostException {
			return InetAddress.getAllByName(host);
		}
	}
}
