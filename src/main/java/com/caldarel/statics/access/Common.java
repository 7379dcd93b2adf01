package com.caldarel.statics.access;

/**
 * Values shared by the app's layers: the socket message types and picture links.
 */
public class Common {

	private static final String THUMBNAIL_PARAMETER = "thumbnail=true";

	private Common() {
	}

	/**
	 * The thumbnail link of a picture: the picture link asking for the thumbnail size
	 * ("...?thumbnail=true", or "&thumbnail=true" when the link has a query already). Null and
	 * empty links come back as they are.
	 */
	public static String getEZThumbnailUrlFromPicture(String pictureUrl) {
		if (pictureUrl == null || pictureUrl.length() == 0 || pictureUrl.contains(THUMBNAIL_PARAMETER))
			return pictureUrl;
		return pictureUrl + (pictureUrl.contains("?") ? "&" : "?") + THUMBNAIL_PARAMETER;
	}

	/**
	 * The "type" of the socket's messages. The names are the strings the socket sends, so name()
	 * and toString() give the type to send and parse reads a received one.
	 */
	public enum MESSAGE_TYPE {
		broadcast,
		like,
		comment,
		onOffStatus,
		onlineUsers,
		follower,
		chat,
		offline,
		meeting,
		alive,
		ok,
		offlineChat,
		offlineBroadcast;

		/**
		 * The type with that name, or null for null or an unknown name.
		 */
		public static MESSAGE_TYPE parse(String type) {
			if (type == null)
				return null;
			try {
				return valueOf(type);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
