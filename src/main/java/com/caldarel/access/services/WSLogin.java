/*
 * Builds the login web-service requests and turns each JSON reply into a _Data result for the
 * caller's listener. Each public login entry first asks WSCustom.getDedicatedClientKey for a
 * client key. With none it calls the plain endpoint; otherwise it hands off to the matching
 * underscore method, which calls the dedicated endpoint with the key and the map ID from
 * getFixedMap. serviceLoginGeneric picks between the username and plain service variants. The
 * methods return void, so results reach the caller only through the listener, after Gson has
 * parsed each successful reply.
 */
package com.caldarel.access.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.caldarel.access.R;
import com.caldarel.access.RestJsonCall;
import com.caldarel.statics.login.LoginAux;
import com.google.gson.Gson;

public class WSLogin {

    /**
     * Base address shared by every login endpoint; each request URL is this string followed by a
     * path and query template.
     */
    private static final String _URL = "https://ws.eventmaps.example/";

    //---------------------------------------------------------------------------------------------
    // nativeLogin
    //---------------------------------------------------------------------------------------------

    public static void nativeLogin(Context c, String username, String password, RestJsonCall.CommunicationListener listener) {
        // A null key selects the plain nativeLogin endpoint; any non-null key routes the call to
        // _nativeLoginWithClientKey instead.
        String clientKey = WSCustom.getDedicatedClientKey(c);
        if(clientKey == null) {
            // The :username: and :password: markers in the template use the same names that are
            // given to addParameter below.
            String url = _URL + "nativeLogin?username=:username:&password=:password:";
            RestJsonCall ws = new RestJsonCall(url);
            ws.addParameter("username", username);
            ws.addParameter("password", password);

            // The wrapper is built around the caller's listener and only onSuccess is overridden,
            // so failures go through the wrapper's own handling unchanged.
            ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
                @Override
                public void onSuccess(final Object response) {
                    // The response is converted to text and mapped onto _Data by field name; JSON
                    // keys with no matching field are ignored, and missing keys leave Java
                    // defaults (0, false, null).
                    _Data res = new Gson().fromJson(response.toString(), _Data.class);
                    super.onSuccess(res);
                }
            });
        } else {
            _nativeLoginWithClientKey(c, username, password, clientKey, listener);
        }
    }

    /**
     * Dedicated-client form of nativeLogin: the client key is sent as token, together with the map
     * ID from getFixedMap. It is public, so it can be called directly when the key is already
     * known.
     */
    public static void _nativeLoginWithClientKey(Context c, String username, String password, String token, RestJsonCall.CommunicationListener listener) {
        String url = _URL + "dedicated/login?username=:username:&password=:password:&token=:token:";

        // Read before the request is built; if the fixed_map_id resource is not an integer,
        // getFixedMap throws NumberFormatException and no request is sent.
        int fixed_map_id = getFixedMap(c);

        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("username", username);
        ws.addParameter("password", password);
        ws.addParameter("token", token);
        ws.addParameter("mapID", fixed_map_id);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                _Data res = new Gson().fromJson(response.toString(), _Data.class);
                super.onSuccess(res);
            }
        });
    }


    //---------------------------------------------------------------------------------------------
    // serviceLogin
    // serviceLoginPlusUsername
    //---------------------------------------------------------------------------------------------

    public static void serviceLogin(Context c, String token, LoginAux.SERVICE_TYPE service, double lat, double lng, RestJsonCall.CommunicationListener listener) {
        // Same client-key switch as nativeLogin: null keeps the plain serviceLogin endpoint, and
        // any key goes to _serviceLoginWithClientToken.
        String clientKey = WSCustom.getDedicatedClientKey(c);
        if(clientKey == null) {
            String url = WSLogin._URL + "serviceLogin?token=:token:&service=:service:&lat=:lat:&lng=:lng:";
            RestJsonCall ws = new RestJsonCall(url);
            ws.addParameter("token", token);
            // service.ws() supplies the value sent for the service type; the enum constant itself
            // is not put in the URL.
            ws.addParameter("service", service.ws());
            ws.addParameter("lat", lat);
            ws.addParameter("lng", lng);

            ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
                @Override
                public void onSuccess(final Object response) {
                    _Data res = new Gson().fromJson(response.toString(), _Data.class);
                    super.onSuccess(res);
                }
            });
        } else {
            _serviceLoginWithClientToken(c, token, service, lat, lng, clientKey, listener);
        }
    }

    /**
     * Dedicated-client service login. The third-party token stays in token and the client key
     * travels separately as clientToken. In _nativeLoginWithClientKey, by contrast, the key itself
     * is sent as token.
     */
    public static void _serviceLoginWithClientToken(Context c, String token, LoginAux.SERVICE_TYPE service, double lat, double lng, String clientToken, RestJsonCall.CommunicationListener listener) {
        String url = WSLogin._URL + "dedicated/loginWith?token=:token:&service=:service:&lat=:lat:&lng=:lng:&clientToken=:clientToken:";
        int fixed_map_id = getFixedMap(c);

        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("token", token);
        ws.addParameter("service", service.ws());
        ws.addParameter("lat", lat);
        ws.addParameter("lng", lng);
        ws.addParameter("clientToken", clientToken);
        ws.addParameter("mapID", fixed_map_id);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                WSLogin._Data res = new Gson().fromJson(response.toString(), WSLogin._Data.class);
                super.onSuccess(res);
            }
        });
    }

    /**
     * Same as serviceLogin but also sends a username; serviceLoginGeneric picks it whenever the
     * username is non-null.
     */
    public static void serviceLoginPlusUsername(Context c, String token, LoginAux.SERVICE_TYPE service, double lat, double lng, String username, RestJsonCall.CommunicationListener listener) {
        String clientKey = WSCustom.getDedicatedClientKey(c);
        if(clientKey == null) {
            String url = WSLogin._URL + "serviceLoginPlusUsername?token=:token:&service=:service:&lat=:lat:&lng=:lng:&username=:username:";
            RestJsonCall ws = new RestJsonCall(url);
            ws.addParameter("token", token);
            ws.addParameter("service", service.ws());
            ws.addParameter("lat", lat);
            ws.addParameter("lng", lng);
            ws.addParameter("username", username);

            ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
                @Override
                public void onSuccess(final Object response) {
                    _Data res = new Gson().fromJson(response.toString(), _Data.class);
                    super.onSuccess(res);
                }
            });
        } else {
            _serviceLoginPlusUsernameWithClientKey(c, token, service, lat, lng, username, clientKey, listener);
        }
    }

    /**
     * Dedicated counterpart of serviceLoginPlusUsername. It carries the username, the client key
     * as clientToken and the map ID from getFixedMap, and parses the reply into _Data like the
     * other login calls.
     */
    public static void _serviceLoginPlusUsernameWithClientKey(Context c, String token, LoginAux.SERVICE_TYPE service, double lat, double lng, String username, String clientToken, RestJsonCall.CommunicationListener listener) {
        String url = WSLogin._URL + "/dedicated/loginWithPlusUsername?token=:token:&service=:service:&lat=:lat:&lng=:lng:&username=:username:&clientToken=:clientToken:";
        int fixed_map_id = getFixedMap(c);

        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("token", token);
        ws.addParameter("service", service.ws());
        ws.addParameter("lat", lat);
        ws.addParameter("lng", lng);
        ws.addParameter("username", username);
        ws.addParameter("clientToken", clientToken);
        ws.addParameter("mapID", fixed_map_id);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                _Data res = new Gson().fromJson(response.toString(), _Data.class);
                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // serviceLoginGeneric
    //---------------------------------------------------------------------------------------------

    public static void serviceLoginGeneric(Context c, String token, LoginAux.SERVICE_TYPE service, double lat, double lng, String username, RestJsonCall.CommunicationListener listener) {
        // Only null counts as absent, so an empty username still goes to serviceLoginPlusUsername.
        if(username != null)
            serviceLoginPlusUsername(c, token, service, lat, lng, username, listener);
        else
            serviceLogin(c, token, service, lat, lng, listener);
    }

    //---------------------------------------------------------------------------------------------
    // getFixedMap
    //---------------------------------------------------------------------------------------------

    public static int getFixedMap(Context context) {
        // The map ID comes from a string resource and is parsed on every call, so a non-numeric
        // resource makes this throw NumberFormatException.
        Integer fixed_map_id = Integer.parseInt(context.getString(R.string.fixed_map_id));
        // A stored previewMapID is read from default shared preferences, with -1 when none is
        // stored.
        int previewMapID = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("previewMapID", -1);
        // A positive resource ID always wins; the preview ID is used only when the resource is 0
        // or less and the preview is positive. Example: resource 5 with preview 12 gives 5;
        // resource 0 with preview 12 gives 12; resource 0 with no preview (-1) gives 0.
        if(fixed_map_id > 0 || previewMapID <= 0) {
            return fixed_map_id;
        } else {
            return previewMapID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Model
    //---------------------------------------------------------------------------------------------

    public class _Data {
        /**
         * Gson fills these fields from JSON keys of the same names; which of them are set depends
         * on the reply.
         */
        public int userID;

        public int code;

        public String detail;

        public String access_token;
        public long expires;
        public boolean isNewAccount;

        public String error;

        @Override
        public String toString() {
            // The detail field is printed under the label message; the token, expiry and error
            // fields are left out.
            return "userID: " +  userID +
                " code: " + code +
                " message: " + detail;
        }
    }
}
