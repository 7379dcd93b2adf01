/*
 * Rebuilds the pager's day tabs from a set of map entries, each a day key with its talks, writing
 * straight into the _Adapter's titles, dates and talks lists. It moves to page 0, clears every
 * list and adapterList, and refills them by activity type; then it notifies the adapter and
 * returns to the page that was shown. For PROGRAM each day lists all its talks, and the
 * empty-program view shows when the set is empty. For SCHEDULE the rows are starred talks and
 * holes, and EDIT_PROGRAM leaves no tabs.
 */
package com.caldarel.conferences;

import android.util.Log;
import android.view.View;

import com.caldarel.access.services.WSMap;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProgramTabsUpdate
						implements Runnable
{
	final ProgramActivity._Adapter adapter;
	/**
	 * Raw set; run casts each element to an entry of day key and talk list.
	 */
	final Set dayEntries;

	ProgramTabsUpdate(ProgramActivity._Adapter adapter, Set set)
	{
		super();
		this.adapter = adapter;
		dayEntries = set;
	}

	public void run()
	{
		// Loading indicators are turned off only for a non-empty set.
		if(CommonAuxiliary.$(dayEntries) && dayEntries.size() > 0)
		{
			adapter.activity.loadingx.setVisibility(View.GONE);
			adapter.activity.topSearchView.showLoading(false);
		}
		// The shown page is restored at the end; with fewer tabs, setCurrentItem clamps it to the
		// last one.
		int currentItem = adapter.activity.viewpager.getCurrentItem();
		adapter.activity.viewpager.setCurrentItem(0);
		adapter.activity.viewpager.removeAllViews();
		adapter.titles.clear();
		adapter.dates.clear();
		adapter.talks.clear();
		adapter.adapterList.clear();
		if(adapter.activity.activityType == ProgramActivity.ACTIVITY_TYPE.PROGRAM)
		{
			if(dayEntries.size() <= 0)
				CommonAuxiliary.visible(adapter.activity.emptyProgram);
			else
				CommonAuxiliary.invisible(adapter.activity.emptyProgram);
			for (Object dayEntry : dayEntries) {
				Map.Entry entry = (Map.Entry) dayEntry;
				// A day's tab is placed by its first talk's start, before the first tab with a
				// later date, otherwise at the end.
				int tabIndex = adapter.dates.size();
				List<WSMap.ProgramScheduleImpl> list = new LinkedList<WSMap.ProgramScheduleImpl>();
				for (WSMap._Data_program talk : (List<WSMap._Data_program>) entry.getValue()) {
					list.add(talk);
					if (list.size() == 1) {
						tabIndex = adapter.dates.size();
						for (int i = 0; i < adapter.dates.size(); i++) {
							if (talk.startEvent.before(adapter.dates.get(i))) {
								tabIndex = i;
								break;
							}
						}
						adapter.dates.add(tabIndex, talk.startEvent);
					}
				}
				adapter.titles.add(tabIndex, (String) entry.getKey());
				adapter.talks.add(tabIndex, list);
			}
		} else
		if(adapter.activity.activityType == ProgramActivity.ACTIVITY_TYPE.SCHEDULE)
		{
			// Schedule view: starred talks are listed, and the unstarred talks between them are
			// grouped into holes. A talk that starts before the last starred talk ends is dropped.
			// This end time is reset at the start of each day's entry.
			for (Object dayEntry : dayEntries) {
				Map.Entry<String, List<WSMap._Data_program>> entry = (Map.Entry<String, List<WSMap._Data_program>>) dayEntry;
				Date ignoreAllStartsBefore = null;
				boolean firstTalkProcessed = false;
				List<WSMap.ProgramScheduleImpl> schedule4day = new LinkedList<WSMap.ProgramScheduleImpl>();
				WSMap.ScheduleHole hole = new WSMap.ScheduleHole();
				int tabIndex = adapter.dates.size();
				for (WSMap._Data_program talk : entry.getValue()) {
					if (talk.starred) {
						if (hole.size() > 0) {
							hole.setToDate(talk.startEvent);
							WSMap.ScheduleHole holeClean = new WSMap.ScheduleHole();
							for (WSMap._Data_program t : hole.getTalks()) {
								// A hole keeps talks that end at or before the starred talk's
								// start; e.g. for a star at 11:00, a 10:00 to 11:00 talk stays and
								// a 10:30 to 11:30 one is left out.
								if (!CommonAuxiliary.$(t.endEvent, talk.startEvent) || t.endEvent.before(talk.startEvent) || t.endEvent.equals(talk.startEvent))
									holeClean.add(t);
							}
							schedule4day.add(holeClean);
							hole = new WSMap.ScheduleHole();
						}
						schedule4day.add(talk);
						// Example: after a star from 10:00 to 11:00, an unstarred talk at 10:30 is
						// dropped and one at 11:00 goes into the next hole.
						ignoreAllStartsBefore = talk.endEvent;
					} else if(ignoreAllStartsBefore == null || !ignoreAllStartsBefore.after(talk.startEvent))
						hole.add(talk);
					if(!firstTalkProcessed) {
						firstTalkProcessed = true;
						tabIndex = adapter.dates.size();
						for(int i = 0; i < adapter.dates.size(); i++)
							if(talk.startEvent.before(adapter.dates.get(i))) {
								tabIndex = i;
								break;
							}
						adapter.dates.add(tabIndex, talk.startEvent);
					}
				}
				// Unstarred talks after the last starred one form a final hole with no end time.
				if(hole.size() > 0)
					schedule4day.add(hole);
				adapter.titles.add(tabIndex, entry.getKey());
				adapter.talks.add(tabIndex, schedule4day);
			}
		}
		Log.i("ProgramActivity", "notifyDataSetChanged on new maps");
		// Removes every page and, with POSITION_NONE, rebuilds them from the refilled lists.
		adapter.notifyDataSetChanged();
		adapter.activity.viewpager.setCurrentItem(currentItem);
		adapter.activity.viewpager.setVisibility(View.VISIBLE);
	}
}
