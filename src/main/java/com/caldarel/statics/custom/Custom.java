package com.caldarel.statics.custom;

/**
 * Constant variables enabling quick tweak of some options
 */
public class Custom {

	/**
	 * If true, the app will enable controls for editing events
	 */
	public static final boolean EVENT_EDITION_ENABLED = false;

	/**
	 * If true, the tag window upon login will be shown
	 */
	public static final boolean SHOW_PROFILE_TAGS_ON_LOGIN = false;

	/**
	 * As a compile-time constant, this value is inlined, so every class reading it must be
	 * recompiled after a change.
	 */
	public static final int TEST_RADIUS = 200;
}
