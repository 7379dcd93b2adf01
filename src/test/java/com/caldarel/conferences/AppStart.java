package com.caldarel.conferences;

import android.app.Activity;
import android.content.Intent;

import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher (or the activity given with -Dactivity=..., extras with
 * -Dextras=KEY=VALUE,...) against the back-end replacement and prints what the screen shows, one view a line.
 * Not part of the test run: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        String name = System.getProperty("activity", "com.caldarel.conferences.SplashScreenActivity_");
        if (!name.contains("."))
            name = "com.caldarel.conferences." + name;
        Intent intent = new Intent();
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
            if (value.matches("-?\\d+"))
                intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else
                intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        Activity shown = Host.start((Class<? extends Activity>) Class.forName(name), intent);
        Host.settle(Long.getLong("wait", 4000));
        for (Activity next; (next = Host.follow()) != null; ) {
            shown = next;
            Host.settle(Long.getLong("wait", 4000));
        }
        System.out.println("=== " + shown.getClass().getName());
        for (String line : Host.shownTexts(shown))
            System.out.println(line);
    }
}
