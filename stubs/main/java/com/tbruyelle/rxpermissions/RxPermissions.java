/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1 line, served by no reachable registry):
 * request(...) emits true when every permission is granted, asking through the activity (a headless fragment
 * receives the answer) when one is not granted yet; requests for the same permissions while one is asked share its answer.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
	private static final String TAG = "RxPermissions";
	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	public Observable<Boolean> request(String... permissions) {
		if (allGranted(permissions)) {
			return Observable.just(true);
		}
		return Observable.defer(() -> {
			PermissionsFragment fragment = fragment();
			// A request for permissions already being asked waits for the same answer.
			PublishSubject<Boolean> result = fragment.pending.get(Arrays.toString(permissions));
			if (result == null) {
				fragment.pending.put(Arrays.toString(permissions), result = PublishSubject.create());
				fragment.requestPermissions(permissions, 42);
			}
			return result.take(1);
		});
	}

	private boolean allGranted(String... permissions) {
		for (String p : permissions) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private PermissionsFragment fragment() {
		PermissionsFragment fragment = (PermissionsFragment) activity.getFragmentManager().findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new PermissionsFragment();
			activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
		}
		return fragment;
	}

	public static class PermissionsFragment extends Fragment {
		final Map<String, PublishSubject<Boolean>> pending = new HashMap<>();

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			boolean granted = grantResults.length > 0;
			for (int r : grantResults) {
				granted &= r == PackageManager.PERMISSION_GRANTED;
			}
			PublishSubject<Boolean> result = pending.remove(Arrays.toString(permissions));
			if (result != null) {
				result.onNext(granted);
			}
		}
	}
}
