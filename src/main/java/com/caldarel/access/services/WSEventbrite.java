package com.caldarel.access.services;

import java.io.Serializable;

/**
 * Data of tickets sold through Eventbrite, as shown on an event's page.
 */
public class WSEventbrite {

	/**
	 * A ticket class: its name, whether it is free, and otherwise its price as text.
	 */
	public static class _Data_ticket_classes implements Serializable {
		public String name;
		public boolean free;
		public _Data_cost cost;
	}

	public static class _Data_cost implements Serializable {
		/**
		 * The price as shown, e.g. "$10.00".
		 */
		public String display;
	}
}
