package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;
import android.util.Log;

import com.caldarel.access.LocalPersistence;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.cache.CacheUtils.Callback;
import com.caldarel.access.cache.CacheUtils.WS_ID;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WSPolls {
	private static final String _URL = "https://ws.eventhub.example/polls/";
	private static final String TAG = "WSPolls";//clsName

  /*
   * ##################################################
   * Dto
   * ##################################################
   */

    public class _Data_poll_added {
        public int pollID;
    }

    public class _Data_question implements Serializable {
        public int id;
        public int mapID;
        public String question;
        public Date startDate;
        public Date endDate;
        public int userID;
        public String username;
        public int answerID;
        public String answerString;
    }

    public class _Data_answear {
        public int id;
        public String answer;
        public int poolID;
        public String question;
    }

    public class _Data_user_answear {
        public String answerOption;
        public int id;
        public int questionID;
        public int userID;
        public String username;
    }

    public class _Data_user_answear_confirmation {
        public int userAnswerID;
    }
    
    public static class _Data_faster_poll implements Serializable {
    	public int id;
    	public int userID;
    	public String question;
    	public Date startDate;
    	public Date endDate;
    	
    	public HashMap<Integer, _Data_faster_possibleAnswer> possibleAnswers;
    	public List<_Data_faster_answers> answers;
    }
    
    public static class _Data_faster_possibleAnswer implements Serializable{
    	
    	public String answer;
    	public int order;
    }

    public static class _Data_faster_answers implements Serializable {
    	public int id;
    	public int userID;
    	public int answerdID;
    	public String answer;
    	
    	public _Data_faster_answers(int id, int userID, int answerdID, String answer) {
    		this.id = id;
    		this.userID = userID;
    		this.answerdID = answerdID;
    		this.answer = answer;
    	}
    }
	
	
	
	
	
	
	
	
	
	  /*
   * ##################################################
   * WebServices
   * ##################################################
   */
	
	/**
	 * <p>Creates a new poll for a conference as the logged user</p>
	 * <p>Succeeds only if the returned poll id is positive</p>
	 * <p>parsed as: {@link _Data_poll_added}</p>
	 */
	public static void createPoll(LoginServiceImpl login, int mapID, Date startDate, Date endDate, String question, CommunicationListener listener) {
		// The :name: placeholders are filled by addParameter under the same names, so a key
		// renamed here must be renamed in its addParameter call too.
		final String url = _URL + "new?mapID=:mapID:&userID=:userID:&token=:token:&startDate=:start:&endDate=:end:&question=:question:";
		// Built per call because SimpleDateFormat is not thread-safe. It formats in the device's
		// default time zone, with a comma rather than a space between date and time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", login.getUserId());
		ws.addParameter("token", login.getToken());
		ws.addParameter("start", dateFormat.format(startDate));
		ws.addParameter("end", dateFormat.format(endDate));
		ws.addParameter("question", question);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(Object response) {
				
			_Data_poll_added res = CacheUtils.GSON().fromJson(response.toString(), _Data_poll_added.class);
			// A pollID of zero or below is reported as a failure even though the HTTP call
			// succeeded.
			if(res.pollID > 0) {
				super.onSuccess(res);
			}else {
				super.onFailure();
			}
			}
		});
	}
	
	/**
	 * <p>get all polls that are in execution in a certain conference</p>
	 * <p>parsed as: {@link _Data_question}</p>
	 */
	public static void getAllActivePolls(int mapID, CommunicationListener listener) {
		final String url = _URL + "getActive?mapID=:mapID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(Object response) {
				
			Type typeOfMap = new TypeToken<List<_Data_question>>(){}.getType();
			List<_Data_question> res = (List<_Data_question>) CacheUtils.GSON().fromJson(response.toString(), typeOfMap);
			
			super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>Returns a list of polls that are in execution or are yet to begin</p>
	 * <p>WITHOUT UTC CONVERSION</p>
	 */
	public static void getAllPolls_w_cache(final Context context, final int mapID, final SimpleCommunicationListener listener) {
		// The cache slot is keyed by mapID and shared with getAllPollsUTC, which writes it.
		CacheUtils.load_async(context, WS_ID.POLLS_GET_ALL, new String[]{""+mapID}, new Callback(){
			public void onError() {
				loadWS();
			}
			public void onActionStart() {
				if($(listener)) listener.onCommunicationStarted();
			}
			public void onActionFinished(Object json) {
				// Set before the cached result is relayed, so the listener can tell it apart from
				// the fresh result that follows.
				if($(listener)) {
					listener.setFromCache(true);
					Type typeOfMap = new TypeToken<List<_Data_question>>(){}.getType();
					List<_Data_question> res = (List<_Data_question>) CacheUtils.GSON().fromJson(json.toString(), typeOfMap);
					listener.onSuccess(res);
				}
				// The webservice is always called after a cache hit, so the listener may get
				// onSuccess twice: cached first, then fresh.
				loadWS();
			}
			public void loadWS() {
				WSPolls.getAllPolls(mapID, new SimpleCommunicationListener(listener){
					// The start was already reported by onActionStart, so the refresh stays silent
					// here to avoid a second start.
					public void onCommunicationStarted() {
						//don't relay these messages
					};
					public void onSuccess(Object response) {
						// Cleared before relaying so the fresh result is not marked as cached.
						if($(listener)) listener.setFromCache(false);
						super.onSuccess(response);
					};
				});
			}
		});
	}
	
	/**
	 * <p>get all polls that are in execution or are yet to begin for a certain conference</p>
	 * <p>parsed as: {@link _Data_question}</p>
	 */
	public static void getAllPolls(int mapID, CommunicationListener listener) {
		final String url = _URL + "getAll?mapID=:mapID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(Object response) {
				
			// This endpoint sends dates without a fractional part and they are kept as received,
			// with no zone shift.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();		
			Type typeOfMap = new TypeToken<List<_Data_question>>(){}.getType();
			List<_Data_question> res = (List<_Data_question>) gson.fromJson(response.toString(), typeOfMap);
			
			
			
			super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>get all polls that are in execution or are yet to begin for a certain conference</p>
	 * <p>dates are received in UTC and shifted by the local time zone offset</p>
	 * <p>parsed as: {@link _Data_question}</p>
	 * 
	 */
	public static void getAllPollsUTC(final Context context, final int mapID, CommunicationListener listener) {
		final String url = _URL + "getAllUTC?mapID=:mapID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(Object response) {
				
			// The trailing ".0" is a literal in the pattern. A date string with any other fraction
			// fails to parse, and Gson then throws.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.0").create();		
			Type typeOfMap = new TypeToken<List<_Data_question>>(){}.getType();
			List<_Data_question> res = (List<_Data_question>) gson.fromJson(response.toString(), typeOfMap);
			
			// The offset is taken once for the current instant and applied to every date, not
			// computed per poll date. At UTC+1 it adds 3,600,000 ms, so 12:00 UTC becomes 13:00.
			TimeZone tz = TimeZone.getDefault();
			Date now = new Date();
			for(_Data_question poll : res) {
				// setTime changes the parsed Date in place, so the shifted values are also the
				// ones cached below.
				poll.startDate.setTime(poll.startDate.getTime() + tz.getOffset(now.getTime()));
				poll.endDate.setTime(poll.endDate.getTime() + tz.getOffset(now.getTime()));
			}

			//just for caching
			CacheUtils.save_async(context, WS_ID.POLLS_GET_ALL, new String[]{""+mapID}, gson.toJson(res), null);
			
			super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>Returns a list of polls that are in execution or are yet to begin</p>
	 * <p>dates are received in UTC and shifted by the local time zone offset</p>
	 */
	public static void getAllPollsUTC_w_cache(final Context context, final int mapID, final SimpleCommunicationListener listener) {
		// Same cached-then-fresh flow as getAllPolls_w_cache, but the refresh goes through
		// getAllPollsUTC, which also rewrites the cache.
		CacheUtils.load_async(context, WS_ID.POLLS_GET_ALL, new String[]{""+mapID}, new Callback(){
			public void onError() {
				loadWS();
			}
			public void onActionStart() {
				if($(listener)) listener.onCommunicationStarted();
			}
			public void onActionFinished(Object json) {
				if($(listener)) {
					listener.setFromCache(true);
					Type typeOfMap = new TypeToken<List<_Data_question>>(){}.getType();
					List<_Data_question> res = (List<_Data_question>) CacheUtils.GSON().fromJson(json.toString(), typeOfMap);
					listener.onSuccess(res);
				}
				loadWS();
			}
			public void loadWS() {
				WSPolls.getAllPollsUTC(context, mapID, new SimpleCommunicationListener(listener){
					public void onCommunicationStarted() {
						//don't relay these messages
					};
					public void onSuccess(Object response) {
						if($(listener)) listener.setFromCache(false);
						super.onSuccess(response);
					};
				});
			}
		});
	}
	
	public static void getUserAnswers(int mapID, CommunicationListener listener) {
		final String url = _URL + "getUserAnswers?userID=:userID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("userID", mapID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(Object response) {
				
				
			
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();		
			Type typeOfMap = new TypeToken<List<_Data_user_answear>>(){}.getType();
			List<_Data_user_answear> res = (List<_Data_user_answear>) gson.fromJson(response.toString(), typeOfMap);
			
			
			super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>Obtains a poll a user has already participated</p>
	 * <p>parsed as: {@link _Data_user_answear}</p>
	 */
	public static void getUserAnswersForUserPoll(final Context context, LoginServiceImpl user, int pollID, CommunicationListener listener) {
		final String url = _URL + "getUserAnswersForUserPoll?userID=:userID:&token=:token:&pollID=:pollID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("pollID", pollID);
		ws.addParameter("token", user.getToken());
		ws.addParameter("userID", user.getUserId());
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {

				// Parsed as a single object, not a list.
				_Data_user_answear res = (_Data_user_answear) new Gson().fromJson(response.toString(), _Data_user_answear.class);
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>Webservice used to get the votes information from a poll.
	 * It can be ignored in favour of the static data transport {@link _Data_faster_poll}
	 * received from {@link #getAllWithAnswered}
	 */
	public static void getAllAnswers(final Context context, int pollID, CommunicationListener listener) {
		final String url = _URL + "getAllAnswers?pollID=:pollID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("pollID", pollID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {
				
			
			Type typeOfMap = new TypeToken<List<_Data_answear>>(){}.getType();
			List<_Data_answear> res = new Gson().fromJson(response.toString(), typeOfMap);
			
			
			
			// Relayed before it is persisted, so the listener does not wait on the local save.
			super.onSuccess(res);//the response is a list (from json)
			
			//for caching
			LocalPersistence.save_getAllAnswers_async(context, pollID, response.toString());
			}
		});
	}
	
	/**
	 * <p>Webservice used to get the votes information from a poll.
	 * <p>Gets local data in a separate thread. If it and the listener are present, relays it and
	 * refreshes from the webservice without relaying; otherwise calls the webservice with the listener
	 * 
	 * It can be ignored in favour of the static data transport {@link _Data_faster_poll}
	 * received from {@link #getAllWithAnswered}
	 */
	public static void getAllAnswers_w_cache(final Context context, final int pollID, final CommunicationListener listener) {
		// Local loading runs on a plain background thread. The listener's onSuccess for local data
		// is therefore called off the main thread.
		new Thread(new Runnable() {
			public void run() {
				List<_Data_answear> res = LocalPersistence.load_getAllAnswers(context, pollID);
				// Local data is relayed only when both it and the listener are present. Otherwise
				// the listener is handed to the webservice call instead.
				if($(res, listener)) {
					listener.onSuccess(res);
					//webservice anyway for new information, yet no relay
					getAllAnswers(context, pollID, null);
				}else {
					getAllAnswers(context, pollID, listener);
				}
			}
		}).start();
	}
	
	public static void addUserAnswer(int userID, int answerID, CommunicationListener listener) {
		final String url = _URL + "addUserAnswer?answerID=:answerID:&userID=:userID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("userID", userID);
		ws.addParameter("answerID", answerID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {

				_Data_user_answear_confirmation da = new Gson().fromJson(response.toString(), _Data_user_answear_confirmation.class);
				// Only the new user-answer id is relayed, not the parsed object.
				super.onSuccess(da.userAnswerID);
			}
		});
	}
	
	public static void updateUserAnswer(int userID, String token, int oldAnswerID, int answerID, CommunicationListener listener) {
		final String url = _URL + "updateUserAnswer?userID=:userID:&token=:token:&oldAnswerID=:oldAnswerID:&newAnswerID=:newAnswerID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("userID", userID);
		ws.addParameter("token", token);
		ws.addParameter("oldAnswerID", oldAnswerID);
		ws.addParameter("newAnswerID", answerID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {

				_Data_user_answear_confirmation da = new Gson().fromJson(response.toString(), _Data_user_answear_confirmation.class);
				// Only the returned user-answer id is relayed.
				super.onSuccess(da.userAnswerID);
			}
		});
	}
	
	/**
	 * <p>Add a new answer to a poll</p>
	 */
	public static void addAnswerToPoll(int pollID, String answer, CommunicationListener listener) {
		final String url = _URL + "addAnswer?pollID=:pollID:&answer=:answer:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("pollID", pollID);
		ws.addParameter("answer", answer);
		// The listener gets the response unparsed.
		ws.callAsync(METHOD.GET, listener);
	}
	
	/**
	 * <p>Gets the answers users gave to a poll</p>
	 * <p>parsed as: {@link _Data_user_answear}</p>
	 */
	public static void getUserAnswersForPoll(int pollID, CommunicationListener listener) {
		final String url = _URL + "getUserAnswersForPoll?pollID=:pollID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("pollID", pollID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {
				
				Type typeOfMap = new TypeToken<List<_Data_user_answear>>(){}.getType();
				List<_Data_user_answear> res = (List<_Data_user_answear>) new Gson().fromJson(response.toString(), typeOfMap);
				
				
				
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>parsed as: key({@link Integer}) value({@link _Data_faster_poll}) <>
	 * <p>Has polls questions, possible answers, user answers, answers</p>
	 * <p>dates are shifted by the local time zone offset</p>
	 */
	public static void getAllWithAnswered(Context context, int mapID, int userID, String userToken, CommunicationListener listener) {
		final String url = _URL + "getAllWithAnswered?userID=:userID:&token=:token:&mapID=:mapID:";
		
		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", userID);
		ws.addParameter("token", userToken);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			public void onSuccess(Object response) {
				// The same literal ".0" date pattern as getAllPollsUTC. The map is cached in a slot of
				// its own, as the list slot of getAllPolls_w_cache can't hold it.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.0").create();
				// The response is a JSON object whose keys are poll ids, so it is parsed as a map
				// and not as a list.
				Type typeOfMap = new TypeToken<HashMap<Integer, _Data_faster_poll>>(){}.getType();
				HashMap<Integer, _Data_faster_poll> res = (HashMap<Integer, _Data_faster_poll>) gson.fromJson(response.toString(), typeOfMap);
				
				Log.v("WSPolls", "polls faster result="+res);
				
				TimeZone tz = TimeZone.getDefault();
				Date now = new Date();
				for(Map.Entry<Integer, _Data_faster_poll> el : res.entrySet()) {
					
					_Data_faster_poll poll  = el.getValue();
					
					Log.v("WSPolls", "##AAA###1 "+poll.question+" poll startTime="+poll.startDate.getTime()+"tz.getRawOffset()="+tz.getRawOffset());
					
					// The poll id comes from the map key and overrides any id in the poll body.
					poll.id= el.getKey();
					// The offset is that of the current instant, applied to start and end alike.
					// At UTC-3, 15:00 UTC becomes 12:00.
					poll.startDate.setTime(poll.startDate.getTime() + tz.getOffset(now.getTime()));
					poll.endDate.setTime(poll.endDate.getTime() + tz.getOffset(now.getTime()));
				}		
				for(Map.Entry<Integer, _Data_faster_poll> el : res.entrySet()) {
					
					_Data_faster_poll poll  = el.getValue();
					Log.v("WSPolls", "##AAA###2 "+poll.question+" poll startTime="+poll.startDate.getTime());
				}
				
				//just for caching
				CacheUtils.save_async(context, CacheUtils.WS_ID.POLLS_GET_ALL_WITH_ANSWERED, new String[]{""+mapID}, gson.toJson(res), null);
				
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * <p>Has polls questions, possible answers, user answers, answers</p>
	 * <p>CACHES</p>
	 */
	public static void getAllWithAnswered_w_cache(final Context context, final int mapID, final int userID, final String token, final SimpleCommunicationListener listener) {
		// Cached data is relayed first, then the webservice is always called. Its start event is
		// suppressed and its result is marked as not from cache.
		CacheUtils.load_async(context, CacheUtils.WS_ID.POLLS_GET_ALL_WITH_ANSWERED, new String[]{""+mapID}, new Callback(){
			public void onError() {
				loadWS();
			}
			public void onActionStart() {
				if($(listener)) listener.onCommunicationStarted();
			}
			public void onActionFinished(Object json) {
				if($(listener)) {
					listener.setFromCache(true);
					Type type = new TypeToken<HashMap<Integer, _Data_faster_poll>>(){}.getType();
					HashMap<Integer, _Data_faster_poll> res = CacheUtils.GSON().fromJson(json.toString(), type);
					listener.onSuccess(res);
				}
				loadWS();
			}
			public void loadWS() {
				WSPolls.getAllWithAnswered(context, mapID, userID, token, new SimpleCommunicationListener(listener) {
					public void onCommunicationStarted() {
						//don't relay these messages
					};
					public void onSuccess(Object response) {
						if($(listener)) listener.setFromCache(false);
						super.onSuccess(response);
					};
				});
			}
		});
	}
}
