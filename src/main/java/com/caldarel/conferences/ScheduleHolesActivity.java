/*
 * Program screen under another class name, with no behavior of its own.
 */
package com.caldarel.conferences;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_program)
public class ScheduleHolesActivity extends ProgramActivity {
}
