/*
 * Closes the clicked dialog whatever button was pressed; the adapter given to the constructor is
 * only stored in a field.
 */
package com.caldarel.conferences;

import android.content.DialogInterface;

class DismissDialogClickListener
						implements DialogInterface.OnClickListener
{
	final ProgramActivity._Adapter adapter;

	DismissDialogClickListener(ProgramActivity._Adapter adapter)
	{
		super();
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
