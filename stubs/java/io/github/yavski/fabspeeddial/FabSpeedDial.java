/*
 * Small replacement written for this project for the yavski FabSpeedDial (not served by any
 * package registry): a round "+" button that opens its menu as a column of item titles above it;
 * picking one closes the menu and reports the item to the MenuListener. The menu comes from the
 * XML attribute fabMenu (a menu resource; the attribute must be declared in the app's values).
 */
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class FabSpeedDial extends LinearLayout {

	public interface MenuListener {
		boolean onMenuItemSelected(MenuItem menuItem);
	}

	private static final int FAB_DP = 56;

	private final LinearLayout itemsContainer;

	private MenuListener menuListener;

	public FabSpeedDial(Context context) {
		this(context, null);
	}

	public FabSpeedDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.END);
		float density = context.getResources().getDisplayMetrics().density;

		itemsContainer = new LinearLayout(context);
		itemsContainer.setOrientation(VERTICAL);
		itemsContainer.setGravity(Gravity.END);
		itemsContainer.setVisibility(View.GONE);
		addView(itemsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		ImageButton fab = new ImageButton(context);
		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		round.setColor(0xFF2196F3);
		fab.setBackground(round);
		fab.setImageResource(android.R.drawable.ic_input_add);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemsContainer.setVisibility(itemsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		int size = (int) (FAB_DP * density);
		addView(fab, new LayoutParams(size, size));

		int menuRes = 0;
		if (attrs != null)
			for (int i = 0; i < attrs.getAttributeCount(); i++)
				if ("fabMenu".equals(attrs.getAttributeName(i)))
					menuRes = attrs.getAttributeResourceValue(i, 0);
		if (menuRes != 0) {
			// PopupMenu serves only to inflate the menu resource into a Menu; it is never shown.
			PopupMenu popupMenu = new PopupMenu(context, fab);
			popupMenu.inflate(menuRes);
			Menu menu = popupMenu.getMenu();
			int padding = (int) (8 * density);
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				if (!item.isVisible())
					continue;
				TextView label = new TextView(context);
				label.setText(item.getTitle());
				label.setPadding(padding, padding, padding, padding);
				label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemsContainer.setVisibility(View.GONE);
						if (menuListener != null)
							menuListener.onMenuItemSelected(item);
					}
				});
				itemsContainer.addView(label);
			}
		}
	}

	public void setMenuListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}
}
