/*
 * Shows the installed app's version name in bold and its version code in italics in parentheses on
 * the about screen, once the annotation framework has bound the label.
 */
package com.caldarel.conferences;

import android.content.pm.PackageInfo;
import android.text.Html;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends EZDrawerActivity
{
    @ViewById
    TextView versionLabel;

    @AfterViews
    void init()
    {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel.setText(Html.fromHtml("version: <b>" + pInfo.versionName + "</b> <i>" + "("+pInfo.versionCode+")"+"</i>"));
        }
        catch ( Exception e)
        {
            // A failed package lookup is only printed, so the label keeps whatever text the layout
            // gives it.
            e.printStackTrace();
        }
    }
}
