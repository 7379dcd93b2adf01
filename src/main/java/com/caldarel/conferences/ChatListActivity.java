package com.caldarel.conferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.services.WSChat;
import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSNotification;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.socket.OnlineUsersManager;
import com.caldarel.socket.TextMessage;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.gone;
import static com.caldarel.statics.access.CommonAuxiliary.visible;

@EActivity(R.layout.activity_chat_list)
public class ChatListActivity extends EZDrawerActivity {
    private static final String TAG = "ChatListActivity";
    @ViewById
    PullToRefreshListView plv;
    @ViewById
    View emptyListview;
    @ViewById
    TextView titleTV;
    @ViewById
    TopSearchView topSearchView;
    private ChatListActivity this_ = this;
    private _Adapter adapter;
    private ListView lv;
    private LoginServiceImpl login;

    protected RestJsonCall.SimpleCommunicationListener defaultListener = new RestJsonCall.SimpleCommunicationListener() {
        @Override
        public void onUnableToConnect() {
            onFailure();
        }

        @Override
        public void onSuccess(Object response) {
            super.onSuccess(response);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isFromCache())
                        plv.finishRefresh();

                    lv.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onFailure() {
            super.onFailure();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    plv.finishRefresh();
                    lv.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onCommunicationStarted() {
            super.onCommunicationStarted();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv.setVisibility(View.INVISIBLE);
                }
            });
        }
    };
    private AdapterView.OnItemClickListener adapterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent int_ = new Intent(this_, ChatActivity_.class);
            int_.putExtra("BUNDLE_FRIEND_ID", (int) lv.getAdapter().getItemId(position));
            startActivity(int_);
        }
    };
    private BroadcastReceiver chatMessageListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TextMessage.Received item = (TextMessage.Received) intent.getSerializableExtra("BUNDLE_ITEM");
            adapter.chatMessagereReceived(item);
        }

    };

    @Override
    protected void onOffStatusChanged(TextMessage.OnOffStatus message) {
        super.onOffStatusChanged(message);
        if (!$CancelLifeCycle$)
            adapter.updateOnOffStatus(message);
    }

    @AfterViews
    void init() {
        requireLogin(getString(R.string.session_expired));
        if ($CancelLifeCycle$) return;

        lv = plv.getListView();

        login = LoginAux.getLoginService(this);
        adapter = new _Adapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(adapterListener);

        Animation anim1 = AnimationUtils.loadAnimation(this_, R.anim.slide_up);
        anim1.setDuration(150);
        anim1.setInterpolator(new DecelerateInterpolator());
        LayoutAnimationController c = new LayoutAnimationController(anim1);
        lv.setLayoutAnimation(c);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(chatMessageListener, new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(chatMessageListener, new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED"));

        plv.setPullToRefereshAction(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });

        WSNotification.resetByType(login.getUserId(), login.getToken(), -1, WSNotification.NOTIFICATION_TYPE.chat, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        requireLogin(getString(R.string.session_expired));
        if ($CancelLifeCycle$) return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ($CancelLifeCycle$) return;
        unregisterReceiver(chatMessageListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ($CancelLifeCycle$) return;

        plv.startRefresh();

        topSearchView.hideSearch();
        topSearchView.setListener(new TopSearchView.SearchListener() {

            @Override
            public void onSearchShown() {
                try {
                    Log.v("ChatListActivity", "onSearchShown");
                    topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    gone(titleTV);
                    lv.setOnItemClickListener(adapterListener);
                }
                catch(Exception e){e.printStackTrace();}
            }

            @Override
            public void onSearchHidden() {
                Log.v("ChatListActivity", "onSearchHidden");
                topSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                visible(titleTV);
                adapter.getFilter().filter(null);
                adapter.getFilter().filter(null);
                lv.setOnItemClickListener(adapterListener);
            }

            @Override
            public void onFilterChanged(String oldFilter, String newFilter) {
                Log.v("ChatListActivity", "onFilterChanged");
                try {
                    adapter.getFilter().filter(newFilter);
                }
                catch(Exception e){e.printStackTrace();}
            }
        });
    }

    private void update() {
        WSChat.getActiveMessages_w_cache(this_, login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener(defaultListener) {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                final List<WSChat._Data> res = (List<WSChat._Data>) response;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.w("ChatListActivity", "#onsuccess: " + isFromCache());

                        adapter.updateData(res);
                    }
                });
            }

            @Override
            public void onFailure() {
                super.onFailure();
                Log.w("ChatListActivity", "#hide search from failure");
            }

            @Override
            public void onUnableToConnect() {
                onFailure();
            }
        });
    }

    public void addButtonClicked(View v) {
        Log.i("ChatListActivity", "addButtonClicked");
    }

    @Click
    void backButton() {
        finish();
    }

    private class _Adapter extends BaseAdapter implements Filterable {

        private List<WSChat._Data> allTalks = new ArrayList<WSChat._Data>();
        private List<WSChat._Data> talks = new ArrayList<WSChat._Data>();
        private Filter filter;

        public _Adapter() {
            talks = new ArrayList<WSChat._Data>(talks);
            allTalks = new ArrayList<WSChat._Data>(talks);
        }

        public void updateData(final List<WSChat._Data> data) {
            OnlineUsersManager.load_async(this_, new CacheUtils.Callback() {

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            allTalks = new ArrayList<WSChat._Data>(data);
                            talks = new ArrayList<WSChat._Data>(data);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onActionStart() {
                }

                @Override
                public void onActionFinished(final Object result) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Type typeOfMap = new TypeToken<List<Integer>>() {
                                }.getType();
                                List<Integer> userIds = new Gson().fromJson(result.toString(), typeOfMap);
                                // a talk is online when the other participant is online
                                for (WSChat._Data contact : data)
                                    contact.isOnline = userIds.contains(contact.userSourceID == login.getUserId() ? contact.userDestinationID : contact.userSourceID);
                            } finally {
                                allTalks = new ArrayList<WSChat._Data>(data);
                                talks = new ArrayList<WSChat._Data>(data);
                                notifyDataSetChanged();
                            }

                        }
                    });
                }
            });
        }

        public void updateOnOffStatus(TextMessage.OnOffStatus message) {
            Log.v("ChatListActivity", message.sourceUsername + "is now " + message.value);
            for (WSChat._Data contact : allTalks)
                if ((contact.userSourceID != login.getUserId() ? contact.userSourceID : contact.userDestinationID) == message.sourceID) {
                    contact.isOnline = message.value == TextMessage.ON_OFF_STATUS_VALUE.online;
                    break;
                }
            for (WSChat._Data contact : talks)
                if ((contact.userSourceID != login.getUserId() ? contact.userSourceID : contact.userDestinationID) == message.sourceID) {
                    contact.isOnline = message.value == TextMessage.ON_OFF_STATUS_VALUE.online;
                    break;
                }
            notifyDataSetChanged();
        }

        public List<WSContacts._Data> getAllContacts() {
            List<WSContacts._Data> cts = new ArrayList<WSContacts._Data>();
            for (WSChat._Data d : allTalks)
                cts.add(new WSContacts._Data(d, login));
            return cts;
        }

        public void chatMessagereReceived(TextMessage.Received message) {
            for (int i = 0; i < allTalks.size(); i++) {
                WSChat._Data item = allTalks.get(i);
                if (message.getUserId() == (item.userSourceID == login.getUserId() ? item.userDestinationID : item.userSourceID)) {
                    item.newMessagesCount++;
                    item.message = message.getMessage();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return talks.size();
        }

        @Override
        public WSChat._Data getItem(int position) {
            return talks.get(position);
        }

        @Override
        public long getItemId(int position) {
            WSChat._Data item = getItem(position);
            return item.userSourceID == login.getUserId() ? item.userDestinationID : item.userSourceID;
        }

        @Override
        public View getView(int position, View convertView,
                            final ViewGroup parent) {
            Log.w("ChatListActivity", "Get view from adapter");

            WSChat._Data item = getItem(position);
            View v = View.inflate(parent.getContext(),
                    R.layout.chat_list_item, null);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView timeSpace = (TextView) v.findViewById(R.id.timeSpace);
            HexagonalImageView face = (HexagonalImageView) v.findViewById(R.id.face);
            View container = v.findViewById(R.id.container);
            ImageView onlineState = (ImageView) v.findViewById(R.id.lineStateIndicator);

            title.setText(item.username);

            int bgcolorResId = position % 2 != 0 ? R.color.white : R.color.white_grayed;

            if (item.newMessagesCount > 0) {
                bgcolorResId = R.color.blue_light;
                timeSpace.setTypeface(null, Typeface.BOLD);
            } else
                timeSpace.setTypeface(null, Typeface.NORMAL);

            container.setBackgroundColor(parent.getContext().getResources()
                    .getColor(bgcolorResId));

            String substring = item.message.replace("\n", " ").replace("\r", " ");

            if (substring.length() > 43)
                substring = substring.substring(0, 40) + "...";

            try {
                timeSpace.setText(substring);
            } catch (Exception e) {
                e.printStackTrace();
                timeSpace.setText(item.message);
            }

            if ($(item.isOnline) && item.isOnline)
                onlineState.setImageResource(R.drawable.online_circle);
            else
                onlineState.setImageResource(R.drawable.offline_circle);

            visible(onlineState);
            String urlpic = "https://images.example/default_user";
            if ($(item.getThumbnail()))
                urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
            face.setImage(Uri.parse(urlpic));

            return v;
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new _Filter();
            return filter;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        class _Filter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.v("ChatListActivity", "performFiltering: " + constraint);

                FilterResults results = new FilterResults();

                if (constraint == null || constraint.length() == 0) {
                    results.values = allTalks;
                    results.count = allTalks.size();
                } else {
                    List<WSChat._Data> talksResult = new ArrayList<WSChat._Data>();

                    for (WSChat._Data talk : allTalks)
                        if (talk.username.toLowerCase().contains(constraint.toString().toLowerCase()) || talk.message.toLowerCase().contains(constraint.toString().toLowerCase()))
                            talksResult.add(talk);

                    results.values = talksResult;
                    results.count = talksResult.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.v("ChatListActivity", "publishResults: " + results.count);
                talks = (List<WSChat._Data>) results.values;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class _AdapterContacts extends BaseAdapter implements Filterable {

        private List<WSContacts._Data> my_contacts;
        private List<WSContacts._Data> all_my_contacts;
        private _Filter filter;
        private int colorIndex = 0;

        public _AdapterContacts() {
            my_contacts = new ArrayList<WSContacts._Data>();
            all_my_contacts = new ArrayList<WSContacts._Data>();
            if ($(getMap()))
                WSContacts.getFollowersAndMyContacts_w_cache(
                        this_, login.getUserId(), login.getToken(), getMap().id, true, new RestJsonCall.SimpleCommunicationListener() {
                            @Override
                            public void onSuccess(final Object response) {
                                super.onSuccess(response);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ($(response)) {
                                            updateData((List<WSContacts._Data>) response);
                                        }
                                    }
                                });
                            }
                        });
        }

        public void updateData(final List<WSContacts._Data> data) {
            OnlineUsersManager.load_async(this_, new CacheUtils.Callback() {

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            all_my_contacts = new ArrayList<WSContacts._Data>(data);
                            my_contacts = new ArrayList<WSContacts._Data>(all_my_contacts);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onActionStart() {
                }

                @Override
                public void onActionFinished(final Object result) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Type typeOfMap = new TypeToken<List<Integer>>() {
                                }.getType();
                                List<Integer> userIds = new Gson().fromJson(result.toString(), typeOfMap);
                                for (WSContacts._Data contact : data)
                                    contact.isOnline = userIds.contains(contact.friendID);
                            } finally {
                                all_my_contacts = new ArrayList<WSContacts._Data>(data);
                                my_contacts = new ArrayList<WSContacts._Data>(all_my_contacts);
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }

        public void setChatContactsIfNeed(List<WSContacts._Data> cts) {
            if (!$(getMap())) {
                updateData(cts);
            }
        }

        public void updateOnOffStatus(TextMessage.OnOffStatus message) {
            Log.v("ChatListActivity", message.sourceUsername + "is now " + message.value);
            for (WSContacts._Data contact : all_my_contacts)
                if (contact.friendID == message.sourceID) {
                    contact.isOnline = message.value == TextMessage.ON_OFF_STATUS_VALUE.online;
                    break;
                }
            for (WSContacts._Data contact : all_my_contacts)
                if (contact.friendID == message.sourceID) {
                    contact.isOnline = message.value == TextMessage.ON_OFF_STATUS_VALUE.online;
                    break;
                }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return my_contacts.size();
        }

        @Override
        public WSContacts._Data getItem(int position) {
            return my_contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).friendID;
        }

        @Override
        public View getView(int position, View convertView,
                            final ViewGroup parent) {
            int color = colorIndex % 2 == 0 ? R.color.white : R.color.white_grayed;
            WSContacts._Data item = getItem(position);
            Log.v("ChatListActivity", "getView for " + item.friendUsername);
            colorIndex++;
            View v = View.inflate(this_, R.layout.contacts_item, null);

            TextView name = (TextView) v.findViewById(R.id.name);
            HexagonalImageView face = (HexagonalImageView) v.findViewById(R.id.face);
            ImageView onlineState = (ImageView) v.findViewById(R.id.lineStateIndicator);

            v.setBackgroundColor(this_.getResources().getColor(color));

            name.setText(item.friendUsername);
            String urlpic = "https://images.example/default_user";
            if ($(item.getThumbnail()))
                urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
            Log.v("ChatListActivity", "Picture for " + item.friendUsername + " is " + urlpic);
            face.setImage(Uri.parse(urlpic));

            if ($(item.isOnline) && item.isOnline)
                onlineState.setImageResource(R.drawable.online_circle);
            else
                onlineState.setImageResource(R.drawable.offline_circle);

            visible(onlineState);
            return v;
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new _Filter();
            return filter;
        }

        class _Filter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.i("ChatListActivity", "performFiltering: " + constraint);

                FilterResults results = new FilterResults();

                if (constraint == null || constraint.length() == 0) {
                    results.values = all_my_contacts;
                    results.count = all_my_contacts.size();
                } else {
                    List<WSContacts._Data> contactsResult = new ArrayList<WSContacts._Data>();

                    for (WSContacts._Data conf : all_my_contacts)
                        if (conf.friendUsername.toLowerCase().contains(constraint.toString().toLowerCase()))
                            contactsResult.add(conf);

                    results.values = contactsResult;
                    results.count = contactsResult.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.v("ChatListActivity", "publishResults: " + results.count);
                my_contacts = (List<WSContacts._Data>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
