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
import com.caldarel.access.cache.CacheUtils.WS_ID;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Guidemarks are the items users post on an event or on one of its talks (map points), mostly
 * pictures. These are the calls to read them, like them, comment them and remove them.
 */
public class WSGuidemarks {
	private static final String _URL = "https://ws.sample-events.example/guidemarks/";
	private static final String TAG = "WSGuidemarks";

	/* ******** */
	/* WS CALLS */
	/* ******** */

	/**
	 * <p>One guidemark</p>
	 * <p>parsed as: {@link _Data}</p>
	 */
	public static void getGuideMark(int id, CommunicationListener listener) {
		final String url = _URL + "get?id=:id:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				_Data res = new Gson().fromJson(response.toString(), _Data.class);
				super.onSuccess(res);
			}
		});
	}

	/**
	 * <p>The guidemarks of a type posted on an event (on any of its points), count of them from
	 * position from</p>
	 * <p>parsed as: _Data[]</p>
	 * <p>The first page (from 0) is kept as the event's last guidemarks; when the server cannot be
	 * reached, the first page is answered from that copy if there is one.</p>
	 */
	public static void getGuideMarksMapType(final Context context, final int mapID, final String type, final int from, int count, CommunicationListener listener) {
		final String url = _URL + "map?mapID=:mapID:&type=:type:&from=:from:&count=:count:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("type", type);
		ws.addParameter("from", from);
		ws.addParameter("count", count);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				_Data[] res = new Gson().fromJson(response.toString(), _Data[].class);

				if (from == 0) {
					CacheUtils.save_async(context, WS_ID.GUIDEMARKS_LAST, new String[]{ getUserID(context) + "", mapID + "", type }, response.toString(), null);
					LocalPersistence.saveAsLastGuidemarks_async(context, res, mapID, type);
				}

				super.onSuccess(res);
			}

			@Override
			public void onFailure() {
				_Data[] last = from == 0 ? loadLast() : null;
				if ($(last)) {
					Log.v(TAG, "server not reached; answering the last guidemarks of map " + mapID);
					super.onSuccess(last);
				} else {
					super.onFailure();
				}
			}

			@Override
			public void onUnableToConnect() {
				onFailure();
			}

			private _Data[] loadLast() {
				try {
					return LocalPersistence.loadLastGuidemarks(context, mapID, type);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	 * <p>The guidemarks of a type posted on one point (talk) of an event, from the cache first
	 * (with fromCache set) and then from the server; so the listener may be told twice. Only the
	 * first page (from 0) is cached.</p>
	 * <p>parsed as: _Data[]</p>
	 */
	public static void getGuideMarksMapPointType_useCacheMaybe(final Context context, final int mapPointID, final String type, final int from, final int count, final SimpleCommunicationListener listener) {
		// The cache holds the first page only: a later page comes from the server alone.
		if (from > 0) {
			getGuideMarksMapPointType(context, mapPointID, type, from, count, listener);
			return;
		}
		final String[] cacheParams = new String[]{ getUserID(context) + "", mapPointID + "", type };

		CacheUtils.load_async(context, WS_ID.GUIDEMARKS_FOR_POINT_LAST, cacheParams, new CacheUtils.Callback() {

			@Override
			public void onError() {
				loadWS();
			}

			@Override
			public void onActionStart() {
				if ($(listener))
					listener.onCommunicationStarted();
			}

			@Override
			public void onActionFinished(Object json) {
				if ($(listener)) {
					listener.setFromCache(true);
					listener.onSuccess(new Gson().fromJson(json.toString(), _Data[].class));
				}

				loadWS();
			}

			private void loadWS() {
				getGuideMarksMapPointType(context, mapPointID, type, from, count, new SimpleCommunicationListener(listener) {

					// The start was already reported by onActionStart.
					@Override
					public void onCommunicationStarted() {
						/** IGNORE **/
					}

					@Override
					public void onSuccess(Object response) {
						if ($(listener))
							listener.setFromCache(false);

						super.onSuccess(response);
					}
				});
			}
		});
	}

	private static void getGuideMarksMapPointType(final Context context, final int mapPointID, final String type, final int from, int count, CommunicationListener listener) {
		final String url = _URL + "mapPoint?mapPointID=:mapPointID:&type=:type:&from=:from:&count=:count:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapPointID", mapPointID);
		ws.addParameter("type", type);
		ws.addParameter("from", from);
		ws.addParameter("count", count);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				_Data[] res = new Gson().fromJson(response.toString(), _Data[].class);

				// Only the first page is what the cache holds.
				if (from == 0)
					CacheUtils.save_async(context, WS_ID.GUIDEMARKS_FOR_POINT_LAST, new String[]{ getUserID(context) + "", mapPointID + "", type }, response.toString(), null);

				super.onSuccess(res);
			}
		});
	}

	public static void addLikeForGuidemark(int id, LoginServiceImpl user, CommunicationListener listener) {
		likeCall("like/add", id, user, listener);
	}

	public static void removeLikeForGuidemark(int id, LoginServiceImpl user, CommunicationListener listener) {
		likeCall("like/remove", id, user, listener);
	}

	/**
	 * <p>Whether the user likes the guidemark</p>
	 * <p>parsed as: {@link _Data_user_like_status}</p>
	 */
	public static void getUserLikeStatusForGuidemark(int id, LoginServiceImpl user, CommunicationListener listener) {
		final String url = _URL + "like/status?id=:id:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				_Data_user_like_status res = new Gson().fromJson(response.toString(), _Data_user_like_status.class);
				super.onSuccess(res);
			}
		});
	}

	/**
	 * <p>The comments of a guidemark</p>
	 * <p>parsed as: List of {@link _Data_comment}</p>
	 */
	public static void getCommentsForGuidemark(int id, CommunicationListener listener) {
		final String url = _URL + "comments?id=:id:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				// The dates are sent in UTC and read here as local time; the screen shifts them by
				// the time zone offset.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				Type typeOfList = new TypeToken<List<_Data_comment>>(){}.getType();
				List<_Data_comment> res = gson.fromJson(response.toString(), typeOfList);
				super.onSuccess(res);
			}
		});
	}

	/**
	 * The raw reply ({commentID}) goes to the listener.
	 */
	public static void postComment(int id, LoginServiceImpl user, String comment, CommunicationListener listener) {
		final String url = _URL + "comments/new?id=:id:&userID=:userID:&token=:token:&comment=:comment:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("comment", comment);
		ws.callAsync(METHOD.GET, listener);
	}

	/**
	 * Removes one of the user's comments. The listener may be null.
	 */
	public static void removeCommentForGuidemark(int commentID, LoginServiceImpl user, CommunicationListener listener) {
		final String url = _URL + "comments/remove?commentID=:commentID:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("commentID", commentID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.callAsync(METHOD.GET, listener);
	}

	/**
	 * Removes one of the user's own guidemarks.
	 */
	public static void removeGuideMark(LoginServiceImpl user, int id, CommunicationListener listener) {
		final String url = _URL + "remove?id=:id:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.callAsync(METHOD.GET, listener);
	}

	private static void likeCall(String urlEnd, int id, LoginServiceImpl user, CommunicationListener listener) {
		final String url = _URL + urlEnd + "?id=:id:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", id);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.callAsync(METHOD.GET, listener);
	}

	/**
	 * The logged user's id for the cache keys, -1 with nobody logged.
	 */
	private static int getUserID(Context context) {
		LoginServiceImpl login = LoginAux.getLoginService(context);
		return $(login) ? login.getUserId() : -1;
	}

	/* ******** */
	/* DTO      */
	/* ******** */

	public static class _Data implements Serializable {
		public int id;
		public int mapPointID;
		public int userID;
		public int numLikes;
		public int numComments;
		public String description;
		public String username;
		public String userPhoto;
		/**
		 * For a picture, its link.
		 */
		public String value;
		/**
		 * For a picture, the link of its thumbnail.
		 */
		public String thumbnail;
		private _Data_extra dataExtra;

		/**
		 * Never null: an item without extra data gives an empty one.
		 */
		public _Data_extra getDataExtra() {
			return $(dataExtra) ? dataExtra : new _Data_extra();
		}

		@Override
		public String toString() {
			return "_Data [id=" + id + ", mapPointID=" + mapPointID + ", userID=" + userID + ", description=" + description + ", value=" + value + "]";
		}
	}

	public static class _Data_extra implements Serializable {
		/**
		 * The picture's EXIF orientation (1 when upright).
		 */
		public int orientation;
	}

	public static class _Data_user_like_status {
		public boolean like;
	}

	public static class _Data_comment implements Serializable {
		public int id;
		public int userID;
		public int guidemarkID;
		public String comment;
		public Date date;
		public String username;
		public String userPhoto;

		public _Data_comment(int userID, int guidemarkID, String comment, Date date, String username, String userPhoto) {
			this.userID = userID;
			this.guidemarkID = guidemarkID;
			this.comment = comment;
			this.date = date;
			this.username = username;
			this.userPhoto = userPhoto;
		}

		public String getUserThumbnail() {
			return Common.getEZThumbnailUrlFromPicture(userPhoto);
		}
	}
}
