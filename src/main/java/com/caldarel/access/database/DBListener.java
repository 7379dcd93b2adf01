/*
 * Receives the start and the outcome of an asynchronous database operation.
 */
package com.caldarel.access.database;

public interface DBListener {
	public void onOperationStarted();
	public void onOperationFinished(boolean isSuccess);
	public void onOperationFinished(boolean isSuccess, int iid);
};
