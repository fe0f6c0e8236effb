/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the SDK cannot be had here). Logging in opens no
 * Facebook dialog: the local sign-in (LocalGraph) at once grants the stand-in user the permissions asked for, less
 * those the user declines (LocalGraph.decline), and the result comes back as the real dialog's does, through the
 * activity's onActivityResult (called on the main thread with the login request code). An activity that passes it
 * on to its CallbackManager gets the token made current and the registered FacebookCallback's onSuccess; a result
 * other than RESULT_OK gives onCancel. logOut signs out.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalGraph;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	private static final int LOGIN_REQUEST_CODE = 64206;
	private static final String EXTRA_ACCESS_TOKEN = "com.facebook.standin.access_token";
	private static final String EXTRA_PERMISSIONS = "com.facebook.standin.permissions";

	private static LoginManager instance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
			(resultCode, data) -> onActivityResult(resultCode, data, callback));
	}

	public void unregisterCallback(CallbackManager callbackManager) {
		((CallbackManagerImpl) callbackManager).unregisterCallback(LOGIN_REQUEST_CODE);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logOut() {
		LocalGraph.logOut();
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		Intent data = new Intent().putExtra(EXTRA_ACCESS_TOKEN, LocalGraph.logIn(permissions))
			.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		new Handler(Looper.getMainLooper()).post(() -> deliverResult(activity, Activity.RESULT_OK, data));
	}

	/** What Android does when the login dialog finishes: the calling activity's onActivityResult. */
	private static void deliverResult(Activity activity, int resultCode, Intent data) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onCancel();
			return true;
		}
		AccessToken accessToken;
		try {
			accessToken = LocalGraph.signIn(data.getStringExtra(EXTRA_ACCESS_TOKEN));
		} catch (FacebookException e) {
			callback.onError(e);
			return true;
		}
		Set<String> denied = new HashSet<>(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
		denied.removeAll(accessToken.getPermissions());
		callback.onSuccess(new LoginResult(accessToken, denied));
		return true;
	}
}
