/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): a headless support Fragment holding the networks by id. Once it is created
 * its networks count as initialized and its listener is told so.
 */
package com.github.torvotia.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager extends Fragment {

	public interface OnInitializationCompleteListener {
		void onSocialNetworkManagerInitialized();
	}

	private final SparseArray<SocialNetwork> socialNetworks = new SparseArray<SocialNetwork>();

	private OnInitializationCompleteListener onInitializationCompleteListener;

	private boolean initialized;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialized = true;
		if (onInitializationCompleteListener != null)
			onInitializationCompleteListener.onSocialNetworkManagerInitialized();
	}

	public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
		onInitializationCompleteListener = listener;
	}

	/** Throws SocialNetworkException when a network with the same id is already there. */
	public void addSocialNetwork(SocialNetwork socialNetwork) {
		if (socialNetworks.get(socialNetwork.getID()) != null)
			throw new SocialNetworkException("social network with id " + socialNetwork.getID() + " already added");
		socialNetworks.put(socialNetwork.getID(), socialNetwork);
	}

	/** Throws SocialNetworkException when no network has that id. */
	public SocialNetwork getSocialNetwork(int id) {
		SocialNetwork socialNetwork = socialNetworks.get(id);
		if (socialNetwork == null)
			throw new SocialNetworkException("social network with id " + id + " not found");
		return socialNetwork;
	}

	/** Empty until the manager has been created. */
	public List<SocialNetwork> getInitializedSocialNetworks() {
		List<SocialNetwork> list = new ArrayList<SocialNetwork>();
		if (initialized)
			for (int i = 0; i < socialNetworks.size(); i++)
				list.add(socialNetworks.valueAt(i));
		return list;
	}
}
