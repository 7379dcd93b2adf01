/*
 * Wraps the user-related REST endpoints (profiles, attributes, account creation, passwords and
 * per-map roles) as static methods that fill a URL template with RestJsonCall and parse the JSON
 * reply with Gson. Each parsed result is handed to the caller's CommunicationListener through a
 * SimpleCommunicationListener subclass. Profile and attribute reads are also mirrored in
 * LocalPersistence, and the *_w_cache variants read that store on a new thread before or instead
 * of the network. getUser_w_retry layers a one-shot result guard and a timed re-request on top of
 * getUser.
 */
package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.fixProfilePicLink;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.caldarel.access.LocalPersistence;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class WSUser {
	private final static String _URL = "https://api.eventsapp.example/users/";
	private static final String TAG = "WSUser";

	
	
	/**
	 * Contract for objects that expose a username and a picture URL.
	 */
	public interface IUserBasics {
		String getUsername();
		String getUserPicUrl();
	}
	
	/**
	 * Body of the password-change reply, read by setNewPassword.
	 */
	@SuppressWarnings("serial")
	public static class _Data_resetpassword {
		public int code;
		public String message;
	}
	
	/**
	 * One typed key/value attribute of a user, as parsed from and sent to the attribute endpoints.
	 */
	@SuppressWarnings("serial")
	public static class _UserAttributes {
		public int id;
		public int userID;
		public String type;
		public String value;

		@Override
		public String toString() {
			return "<"+type+", "+value+">";
		}
		
		/**
		 * Leaves id at 0 because id is not a constructor parameter.
		 */
		public _UserAttributes(int userID, String type, String value) {
			this.userID = userID;
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Fetches the attribute list for userID, parses it into an array, delivers it, then stores it
	 * in LocalPersistence. The cache variants below pass null as callback to refresh only the
	 * stored copy.
	 */
	public static void getUserAttributes(final Context context, final int userID, CommunicationListener callback) {
		// The local _URL shadows the class constant, and the :userID: placeholder matches the
		// addParameter name on the next lines.
		final String _URL = "https://api.eventsapp.example/users/attr/get?userID=:userID:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("userID", userID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {

				Log.v("WSUser", "getUserAttributes");
				_UserAttributes[] res = new Gson().fromJson(response.toString(), _UserAttributes[].class);
				
				// The result is delivered before it is stored, so the caller never waits on the
				// persistence step.
				super.onSuccess(res);
				
				LocalPersistence.save_getUserAttributes_async(context, userID, res);
			}
		});
		
		
	}

	/**
	 * Runs on a new thread so the disk read stays off the caller's thread. The listener gets
	 * exactly one outcome: the cached array if the $ check holds, otherwise the network result.
	 */
	public static void getUserAttributes_w_cache_only(final Context context, final int userID, final CommunicationListener listener) {
		
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				_UserAttributes[] res = LocalPersistence.load_getUserAttributes(context, userID);
				if ($(res, listener)) {
					listener.onSuccess(res);
					// A null callback refreshes the stored copy in the background without
					// reporting a second result to the listener.
					getUserAttributes(context, userID, null);
				}
				else {
					// Nothing usable is cached, so the network call reports to the listener
					// directly, including failures.
					getUserAttributes(context, userID, listener);
				}
			}
		})).start();
		
	}
	
	/**
	 * Stale-while-refresh. The listener may get onSuccess twice: first the cached array with
	 * setFromCache(true), then the network array with setFromCache(false).
	 */
	public static void getUserAttributes_w_cache(final Context context, final int userID, final SimpleCommunicationListener listener) {
		
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				

				_UserAttributes[] res = LocalPersistence.load_getUserAttributes(context, userID);
				// Captured as final so the anonymous listener below can decide whether a network
				// error must still be reported.
				final boolean cached = $(res, listener);
				if (cached) {
					listener.setFromCache(true);
					listener.onSuccess(res);
				}
				
				// The network request is always made, even after a cache hit, so the listener ends
				// with fresh data when the server answers.
				getUserAttributes(context, userID, new SimpleCommunicationListener() {
					@Override
					public void onSuccess(Object response) {
						super.onSuccess(response);
						listener.setFromCache(false);
						listener.onSuccess(response);
					}
					@Override
					public void onFailure() {
						super.onFailure();
						// After a cache hit, a failed refresh is swallowed, and the listener keeps
						// the cached data as its only result.
						if (!cached) {
							listener.onFailure();
						}
					}
					@Override
					public void onUnableToConnect() {
						super.onUnableToConnect();
						if (!cached) {
							listener.onUnableToConnect();
						}
					}
				});
			};
		})).start();
		
	}
	
	
	
	/**
	 * Non-static inner class, so each instance is tied to a WSUser instance, and Gson builds it
	 * from the profile JSON in getUser.
	 */
	@SuppressWarnings("serial")
	public class _Data implements Serializable {
		public int id;

		public String lastName;
		public String firstName;
		public String email;
		public String username;
		
		/**
		 * Private, and read through getPhoto so that callers always get the link rewritten by
		 * fixProfilePicLink.
		 */
		private String photo;

		/**
		 * Returns null when the $ check on photo fails. If fixProfilePicLink throws, p still holds
		 * the raw photo value, so the unmodified link is returned instead of null.
		 */
		public String getPhoto() {
			String p = null;
			if ($(photo)) {
				p = photo;
				try {
					p = fixProfilePicLink(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return p;
		}
		/**
		 * Derived from getPhoto, so it inherits that method's link fix and its null result when
		 * there is no photo.
		 */
		public String getThumbnail() {
			return Common.getEZThumbnailUrlFromPicture(getPhoto());
		}
		public void setPhoto(String photo) {
			this.photo = photo;
		}

	}

	/**
	 * Static, so each call to getUser_w_retry replaces the listener kept by the previous call.
	 */
	private static RestJsonCall.SimpleCommunicationListener retryListenter = null;
	
	/**
	 * Parses the profile with a Gson set to the yyyy-MM-dd HH:mm:ss date format. Any exception
	 * during parsing or saving is turned into onFailure on the same listener.
	 */
	public static void getUser(final Context context, final int userID, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/users/:userID:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("userID", userID);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				try {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					_Data res = gson.fromJson(response.toString(), _Data.class);
					super.onSuccess(res);
					
					// Stores the raw JSON string rather than the parsed object, and only after a
					// successful parse and delivery.
					LocalPersistence.save_getUser(context, userID, response.toString());
				}
				catch (Exception e) {
					e.printStackTrace();
					onFailure();
				}
				
			}
		});
	}	
	

	/**
	 * Wraps callback in a listener that forwards only the first outcome. If no outcome has arrived
	 * 21 seconds after a request starts, it reissues getUser with itself as listener.
	 */
	public static void getUser_w_retry(final Context context, final int userID, CommunicationListener callback) {
		
		retryListenter = new SimpleCommunicationListener(callback) {
			
			// Latched by whichever of onSuccess, onFailure or onUnableToConnect runs first. Later
			// replies, such as a late answer to the first request after a retry began, are
			// dropped.
			private boolean finished = false;
			public void onSuccess(Object response) {
				if (!finished) {
					finished = true;
					super.onSuccess(response);
				}
			};
			public void onFailure() {
				if (!finished) {
					finished = true;
					super.onFailure();
				}
			}
			public void onUnableToConnect() {
				if (!finished) {
					finished = true;
					super.onUnableToConnect();
				}
			}
			
			// The timer is armed from the communication-start event, so its 21000 ms count from
			// when the request begins. new Handler() binds to the looper of the thread that runs
			// this callback.
			@Override
			public void onCommunicationStarted() {
				super.onCommunicationStarted();
				final SimpleCommunicationListener self = this;
				
				// repeat the request if no result has arrived after 21 seconds
				(new Handler()).postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Log.v(TAG, "get user finished? "+ finished);
						if (!finished) {
							// Passes self, the same guarded listener, so the retried request
							// shares the finished flag with the original one.
							getUser(context, userID, self);
						}
					}
				}, 21000);
			}
		};
		
		
		
		getUser(context, userID, retryListenter);
	}	
	
	
	/**
	 * Network availability picks the source. Online, the request always goes to the server, with
	 * no cache fallback if it fails. Offline, the stored profile is used.
	 */
	public static void getUser_w_cache(final Context context, final int userID, final CommunicationListener callback) {
	
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (InternetAccessManager.isNetworkAvailable(context)) {
					getUser(context, userID, callback);
				}
				else {
					// The offline branch calls the callback from this background thread, not from
					// the caller's thread.
					_Data res = LocalPersistence.load_getUser(context, userID);
					if ($(res, callback)) {
						callback.onSuccess(res);
					}
					else {
						// Offline with nothing usable stored reports onUnableToConnect instead of
						// onFailure.
						callback.onUnableToConnect();
					}
				}
				
			}
		})).start();
	}
	
	/**
	 * Adds a typed attribute for the user, authenticated by token. The raw reply goes straight to
	 * callback with no parsing.
	 */
	public static void addAttribute(int userID, String token, String type, String value, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/users/attr/add?userID=:userID:&token=:token:&type=:type:&value=:value:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("userID", userID);
		ws.addParameter("token", token);
		ws.addParameter("type", type);
		ws.addParameter("value", value);
		ws.callAsync(METHOD.GET, callback);
	}
	
	

	/**
	 * Sends the old and new password as query parameters of a GET. The reply is parsed into
	 * _Data_resetpassword; "" + response turns a null response into the string "null" instead of
	 * throwing.
	 */
	public static void setNewPassword(String username, String oldPassword, String newPassword, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/setNewPassword?username=:username:&oldPassword=:oldPassword:&newPassword=:newPassword:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		
		ws.addParameter("username", username);
		ws.addParameter("oldPassword", oldPassword);
		ws.addParameter("newPassword", newPassword);
		
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				_Data_resetpassword res = new Gson().fromJson("" + response, _Data_resetpassword.class);
				super.onSuccess(res);
			}
		});
	}	
	
	
	/**
	 * Same request shape as addAttribute, but against the update endpoint, and the raw reply goes
	 * to callback.
	 */
	public static void updateAttribute(int userID, String token, String type, String value, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/users/attr/update?userID=:userID:&token=:token:&type=:type:&value=:value:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("userID", userID);
		ws.addParameter("token", token);
		ws.addParameter("type", type);
		ws.addParameter("value", value);
		ws.callAsync(METHOD.GET, callback);
	}

	/**
	 * Chooses the endpoint by the dedicated client key. With no key, the account is created on the
	 * general endpoint. With a key, creation is delegated to the dedicated endpoint. Both paths
	 * parse the reply as WSLogin._Data.
	 */
	public static void createAccount(Context c, String username, String password, String firstName, String lastName, String email, CommunicationListener callback) {

		String clientKey = WSCustom.getDedicatedClientKey(c);
		
		if (clientKey == null) {
			final String _URL = "https://api.eventsapp.example/user/create?username=:username:&password=:password:&firstName=:firstName:&lastName=:lastName:&email=:email:";
			final RestJsonCall ws = new RestJsonCall(_URL);
			ws.addParameter("username", username);
			ws.addParameter("password", password);
			ws.addParameter("firstName", firstName);
			ws.addParameter("lastName", lastName);
			ws.addParameter("email", email);
	
			
			ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
				@Override
				public void onSuccess(Object response) {
					WSLogin._Data res = new Gson().fromJson(response.toString(), WSLogin._Data.class);
					super.onSuccess(res);
				}
	
			});
		}
		else {
			_createAccountWithClientLey(c, username, password, firstName, lastName, email, clientKey, callback);
		}
		
	}

	/**
	 * Dedicated-client account creation. It fixes service=Local and photo=NoPhoto in the template,
	 * passes clientKey as clientToken, and adds the map id from WSLogin.getFixedMap.
	 */
	public static void _createAccountWithClientLey(Context c, String username, String password, String firstName, String lastName, String email, String clientKey, CommunicationListener callback) {

		final String _URL = "https://api.eventsapp.example/dedicated/user/create?username=:username:&password=:password:&firstName=:firstName:&lastName=:lastName:&email=:email:&service=Local&photo=NoPhoto&clientToken=:clientToken:";
		
		int fixed_map_id = WSLogin.getFixedMap(c);
		
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("username", username);
		ws.addParameter("password", password);
		ws.addParameter("firstName", firstName);
		ws.addParameter("lastName", lastName);
		ws.addParameter("email", email);
		ws.addParameter("clientToken", clientKey);
		ws.addParameter("mapID", fixed_map_id);
		
		
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				WSLogin._Data res = new Gson().fromJson(response.toString(), WSLogin._Data.class);
				super.onSuccess(res);
			}

		});
		
	}


	/**
	 * Role names with their numeric ids, admin = 2 and owner = 1. Gson maps the role field of
	 * _Data_roles by enum constant name.
	 */
	public static enum ROLES {
		admin(2), owner(1);
		private final int roleID;

		private ROLES(int roleID) {
			this.roleID = roleID;
		}

		public int getRoleID() {
			return roleID;
		}
	};

	
	/**
	 * Holds the roleID returned by addUserRole and getRole.
	 */
	public static class _Data_roleID {
		public int roleID;
	}
	/**
	 * One role assignment on a map, as listed by getUserRoles. userRoleID is the id that
	 * removeUserRoles takes.
	 */
	public static class _Data_roles {
		public ROLES role;
		public int userRoleID;
		public int userID;
		public String username;

	}

	/**
	 * Lists the role assignments for mapID. The TypeToken keeps the generic element type, so Gson
	 * builds _Data_roles objects instead of plain maps.
	 */
	public static void getUserRoles(int mapID, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/roles/get?mapID=:mapID:";
		
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("mapID", mapID);
		
		
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				Type typeOfMap = new TypeToken<List<_Data_roles>>(){}.getType();
				List<_Data_roles> res = (List<_Data_roles>) new Gson().fromJson(response.toString(), typeOfMap);
				super.onSuccess(res);
			}

		});
		
	}	
	
	
	
	/**
	 * Removes the role entry userRoleID of user2ID on the map, authenticated with the acting
	 * user's id and token. The raw reply goes to callback.
	 */
	public static void removeUserRoles(LoginServiceImpl user, int mapID, int user2ID, int userRoleID, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/roles/remove?mapID=:mapID:&userID=:userID:&token=:token:&user2ID=:user2ID:&userRoleID=:userRoleID:";
		
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("user2ID", user2ID);
		ws.addParameter("userRoleID", userRoleID);
		
		
		
		ws.callAsync(METHOD.GET, callback);
		
	}
	
	
	
	/**
	 * Asks the server to start a password reset for the given email. The raw reply goes to
	 * callback.
	 */
	public static void resetPasswordByEmail(String email, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/resetPasswordByEmail?email=:email:";
		final RestJsonCall ws = new RestJsonCall(_URL);
		ws.addParameter("email", email);
		ws.callAsync(METHOD.GET, callback);
	}
	
	/**
	 * Grants roleID on mapID to userID, with the acting user as ownerID and token. A returned
	 * roleID of 0 or below, such as an absent field parsed as 0, is reported as a failure.
	 */
	public static void addUserRole(LoginServiceImpl user, int userID, int mapID, int roleID, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/user/addRole?ownerID=:ownerID:&token=:token:&mapID=:mapID:&userID=:userID:&roleID=:roleID:";
		final RestJsonCall ws = new RestJsonCall(_URL);

		ws.addParameter("mapID", mapID);
		ws.addParameter("ownerID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("roleID", roleID);
		ws.addParameter("userID", userID);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				_Data_roleID res = CacheUtils.GSON().fromJson(response.toString(), _Data_roleID.class);
				if (res.roleID > 0) {
					super.onSuccess(res);
				}
				else {
					super.onFailure();
				}
			}
		});
	}


	/**
	 * Looks up the current user's role on mapID with no token. The parsed roleID is delivered as
	 * is, without the > 0 check used in addUserRole.
	 */
	public static void getRole(LoginServiceImpl user, int mapID, CommunicationListener callback) {
		final String _URL = "https://api.eventsapp.example/user/getRole?userID=:userID:&mapID=:mapID:";
		final RestJsonCall ws = new RestJsonCall(_URL);

		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(callback) {
			@Override
			public void onSuccess(Object response) {
				_Data_roleID res = CacheUtils.GSON().fromJson(response.toString(), _Data_roleID.class);
				super.onSuccess(res);
			}
		});
		
	}
}
