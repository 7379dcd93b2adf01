/*
 * Lets the user edit their profile tags in an AddTagsFragment. The tags are first seeded from the
 * comma-separated BUNDLE_TAGS extra, then from the user's "tags" attribute fetched through WSUser.
 * When the fragment reports it is ready, the activity adds suggestions, shows a loading sign and
 * merges each attribute response on the UI thread, with tagsStr holding the last tag string
 * applied. Save joins the fragment's tags with commas, sends them as the "Tags" attribute and
 * returns them under RESULTCODE_EDITTED. When opened from the login flow, cancel is hidden and
 * save reads "next".
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSUser;
import com.caldarel.modules.login.AddTagsFragment;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

public class AddProfileTagsActivity extends FragmentActivity {

    private AddTagsFragment fragment;
    public static final String BUNDLE_EXTRA_FROM_LOGIN_FLOW = "BUNDLE_EXTRA_FROM_LOGIN_FLOW";
    public static final int RESULTCODE_EDITTED = 13192;
    public static final String INTENT_DATA_NEW_TAGS = "INTENT_DATA_NEW_TAGS";
    public static final String BUNDLE_TAGS = "BUNDLE_TAGS";
    /**
     * Gives the anonymous listeners and runnables the activity as a context and access to tagsStr.
     */
    private final AddProfileTagsActivity this_ = this;
    /**
     * Last comma-separated tag string pushed into the fragment; each response is compared with it
     * so an identical value does not reset the fragment.
     */
    private String tagsStr;
    private static final String TAG = "AddProfileTagsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_tags);

        Button saveButton = (Button) findViewById(R.id.saveButton);
        View cancelButton = findViewById(R.id.cancelButton);
        // Only the presence of the extra matters; its value is never read.
        boolean fromLogin = getIntent().hasExtra(BUNDLE_EXTRA_FROM_LOGIN_FLOW);
        cancelButton.setVisibility(fromLogin? View.INVISIBLE: View.VISIBLE); //in the login flow, the user cannot go back
        if(fromLogin) saveButton.setText(R.string.next);
        saveButton.setOnClickListener(saveClickedListener);
        cancelButton.setOnClickListener(cancelClickedListener);

        fragment = new AddTagsFragment();
        // Registered before the transaction below commits, so everything that fills the fragment
        // waits for onFragmentReady.
        fragment.setCallback(new AddTagsFragment.AddTagsCallback() {
            @Override
            public void onFragmentReady() {
                fragment.addTagSuggestionsGroup(this_, "Suggested tags", "Entrepreneur", "Event Planner", "Speaker", "Teacher", "Jobseeker", "Investor",
                        "Barman", "Chef", "Startup", "Steward", "Personal Trainer", "CEO", "Software", "CTO", "Business", "Analytics", "Metrics",
                        "Graphic Designer", "Tutor", "Chauffeur", "Taxi", "Car Pool", "Security","Photographer", "Financial Advisor", "Insurance", "Used Goods", "Web Designer", "Accountant", "Salesman");
                fragment.showLoadingTags(); //show loading sign until we get the server answer about the existing tags

                String tagsFromIntent;
                // For example, "CEO,Chef" seeds two tags and becomes the baseline tagsStr; split
                // does not trim, so "CEO, Chef" yields " Chef" with a leading space.
                if((tagsFromIntent = getIntent().getStringExtra(BUNDLE_TAGS))!=null)
                {
                    this_.tagsStr = tagsFromIntent;
                    fragment.setInitialTags(tagsFromIntent.split(","));
                }

                final LoginServiceImpl login = LoginAux.getLoginService(this_);
                // With no login service there is nothing to fetch, so loading ends and only the
                // intent's tags remain.
                if(login==null)
                {
                    fragment.hideLoadingTags();
                    return;
                }
                WSUser.getUserAttributes_w_cache(this_, login.getUserId(), new RestJsonCall.SimpleCommunicationListener()
                {
                    @Override
                    public void onSuccess(final Object response) {
                        super.onSuccess(response);
                        // Fragment updates are posted to the UI thread rather than made from the
                        // listener's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isFromCache() || !fragment.hasUserChangedSomething()) //prevents changes made by user in the UI to be erased by Initial cached data (which is dirty in this matter)
                                {
                                    WSUser._UserAttributes[] attr = (WSUser._UserAttributes[]) response;
                                    String tagsStr = null;
                                    // Takes the first attribute whose type is "tags" in any case
                                    // and whose value is non-null; if none matches, tagsStr stays
                                    // null and the fragment is left as is.
                                    for (WSUser._UserAttributes ua : attr)
                                        if (ua.type != null && ua.type.toLowerCase().equals("tags") && ua.value != null) {
                                            tagsStr = ua.value;
                                            break;
                                        }
                                    Log.v(TAG, "comparing tagStr=" + tagsStr + " with this_.tagStr=" + this_.tagsStr);
                                    // An unchanged string skips setInitialTags, so the same answer
                                    // arriving twice does not rebuild the tag list.
                                    if (tagsStr != null && !tagsStr.equals(this_.tagsStr))
                                    {
                                        Log.v(TAG, "tags have been changed");
                                        // A server answer applies whenever the outer check passed,
                                        // while a cached answer applies only if the intent brought
                                        // no tags.
                                        if (!isFromCache() || !getIntent().hasExtra(BUNDLE_TAGS))
                                        {
                                            //cached tags do not override the tags passed in by the opening activity
                                            this_.tagsStr = tagsStr;
                                            String[] tags = tagsStr.split(",");
                                            fragment.setInitialTags(tags);
                                        }
                                    }
                                    // Only a non-cached answer ends loading, so after a cached
                                    // answer the sign stays until the server replies.
                                    if(!isFromCache()) fragment.hideLoadingTags();
                                }
                                else
                                {
                                    // The user has edited and this is a server answer, so it is
                                    // dropped and only the loading sign is cleared.
                                    if(!isFromCache()) fragment.hideLoadingTags();
                                }
                            }
                        });
                    }
                });
            }
        });

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.tags_fragment_container, fragment);
        fragmentTransaction.commit();
    }

    private View.OnClickListener saveClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginServiceImpl login = LoginAux.getLoginService(this_);
            // Without a login service the click does nothing and the screen stays open.
            if(login!=null)
            {
                // For example, tags Chef and CEO become "Chef,CEO", the same format that
                // BUNDLE_TAGS is split on.
                String tags = TextUtils.join(",", fragment.getTags());
                Log.v(TAG, "tags=" + tags);

                // The update's result is not awaited; the activity finishes right after and
                // returns the tags it sent.
                WSUser.addAttribute(login.getUserId(), login.getToken(), "Tags", tags, new RestJsonCall.SimpleCommunicationListener());
                // Requests the user's attributes again with a null listener; nothing here uses the
                // result.
                WSUser.getUserAttributes_w_cache_only(this_, login.getUserId(), null);

                Intent intentResult = new Intent();
                intentResult.putExtra(INTENT_DATA_NEW_TAGS, tags);
                setResult(RESULTCODE_EDITTED, intentResult);
                finish();
            }
        }
    };

    private View.OnClickListener cancelClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
