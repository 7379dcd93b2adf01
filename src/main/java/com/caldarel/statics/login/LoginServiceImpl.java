/*
 * Contract shared by every login backend: sign out, token, user id, login state.
 */
package com.caldarel.statics.login;

public interface LoginServiceImpl {
	public void logout();

	public String getToken();

	public int getUserId();

	public boolean isSomeoneLogged();
}
