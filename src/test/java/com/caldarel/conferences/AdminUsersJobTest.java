/*
 * Tests the user administration screens on the seeded server. Helpers open the users screen as a
 * given user, confirm the latest dialog, and read the event's roles and buyers straight from the
 * server. Each role or access change is checked three ways: the dialog's wording, the fragment's
 * shown role or list, and the server's answer through rolesOf321() or buyersOf321().
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUser;
import com.caldarel.socket.WSService;
import com.caldarel.statics.ui.EZProgressButton;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * AdminUsersActivity (the event's buyers with their roles; make admin, remove the role, revoke
 * access; invite by e-mail) and AdministrationActivity. Runs on a fresh server where bruno, carla and
 * david bought event 321 (ProfileJobTest.data()).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminUsersJobTest {

    /**
     * Restarts the back end with ProfileJobTest.data() on every call, so each test begins with the
     * same users and roles. It returns once bruno's admin row is shown, which means the list has
     * loaded.
     */
    static AdminUsersActivity open(String user, String pass) throws Exception {
        Backend.start(ProfileJobTest.data());
        Host.login(user, pass);
        AdminUsersActivity a = Host.start(AdminUsersActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        assertTrue(Host.settleUntil(10000, () -> Host.shownTexts(a).contains("@bruno - ADMIN")));
        return a;
    }

    /** Confirms the dialog the last click opened. */
    static String confirm() {
        // The message is read before the positive button is clicked, and it is returned so callers
        // can assert the wording.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    static List<String> rolesOf321() {
        // Roles are flattened to username:role strings such as carla:admin, kept in the order the
        // server returns them.
        return ((List<WSUser._Data_roles>) Host.reply(l -> WSUser.getUserRoles(321, l))).stream().map(r -> r.username + ":" + r.role)
                .collect(Collectors.toList());
    }

    static List<String> buyersOf321() {
        // Usernames of the event's buyers, in the order the server lists them.
        return ((List<WSStore._Data_users>) Host.reply(l -> WSStore.getBoughtUsersForMap(RuntimeEnvironment.getApplication(), 321, l)))
                .stream().map(u -> u.username).collect(Collectors.toList());
    }

    @Test
    public void theOwnerChangesRolesAndRevokesABuyer() throws Exception {
        AdminUsersActivity a = open("ana", "ana-pass-1");
        AdminUsersFragment f = a.usersAdminFragment;
        assertTrue(Host.shownTexts(a).containsAll(java.util.Arrays.asList("Carla Mendes", "@carla", "David Reis", "@david")));

        // Opening a row switches the fragment to its moderation view, where the back button
        // appears.
        Host.clickRow(ProfileJobTest.text(a, "@carla"));
        assertEquals(View.VISIBLE, a.usersModerationBackButton.getVisibility());
        assertEquals("NORMAL", f.e_role.getText().toString());
        f.roleBT.performClick();
        // Carla starts as NORMAL, so the role button offers ADMIN.
        assertEquals("Change the role of @carla to ADMIN?", confirm());
        assertTrue(Host.settleUntil(10000, () -> "ADMIN".equals(f.e_role.getText().toString())));
        assertTrue(rolesOf321().contains("carla:admin"));
        // and back: the role just made is removed
        f.roleBT.performClick();
        assertEquals("Change the role of @carla to NORMAL?", confirm());
        assertTrue(Host.settleUntil(10000, () -> "NORMAL".equals(f.e_role.getText().toString())));
        // Removing that role leaves only the seeded ones: owner ana and admin bruno.
        assertEquals("[ana:owner, bruno:admin]", rolesOf321().toString());
        a.usersModerationBackButton.performClick();
        assertEquals(View.VISIBLE, f.lv.getVisibility());

        // an admin the server lists loses the role
        Host.clickRow(ProfileJobTest.text(a, "@bruno - ADMIN"));
        f.roleBT.performClick();
        confirm();
        assertTrue(Host.settleUntil(10000, () -> "NORMAL".equals(f.e_role.getText().toString())));
        // Bruno's seeded admin role is gone as well, leaving only the owner.
        assertEquals("[ana:owner]", rolesOf321().toString());
        a.usersModerationBackButton.performClick();

        // revoke david's access
        Host.clickRow(ProfileJobTest.text(a, "@david"));
        f.e_removeBT.performClick();
        assertEquals("Remove David Reis (@david) from Sample Events Summit?", confirm());
        // After the revoke, the fragment returns to its list view on its own.
        assertTrue(Host.settleUntil(5000, () -> f.lv.getVisibility() == View.VISIBLE));
        // The buyer list is polled until david is gone, since the server may lag the UI.
        assertTrue(Host.settleUntil(10000, () -> !buyersOf321().contains("david")));
        assertEquals("[bruno, carla]", buyersOf321().toString());
        assertFalse(Host.shownTexts(a).contains("@david"));
    }

    @Test
    public void anAdminCanNotChangeRolesButInvites() throws Exception {
        AdminUsersActivity a = open("bruno", "bruno-pass-2");
        AdminUsersFragment f = a.usersAdminFragment;
        Host.clickRow(ProfileJobTest.text(a, "@carla"));
        // An admin sees the no-permissions text in place of the role button.
        assertTrue(Host.settleUntil(5000, () -> f.e_role_no_permissions.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, f.roleBT.getVisibility());

        AdminInviteFragment invite = a.inviteAdminFragment;
        invite.i_email.setText("not an address");
        invite.i_sendButton.performClick();
        // Plain text fails the address check before anything is sent.
        assertEquals("Email is invalid", String.valueOf(invite.val_email.getError()));
        invite.i_email.setText("guest@mail.example");
        invite.i_sendButton.performClick();
        assertTrue(Host.settleUntil(10000, () -> invite.i_sendButton.getCurrentState() == EZProgressButton.STATE.SUCCESS));
        // A successful invite clears the field.
        assertEquals("", invite.i_email.getText().toString());
        // several addresses, as the send splits them, and a domain with a subdomain
        invite.i_email.setText("guest@mail.example, Host@events.mail.example");
        invite.i_sendButton.performClick();
        // Two comma-separated addresses, one on a subdomain, pass validation, so no error is set.
        assertEquals(null, invite.val_email.getError());
    }

    @Test
    public void administrationShowsTheUserCountsAndItsHexagonsOpenTheAdminScreens() throws Exception {
        Backend.start(ProfileJobTest.data());
        Host.login("ana", "ana-pass-1");
        WSService socket = (WSService) Host.runService(new Intent(RuntimeEnvironment.getApplication(), WSService.class));
        assertTrue(Host.settleUntil(15000, socket::isConnected));
        AdministrationActivity a = Host.start(AdministrationActivity.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        // The count is 3: bruno, carla and david bought event 321 in the seeded data.
        assertTrue(Host.settleUntil(10000, () -> "3".equals(((TextView) a.findViewById(R.id.totalUsersCounter)).getText().toString())));

        // Broadcast, Polls, Invite, Users
        int[] hexagons = {R.id.hex2, R.id.hex3, R.id.hex5, R.id.hex4};
        Class<?>[] opens = {AdminCommunicationActivity_.class, AdminCommunicationActivity_.class, AdminUsersActivity_.class, AdminUsersActivity_.class};
        // Each hexagon must start its screen with the same event, id 321, in BUNDLE_ITEM_DETAILS.
        // Broadcast and Polls share one activity, and so do Invite and Users.
        for (int i = 0; i < hexagons.length; i++) {
            a.findViewById(hexagons[i]).performClick();
            Intent next = Host.nextStarted();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            assertEquals(321, ((WSMap._Data) next.getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
        }
    }
}
