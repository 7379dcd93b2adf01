package com.caldarel.statics.access;

/**
 * A callback with one outcome each way. Both methods do nothing here, so a subclass overrides
 * only the ones it needs.
 */
public abstract class CallbackSimple {

	public void onSuccess(Object response) {
	}

	public void onFail(String errorMessage) {
	}
}
