package com.caldarel.access.services;

import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.access.Common;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Broadcast messages an event's admins send to its attendees. They are sent over the socket
 * (WSService); this reads a stored one back by its id.
 */
public class WSBroadcast {
	private static final String _URL = "https://ws.eventhub.example/broadcast/";
	private static final String TAG = "WSBroadcast";

	/**
	 * The "yyyy-MM-dd HH:mm:ss" form (in UTC) in which broadcast dates travel.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * <p>One stored broadcast, by the id a broadcast notification carries (its eventID)</p>
	 * <p>parsed as: {@link _Data}</p>
	 */
	public static void get(int eventID, CommunicationListener listener) {
		final String url = _URL + "get?id=:id:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("id", eventID);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				// The date is sent in UTC, which is how CacheUtils' Gson reads it.
				_Data res = CacheUtils.GSON().fromJson(response.toString(), _Data.class);
				super.onSuccess(res);
			}
		});
	}

	/* ******** */
	/* DTO      */
	/* ******** */

	/**
	 * A stored broadcast: when it was sent and the message itself.
	 */
	public static class _Data implements Serializable {
		public Date date;
		public String messageText;
		public int mapID;
		public String mapName;
		public String mapImage;
		public String type;

		/**
		 * The message, dated when it was sent.
		 */
		public _Data_broadcast getValueMessage() {
			_Data_broadcast message = new _Data_broadcast(messageText, mapID, mapName, mapImage);
			message.setDateAux(date);
			if (type != null)
				message.type = type;
			return message;
		}

		@Override
		public String toString() {
			return "_Data [date=" + date + ", messageText=" + messageText + ", mapID=" + mapID + ", mapName=" + mapName + "]";
		}
	}

	/**
	 * A broadcast message as it travels over the socket: {messageText, mapID, mapName, mapImage,
	 * type "broadcast", date "yyyy-MM-dd HH:mm:ss" in UTC}.
	 */
	public static class _Data_broadcast implements Serializable {
		public String messageText;
		public int mapID;
		public String mapName;
		public String mapImage;
		public String type = Common.MESSAGE_TYPE.broadcast.name();
		/**
		 * UTC, in {@link WSBroadcast#DATE_FORMAT}.
		 */
		private String date;

		/**
		 * A new message, dated now.
		 */
		public _Data_broadcast(String messageText, int mapID, String mapName, String mapImage) {
			this.messageText = messageText;
			this.mapID = mapID;
			this.mapName = mapName;
			this.mapImage = mapImage;
			setDateAux(new Date());
		}

		/**
		 * The date to show, in local time ("yyyy-MM-dd HH:mm"); a date in another form is given as
		 * it is, and null when the message has none.
		 */
		public String getDateAux() {
			if (date == null)
				return null;
			try {
				SimpleDateFormat utc = new SimpleDateFormat(DATE_FORMAT);
				utc.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d = utc.parse(date);
				return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
			} catch (ParseException e) {
				Log.v(TAG, "date not in " + DATE_FORMAT + ": " + date);
				return date;
			}
		}

		public void setDateAux(Date date) {
			if (date == null) {
				this.date = null;
				return;
			}
			SimpleDateFormat utc = new SimpleDateFormat(DATE_FORMAT);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.date = utc.format(date);
		}

		@Override
		public String toString() {
			return "_Data_broadcast [messageText=" + messageText + ", mapID=" + mapID + ", mapName=" + mapName + ", date=" + date + "]";
		}
	}
}
