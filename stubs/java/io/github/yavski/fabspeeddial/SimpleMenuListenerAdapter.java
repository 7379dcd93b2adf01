/*
 * Small replacement written for this project for the yavski FabSpeedDial (not served by any
 * package registry): a FabSpeedDial.MenuListener to subclass; picking an item does nothing here.
 */
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {

	@Override
	public boolean onMenuItemSelected(MenuItem menuItem) {
		return false;
	}
}
