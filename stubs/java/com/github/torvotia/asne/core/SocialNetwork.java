/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry). No real sign-in service is reached: requestLogin completes on the main looper
 * with a token this stand-in makes, so that the app goes on to its own server login with it.
 */
package com.github.torvotia.asne.core;

import android.os.Handler;
import android.os.Looper;

import com.github.torvotia.asne.core.listener.OnLoginCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestDetailedSocialPersonCompleteListener;
import com.github.torvotia.asne.core.listener.OnRequestSocialPersonCompleteListener;

import java.util.UUID;

public abstract class SocialNetwork {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AccessToken accessToken;

	private OnLoginCompleteListener onLoginCompleteListener;

	/** Kept for person requests; the app makes none. */
	private OnRequestSocialPersonCompleteListener onRequestCurrentPersonCompleteListener;

	/** Kept for person requests; the app makes none. */
	private OnRequestDetailedSocialPersonCompleteListener onRequestDetailedSocialPersonCompleteListener;

	/** The id the manager files the network under. */
	public abstract int getID();

	public boolean isConnected() {
		return accessToken != null;
	}

	/** Signs in: the network is connected with a new token, then the login listener hears of it. */
	public void requestLogin() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				accessToken = new AccessToken("token-" + getID() + "-" + UUID.randomUUID());
				if (onLoginCompleteListener != null)
					onLoginCompleteListener.onLoginSuccess(getID());
			}
		});
	}

	public void logout() {
		accessToken = null;
	}

	/** Null while not connected. */
	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
		onLoginCompleteListener = listener;
	}

	public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
		onRequestCurrentPersonCompleteListener = listener;
	}

	public void setOnRequestDetailedSocialPersonCompleteListener(OnRequestDetailedSocialPersonCompleteListener listener) {
		onRequestDetailedSocialPersonCompleteListener = listener;
	}
}
