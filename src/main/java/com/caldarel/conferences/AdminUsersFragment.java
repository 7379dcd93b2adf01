/*
 * Shows the people who bought access to the map held by the hosting EZDrawerActivity, each paired
 * with a role, and lets the current user change roles or remove access. When views are injected,
 * init builds the adapter, which fires one request for the users and another for their roles and
 * merges them by userID as each arrives. A tap on a row stores it in selectedUser, fills the edit
 * panel, swaps the list for that panel and notifies the optional Callback. The role dialog and
 * e_removeBT both act on selectedUser. closeEdit swaps the list back.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.login.LoginAux;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import static com.caldarel.statics.access.CommonAuxiliary.$;

@EFragment(R.layout.activity_admin_users)
public class AdminUsersFragment extends Fragment {

    private static final String TAG = "AdminUsersFragment";

    private AdminUsersFragment fragment = this;

    @ViewById ListView lv;
    @ViewById EZLoadingView loading;

    /**
     * Edit panel fields, filled from the tapped row on every item click.
     */
    @ViewById TextView e_name, e_role, e_username;
    @ViewById View e_removeBT, e_role_no_permissions, e_edit_icon;

    @ViewById View userEditContainer, roleBT;
    /**
     * Set on each row tap and read later by the role dialog and by e_removeBT, so both act on
     * whichever user the panel last showed.
     */
    private WSStore._Data_users selectedUser;
    private Callback callback;

    /**
     * Created in init, not at construction, because its constructor needs getActivity() and the
     * injected loading view.
     */
    private _Adapter adapter;

    @AfterViews
    void init() {
        loading.setStyle(EZLoadingView.STYLE.BLUE);
        loading.setProgressVisible(false);

        adapter = new _Adapter();
        lv.setAdapter(adapter);
        // Stops the parent from intercepting the list's touch gestures, so an enclosing scroll
        // container does not take the list's scrolling; returning false lets the ListView handle
        // the event itself.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lv.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //Check roles for current user
        final WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
        // Asks for the current user's role on this map; only that result decides whether roleBT or
        // the no-permissions label is shown.
        WSUser.getRole(LoginAux.getLoginService(getActivity()), map.id, new RestJsonCall.CommunicationListener() {
            @Override
            public void onUnableToConnect() { onFailure(); }
            @Override
            public void onSuccess(Object response) {
                final WSUser._Data_roleID res = (WSUser._Data_roleID) response;
                // Only an exact match with the owner role ID shows roleBT; any other role ID shows
                // the no-permissions label instead. On failure the layout's own visibility stays.
                if (WSUser.ROLES.owner.getRoleID() == res.roleID) {
                    e_role_no_permissions.setVisibility(View.GONE);
                    roleBT.setVisibility(View.VISIBLE);
                } else {
                    e_role_no_permissions.setVisibility(View.VISIBLE);
                    roleBT.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFailure() {
                //do nothing
            }
            @Override
            public void onCommunicationStarted() {
            }
        });


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Captured so the roleBT listener can read the adapter entry again when clicked,
                // which picks up any updateRole made since the panel opened.
                final int thisPosition = position;
                Pair<WSStore._Data_users, WSUser._Data_roles> tmp = adapter.getItem(position);
                selectedUser = tmp.first;
                final WSUser._Data_roles role = tmp.second;

                e_name.setText(selectedUser.firstName + " " + selectedUser.lastName);
                e_username.setText("@" + selectedUser.username);
                // An owner row can't be removed or re-roled: the remove button is hidden and
                // roleBT is disabled. Rows with no role record count as non-owners here.
                if ($(role) && $(role.role) && role.role == WSUser.ROLES.owner) {
                    e_removeBT.setVisibility(View.GONE);
                    roleBT.setEnabled(false);
                } else {
                    e_removeBT.setVisibility(View.VISIBLE);
                    roleBT.setEnabled(true);
                }

                e_edit_icon.setVisibility(View.VISIBLE);
                // A row with no role record shows the localized "normal" label; otherwise it shows
                // the enum name in upper case, e.g. ADMIN.
                if ($(role) && $(role.role)) {
                    e_role.setText(role.role.name().toUpperCase());

                    if (role.role == WSUser.ROLES.owner) {
                        e_edit_icon.setVisibility(View.GONE);
                    }
                } else e_role.setText(R.string.normal);

                // Replaced on every row tap, so roleBT always acts on the row tapped most
                // recently.
                roleBT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pair<WSStore._Data_users, WSUser._Data_roles> tmp = adapter.getItem(thisPosition);
                        final WSUser._Data_roles role = tmp.second;

                        // Toggles between admin and normal. A current admin gets the "normal"
                        // string; any other role, or no role, gets "ADMIN". The same string is
                        // shown in the dialog and written into e_role on success.
                        final String newRole =
                                ($(role) && $(role.role) && role.role == WSUser.ROLES.admin) ?
                                        getString(R.string.normal) : WSUser.ROLES.admin.name().toUpperCase();

                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.promote_user, "@" + selectedUser.username, newRole))
                                .setTitle(R.string.change_user_role)
                                .setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        e_role.setText(R.string.wait_);
                                        e_role.setEnabled(false);
                                        // Held in a local so the async callbacks update the user
                                        // this change was made for, even if selectedUser changes
                                        // before the reply arrives.
                                        final WSStore._Data_users changedUser = selectedUser;

                                        // Demotion needs the existing record's userRoleID, which
                                        // only an admin row read from the roles map or built after
                                        // a promotion carries.
                                        if ($(role) && $(role.role) && role.role == WSUser.ROLES.admin) {
                                            Log.v(TAG, "removing from admin...");
                                            //role already exists in database - remove it
                                            WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
                                            WSUser.removeUserRoles(LoginAux.getLoginService(getActivity()), map.id, selectedUser.userID, role.userRoleID, new RestJsonCall.CommunicationListener() {
                                                @Override
                                                public void onUnableToConnect() { onFailure(); }
                                                @Override
                                                public void onSuccess(Object response) {
                                                    e_role.setText(newRole);
                                                    e_role.setEnabled(true);
                                                    // Storing null makes the row and any later dialog
                                                    // treat the user as having no role, so the next tap
                                                    // offers promotion.
                                                    adapter.updateRole(changedUser, null);
                                                }
                                                @Override
                                                public void onFailure() {
                                                    e_role.setText(R.string.error);
                                                }
                                                @Override
                                                public void onCommunicationStarted() { }
                                            });
                                        } else {
                                            Log.v(TAG, "promoting to admin...");
                                            //role doesn't exist yet, add it to database
                                            WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
                                            // Argument order here is user ID then map ID, the
                                            // reverse of removeUserRoles.
                                            WSUser.addUserRole(LoginAux.getLoginService(getActivity()), selectedUser.userID, map.id, 2, new RestJsonCall.CommunicationListener() {
                                                @Override
                                                public void onUnableToConnect() { onFailure(); }
                                                @Override
                                                public void onSuccess(Object response) {
                                                    WSUser._Data_roleID res = (WSUser._Data_roleID) response;

                                                    e_role.setText(newRole);
                                                    e_role.setEnabled(true);

                                                    // Builds a local role record from the returned ID,
                                                    // so a later demotion in this session has a
                                                    // userRoleID to send without reloading the roles.
                                                    final WSUser._Data_roles role = new WSUser._Data_roles();
                                                    role.userID = changedUser.userID;
                                                    role.username = changedUser.username;
                                                    role.role = WSUser.ROLES.admin;
                                                    role.userRoleID = res.roleID;
                                                    adapter.updateRole(changedUser, role);
                                                }
                                                @Override
                                                public void onFailure() {
                                                    e_role.setText(R.string.error);
                                                }
                                                @Override
                                                public void onCommunicationStarted() {
                                                }
                                            });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                });

                // Swaps the list for the edit panel; closeEdit does the reverse.
                userEditContainer.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                if ($(callback)) callback.onUserEditViewShown();
            }
        });

    }

    /**
     * Optional. Every notification is skipped while it is unset.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Lets the host react when the fragment switches between the edit panel and the list.
     */
    public static interface Callback {
        public void onUserEditViewShown();
        public void onMainViewShown();
    }

    /**
     * Keeps users and roles in separate collections joined by userID in getItem, so the two loads
     * can finish in either order.
     */
    private class _Adapter extends BaseAdapter {

        private List<WSStore._Data_users> users = new ArrayList<WSStore._Data_users>();
        /**
         * Keyed by userID, one record per user. A user with no entry has no role.
         */
        private SparseArray<WSUser._Data_roles> roles = new SparseArray<WSUser._Data_roles>();

        /**
         * Starts both loads at construction. The list stays empty until the users reply replaces
         * it, and rows show no role suffix until the roles reply fills the map.
         */
        public _Adapter() {
            final WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();

            //load all users
            WSStore.getBoughtUsersForMap(getActivity().getApplicationContext(), map.id, new RestJsonCall.CommunicationListener() {
                @Override
                public void onUnableToConnect() { onFailure(); }
                @Override
                public void onSuccess(Object response) {
                    // Copies the reply into a new list, so removeUser changes only this adapter's
                    // list.
                    users = new ArrayList<WSStore._Data_users>((List<WSStore._Data_users>) response);
                    loading.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
                @Override
                public void onFailure() {
                    // The loading view is hidden on both success and failure; on failure the list
                    // stays empty.
                    loading.setVisibility(View.GONE);
                }
                @Override
                public void onCommunicationStarted() {
                    loading.setVisibility(View.VISIBLE);
                }
            });

            //load the roles of the users
            WSUser.getUserRoles(map.id, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(Object response) {
                    final List<WSUser._Data_roles> rs = (List<WSUser._Data_roles>) response;
                    // The roles map and notifyDataSetChanged are touched on the UI thread, since
                    // the adapter's data must only change there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A later record for the same userID replaces an earlier one.
                            for (WSUser._Data_roles r : rs) {
                                roles.put(r.userID, r);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * A null role is stored as is and removes the user's role suffix.
         */
        public void updateRole(WSStore._Data_users user, WSUser._Data_roles role) {
            roles.put(user.userID, role);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Pair<WSStore._Data_users, WSUser._Data_roles> getItem(int position) {
            // The role half of the pair is null for users with no entry in the roles map.
            WSStore._Data_users user = users.get(position);
            WSUser._Data_roles role = roles.get(user.userID);
            return new Pair<WSStore._Data_users, WSUser._Data_roles>(user, role);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are the users' boughtID values.
            return getItem(position).first.boughtID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<WSStore._Data_users, WSUser._Data_roles> tmp = getItem(position);
            WSStore._Data_users item = tmp.first;
            WSUser._Data_roles role = tmp.second;

            // Each call inflates a new row.
            View v = View.inflate(getActivity().getApplicationContext(), R.layout.admin_users_list_item, null);
            TextView name = (TextView) v.findViewById(R.id.name),
                    username = (TextView) v.findViewById(R.id.username);

            name.setText(item.firstName + " " + item.lastName);
            // For example, an admin with username jdoe shows "@jdoe - ADMIN", and a user with no
            // role shows just "@jdoe".
            username.setText("@" + item.username +
                    (
                            ($(role) && $(role.role)) ?
                            (" - " + role.role.name().toUpperCase()) : ""));

            return v;
        }

        /**
         * Matches by equals on the user object, normally the same instance that getItem handed
         * out.
         */
        public void removeUser(WSStore._Data_users user) {
            users.remove(user);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes selectedUser's bought access after confirmation. The dialog text names the user and
     * the map title.
     */
    @Click
    void e_removeBT() {
        final WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.remove_user_warning, selectedUser.firstName + " " + selectedUser.lastName, selectedUser.username, map.title))
                .setTitle(R.string.removing_user_)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WSStore.removeBought(getActivity(),
                                LoginAux.getLoginService(getActivity()),
                                map.id,
                                selectedUser.boughtID,
                                new RestJsonCall.CommunicationListener() {
                                    @Override
                                    public void onUnableToConnect() {
                                        onFailure();
                                    }

                                    @Override
                                    public void onSuccess(Object response) {
                                        //do nothing
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Posted to the UI thread before the toast is made.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.error_during_action_try_again_later_, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    // The row is dropped and the panel closed as soon as the
                                    // request starts, not when it succeeds. A failure only shows a
                                    // toast and leaves the row out of this list.
                                    @Override
                                    public void onCommunicationStarted() {
                                        adapter.removeUser(selectedUser);
                                        closeEdit();
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Also called right after a removal starts, to return to the list.
     */
    public void closeEdit() {
        userEditContainer.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        if ($(callback)) {
            callback.onMainViewShown();
        }
    }
}
