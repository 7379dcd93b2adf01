/*
 * Shows a test layout. Pressing the menu key clears the program schedule singleton, requests
 * garbage collection and shows a toast; other keys get the default handling.
 */
package com.caldarel.conferences;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.caldarel.conferences.data.ProgramScheduleSingleton;

public class MemoryTestActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_test);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU){
            ProgramScheduleSingleton.clear();
            System.gc();
            Toast.makeText(MemoryTestActivity.this, "ProgramSingleton cleared & Garbage collector called", Toast.LENGTH_SHORT).show();
            // Returning true consumes the menu key, so the default menu handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
