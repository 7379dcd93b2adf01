/*
 * Chooses and remembers which login backend is active by storing a SERVICE_TYPE constant name in
 * the default shared preferences. loginUsing records the choice. getLoginService reads it back and
 * returns the matching backend only while that backend reports a login. logout signs that backend
 * out, removes the choice and broadcasts a generic logout. NATIVE maps to NativeService; every
 * other type, Facebook included, goes to ASNService.
 */
package com.caldarel.statics.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class LoginAux {
	private static final String TAG ="LoginAux";

	public static enum SERVICE_TYPE {
		/**
		 * The third value is the numeric id that getASNType maps back; NATIVE's -1 has no mapping
		 * there and yields null.
		 */
		FACEBOOK("Facebook", "Facebook", 4), LINKED_IN("Linkedin", "Linkedin", 2), GOOGLE_PLUS("GooglePlus", "GooglePlus", 3), TWITTER("Twitter", "Twitter", 1), NATIVE("Local", "Native", -1);

		private final String wsParam;
		private final String humanName;
		private final int asnId;

		private SERVICE_TYPE(String wsParam, String humanName, int asnId) {
			this.wsParam = wsParam;
			this.humanName = humanName;
			this.asnId = asnId;
		}

		public String ws() {
			return wsParam;
		}

		public int getId() {
			return asnId;
		}

		/**
		 * Returns the human name, while persistence uses name(), so renaming a constant makes
		 * previously stored choices unreadable.
		 */
		public String toString() {
			return humanName;
		}
	}

	private static final String SP_LOGIN_SERVICE = "SP_LOGIN_SERVICE";
	public static final String BROADCAST_ACTION_GENERIC_LOGOUT = "com.caldarel.socket.actions.BROADCAST_ACTION_GENERIC_LOGOUT";

	public static LoginServiceImpl getLoginService(Context context) {
		context = context.getApplicationContext();
		String type = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_LOGIN_SERVICE, null);
		Log.v(TAG, "getLoginService: " + type);
		LoginServiceImpl loginService = null;
		try {
			// A missing entry makes valueOf(null) throw, and an unknown name throws too; the catch
			// turns both into null.
			switch (SERVICE_TYPE.valueOf(type)) {
			case NATIVE: {
				loginService = NativeService.getInstance(context);
				if (!loginService.isSomeoneLogged())
					loginService = null;
				break;
			}

			default: {
				loginService = ASNService.getInstance(context);
				if (!loginService.isSomeoneLogged())
					loginService = null;
				break;
			}
			}
		} catch (Exception e) {
			loginService = null;
		}
		return loginService;
	}

	public static LoginServiceImpl loginUsing(SERVICE_TYPE service, Context context) {
		Log.v(TAG, "loginUsing: " + service);
		context = context.getApplicationContext();
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The choice is saved before any login happens; for NATIVE the returned NativeService
		// reports no login until its setData is called.
		edit.putString(SP_LOGIN_SERVICE, service.name());
		edit.commit();
		LoginServiceImpl loginService = null;
		switch (service) {
		case NATIVE: {
			loginService = NativeService.getInstance(context);
			break;
		}

		// Non-native types get null here; getLoginService later serves them through ASNService.
		default:
			break;
		}

		return loginService;
	}

	public static boolean isSomeoneLogged(Context context) {
		LoginServiceImpl login = LoginAux.getLoginService(context.getApplicationContext());
		return $(login) ? login.isSomeoneLogged() : false;
	}

	public static void logout(Context context) {
		context= context.getApplicationContext();
		// The backend is looked up before the key is removed, because the lookup depends on that
		// key.
		LoginServiceImpl loginService = getLoginService(context);
		if ($(loginService))
			loginService.logout();
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove(SP_LOGIN_SERVICE);
		edit.commit();

		context.sendBroadcast(new Intent(BROADCAST_ACTION_GENERIC_LOGOUT));
	}

	public static SERVICE_TYPE getASNType(int id) {
		SERVICE_TYPE asnType = null;
		switch (id) {
		case 1:
			asnType = SERVICE_TYPE.TWITTER;
			break;
		case 2:
			asnType = SERVICE_TYPE.LINKED_IN;
			break;
		case 3:
			asnType = SERVICE_TYPE.GOOGLE_PLUS;
			break;
		case 4:
			asnType = SERVICE_TYPE.FACEBOOK;
			break;

		default:
			asnType = null;
		}
		return asnType;
	}
}
