/*
 * Sends GET or POST requests through the loopj AsyncHttpClient and reports the outcome to a
 * CommunicationListener. A caller creates an instance with a URL, adds values and optional
 * headers, then calls callAsync. For GET, the ":name:" placeholders in the URL are filled from the
 * parameter map. For POST, the RequestParams given through setRequestParams are sent as they
 * stand. The client is static, so headers and credentials set through any instance apply to every
 * request it makes, and each new instance replaces it. SimpleCommunicationListener is a forwarding
 * listener that can be chained.
 */
package com.caldarel.access;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.util.Log;

import com.caldarel.statics.access.CommonAuxiliary;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class RestJsonCall{
	private static final String TAG = "RestJsonCall";
	private String url;
	/**
	 * Values for the ":name:" placeholders of a GET URL; POST ignores them and sends params
	 * instead.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private RequestParams params = new RequestParams();
	private static AsyncHttpClient client;
	/**
	 * loopj 1.4.4 holds a response handler only weakly while its replies wait for the handler's
	 * thread, so a garbage collection in between loses the callbacks; each handler is kept here
	 * until onFinish.
	 */
	static final Set<Object> PENDING = Collections.synchronizedSet(new HashSet<Object>());
	
	
	public RestJsonCall(String url) {
		this.url = url;
		client = new AsyncHttpClient();
		// Requests give up after 20000 ms, that is 20 seconds.
		client.setTimeout(20000);
		// Every request from this client carries basic authentication credentials for the user
		// writer.
		client.setBasicAuth("writer", "BASIC_AUTH_PASSWORD");
	}
	
	/**
	 * Returns true in every case; a repeated key overwrites the earlier value.
	 */
	public boolean addParameter(String key, Object value){
		parameters.put(key, value);
		return true;
	}
	/**
	 * Stores the value's string form at this moment, so later changes to the object don't reach
	 * the URL; a null value throws NullPointerException here.
	 */
	public boolean addParameterString(String key, Object value){
		parameters.put(key, value.toString());
		return true;
	}
	/**
	 * addHeader goes on the shared client, so the header is sent with every later request from it,
	 * not just this call's.
	 */
	public void setContentType(String contentType){
		client.addHeader("Content-Type", contentType);
	}
	
	public void setContentDisposition(String contentType){
		client.addHeader("Content-Disposition", contentType);
	}
	
	/**
	 * Returns at once; results arrive through the loopj handler callbacks, except that a malformed
	 * GET URL reports failure before any request starts.
	 */
	public void callAsync(METHOD method, final CommunicationListener listener){
		if(method.equals(METHOD.GET)){
			try {
				URL urlToAccess = RestJsonCall.replaceParameters(url, parameters);
				final String externalForm = urlToAccess.toExternalForm();
				Log.v(TAG, "url to access: " + externalForm);
				client.get(externalForm, null, new AsyncHttpResponseHandler(){
					// Several onSuccess overloads funnel into onSuccess(int, String); this flag
					// lets the listener see only the first success from this handler.
					private volatile boolean onSuccessCalled = false;
					{ PENDING.add(this); }
					@Override
					public void onSuccess(int statusCode, String result) {
						if(!onSuccessCalled){
							FileLogger.save("GET OK -> " + externalForm);
							onSuccessCalled = true;
							super.onSuccess(statusCode, result);
							if($(listener))
							{
								// A reply that isn't valid JSON is reported as failure, so
								// listeners receive only JSON text.
								if(!CommonAuxiliary.isJSONValid(result))
									listener.onFailure();
								else{
									listener.onSuccess(result);
								}
							}	
						}
					};
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content) {
						onSuccess(statusCode, content);
					}

					@Override
					public void onSuccess(String content) {
						// This overload carries no status, so 0 is passed on.
						onSuccess(0, content);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// Bytes are decoded with the platform's default charset.
						onSuccess(statusCode, new String(response));
					}
					
					@Override
					public void onFailure(Throwable err, String content) {
						super.onFailure(err, content);
						Log.d(TAG, "onFailure (" + externalForm + "): " + content + " | " + err);
						FileLogger.save("GET ***ERROR*** " + content  + " -> " + externalForm);
						if($(listener)) listener.onFailure();
					};
					
					@Override
					public void onFinish() {
						super.onFinish();
						// Drops the handler from PENDING once the request is over, whatever its
						// result.
						PENDING.remove(this);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						if($(listener)) listener.onCommunicationStarted();
					}
					
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
					}
				});
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Failure is reported synchronously, and neither a request nor onStart follows.
				if($(listener)) listener.onFailure();
			}
		}else if(method.equals(METHOD.POST)){
			try{
				// POST sends params and ignores the placeholder map, so url is used exactly as
				// given.
				Log.v(TAG, "url to access: " + url + " params: " + params);
				client.post(url, params, new AsyncHttpResponseHandler(){
					{ PENDING.add(this); }
					@Override
					public void onStart() {
						Log.v(TAG, "onStart");
						listener.onCommunicationStarted();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if($(response)) Log.v(TAG, "onSuccess:" + new String(response));
						FileLogger.save("POST OK -> " + url);
						
						// When $(response) does not hold, the listener receives an empty string.
						listener.onSuccess($(response) ? new String(response) : "");
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						if($(errorResponse))Log.v(TAG, "onFailure: (" + url + ") " + new String(errorResponse));
						e.printStackTrace();
						FileLogger.save("POST ***ERROR*** " + (e!=null ? e.getLocalizedMessage() : statusCode + "")+ " -> " + url);
						
						listener.onFailure();
					}

					@Override
					public void onFinish() {
						Log.v(TAG, "onFinish");
						super.onFinish();
						PENDING.remove(this);
						// Only a SimpleCommunicationListener has onFinish, so other listeners get
						// no finish signal.
						if($(listener) && listener instanceof SimpleCommunicationListener){
							SimpleCommunicationListener mListener = (SimpleCommunicationListener) listener;
							mListener.onFinish();
						}
					}
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						if($(listener) && listener instanceof SimpleCommunicationListener){
							SimpleCommunicationListener mListener = (SimpleCommunicationListener) listener;
							// Percent done, computed in float and truncated: 512 of 2048 bytes
							// gives 25.
							mListener.updateProgress((int)(100.0F * bytesWritten / totalSize));
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			// METHOD has only GET and POST, so a non-null method never lands here; no listener
			// callback is made.
			Log.e(TAG, "Method not implemented");
		}
	}

	public enum METHOD{
		GET, POST
	}
	
	public static interface CommunicationListener extends Serializable{
		public void onSuccess(Object response);
		public void onCommunicationStarted();
		public void onFailure();
		public void onUnableToConnect();
	}
	
	
	/**
	 * Forwards the four CommunicationListener callbacks to an optional wrapped listener; with the
	 * no-argument constructor every method does nothing, so subclasses override only what they
	 * need. updateProgress, onFinish and setFromCache pass on only when the wrapped listener is
	 * itself a SimpleCommunicationListener, so a chain of them propagates these too.
	 */
	public static class SimpleCommunicationListener implements CommunicationListener{
		private static final long serialVersionUID = 1180388574810843961L;
		private CommunicationListener listener = null;
		private boolean isFromCache = false;
		
		public SimpleCommunicationListener(){
			
		}
		
		public boolean isFromCache() {
			return isFromCache;
		}
		/**
		 * Sets the flag here and on every wrapped SimpleCommunicationListener down the chain.
		 */
		public void setFromCache(boolean isFromCache) {
			this.isFromCache = isFromCache;
			if($(listener) && listener instanceof SimpleCommunicationListener){
				SimpleCommunicationListener mListener = (SimpleCommunicationListener) listener;
				mListener.setFromCache(isFromCache);
			}
		}

		
		public SimpleCommunicationListener(CommunicationListener listener){
			this.listener = listener;
		}

		@Override
		public void onSuccess(Object response) {
			if($(listener))listener.onSuccess(response);
		}
		@Override
		public void onCommunicationStarted() {
			if($(listener))listener.onCommunicationStarted();
		}
		@Override
		public void onFailure() {
			if($(listener))listener.onFailure();
		}
		@Override
		public void onUnableToConnect() {
			if($(listener))listener.onUnableToConnect();
		}
		public void updateProgress(int progress) {
			if($(listener) && listener instanceof SimpleCommunicationListener){
				SimpleCommunicationListener mListener = (SimpleCommunicationListener) listener;
				mListener.updateProgress(progress);
			}
		}
		public void onFinish() {
			if($(listener) && listener instanceof SimpleCommunicationListener){
				SimpleCommunicationListener mListener = (SimpleCommunicationListener) listener;
				mListener.onFinish();
			}
		}
	}

	/**
	 * Replaces the POST body; GET does not use it.
	 */
	public void setRequestParams(RequestParams params) {
		this.params = params;
	}
	
	public static URL replaceParameters(final String urlTemplate, final Map<String, Object> parameters) throws MalformedURLException {
		String url = urlTemplate;
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			try {
				url = url.replace(":" + entry.getKey() + ":",
						URLEncoder.encode(entry.getValue().toString(), "UTF-8")
								+ "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new URL(url);
	}
}
