/*
 * Hosts the invite and users admin fragments and links a back button to the users fragment's edit
 * mode. The callback shows usersModerationBackButton when a user's edit view appears and hides it
 * on the main view, and clicking the button calls closeEdit.
 */
package com.caldarel.conferences;

import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_admin_users2)
public class AdminUsersActivity extends EZDrawerActivity {

    private static final String TAG = "AdminUsersActivity";
    private AdminUsersActivity this_ = this;
    @FragmentById AdminInviteFragment inviteAdminFragment;
    @FragmentById AdminUsersFragment usersAdminFragment;
    @ViewById View usersModerationBackButton;

    @AfterViews
    void init() {
        // Registered in the AfterViews step, after the fragment fields are injected.
        usersAdminFragment.setCallback(new AdminUsersFragment.Callback() {
            @Override
            public void onUserEditViewShown() {
                usersModerationBackButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMainViewShown() {
                usersModerationBackButton.setVisibility(View.GONE);
            }
        });
    }

    @Click
    void usersModerationBackButtonClicked() {
        usersAdminFragment.closeEdit();
    }
}
