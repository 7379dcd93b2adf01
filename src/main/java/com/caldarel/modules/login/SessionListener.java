/*
 * Declares callbacks for login completion, login failure and logout completion.
 */
package com.caldarel.modules.login;

public interface SessionListener {
	void onLoginComplete();
	void onLoginFailed();
	void onLogoutComplete();
}
