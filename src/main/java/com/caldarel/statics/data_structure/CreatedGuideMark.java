/*
 * Holds one guide mark as a serializable bean: its value, type, server and local ids, owning point
 * and map ids, description, comment count and submission date. Most setters return the object so
 * calls can be chained, and the String overloads turn text into a type or a count. Identity rests
 * on internalId alone.
 */
package com.caldarel.statics.data_structure;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

public class CreatedGuideMark implements Serializable {

	private static final String TAG = "CreatedGuideMark";

	/**
	 * Each type carries a text label; toString returns it and setType(String) matches against it.
	 */
	public enum GUIDEMARK_TYPE {
		CODE("qrcode"),
		PICTURE("Image"),
		NFC("nfc"),
		PDF("pdf");

		private String wsType;

		GUIDEMARK_TYPE(String wsType) {
			this.wsType = wsType;
		}

		@Override public String toString() {
			return this.wsType;
		}


	}

	private String value;
	private GUIDEMARK_TYPE type;
	private int idOnServer;
	/**
	 * The only field used by equals and hashCode, so it must be set before a mark goes into a hash
	 * set or map.
	 */
	private int internalId;

	private int pointIdOnServer;
	private int mapIdOnServer;
	private String description;
	private int numComments;
	private Date submittedDate;

	public CreatedGuideMark() { }

	public String getValue() {
		return value;
	}

	public CreatedGuideMark setValue(String value) {
		this.value = value;
		return this;
	}

	public GUIDEMARK_TYPE getType() {
		return type;
	}

	public CreatedGuideMark setType(GUIDEMARK_TYPE type) {
		this.type = type;
		return this;
	}

	public CreatedGuideMark setType(String type) {
		// Matching on the label is case-sensitive: "qrcode" gives CODE and "Image" gives PICTURE,
		// but "image" matches nothing. An unmatched value is logged and the previous type stays.
		for (GUIDEMARK_TYPE gtype : GUIDEMARK_TYPE.values()) {
			if (gtype.toString().equals(type)) {
				this.type = gtype;
				return this;
			}
		}
		Log.wtf(TAG, "unknwon guidemark error: '" + type + "'");
		return this;
	}

	public int getIdOnServer() {
		return idOnServer;
	}

	public CreatedGuideMark setIdOnServer(int idOnServer) {
		this.idOnServer = idOnServer;
		return this;
	}

	public int getInternalId() {
		return internalId;
	}

	public CreatedGuideMark setInternalId(int internalId) {
		this.internalId = internalId;
		return this;
	}

	public String getDescription() {
		// The stored text "no description" reads back as an empty string; any other value, null
		// included, passes through unchanged.
		return "no description".equals(description) ? "" : description;
	}

	public CreatedGuideMark setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override public String toString() {
		return "CreatedGuideMark [value=" + value + ", type=" + type
				+ ", idOnServer=" + idOnServer
				+ ", internalId=" + internalId
				+ ", description=" + description
				+ "]";
	}

	public int getPointIdOnServer() {
		return pointIdOnServer;
	}

	public int getMapIdOnServer() {
		return mapIdOnServer;
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public void setNumComments(String numComments) {
		// Any value that does not parse, such as "abc", "" or null, sets the count to 0, while
		// "12" sets it to 12.
		try {
			setNumComments(Integer.parseInt(numComments));
		} catch (Exception ex) {
			setNumComments(0);
		}
	}
	
	public CreatedGuideMark setPointAndMapIdOnServer(int pointIdOnServer, int mapIdOnServer) {
		this.pointIdOnServer = pointIdOnServer;
		this.mapIdOnServer = mapIdOnServer;
		return this;
	}
	
	public CreatedGuideMark setPointIdOnServer(int pointIdOnServer) {
		this.pointIdOnServer = pointIdOnServer;
		return this;
	}

	/**
	 * Two marks are equal when their internalId values match, whatever their other fields hold,
	 * which agrees with hashCode.
	 */
	@Override public boolean equals(Object o) {
		boolean result = false;
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (o instanceof CreatedGuideMark) {
			CreatedGuideMark c = (CreatedGuideMark) o;
			return
					!(c.getInternalId() != this.internalId);
		}

		return result;
	}

	@Override public int hashCode() {
		return internalId;
	}

}
