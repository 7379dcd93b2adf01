/*
 * A one-on-one chat screen with a single friend. It sends text through a bound WSService and shows
 * incoming messages that arrive as local broadcasts. An inner adapter loads the conversation
 * history over REST and appends live messages after it. onCreate reads a server time offset and
 * marks the chat as open in the cache. The injected init method then binds the service, builds the
 * header, resolves friendID and only after that creates the adapter, because the adapter's
 * constructor fetches the talk for friendID. onDestroy unbinds the service, unregisters the
 * receiver and clears the open flag.
 */
package com.caldarel.conferences;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.services.WSChat;
import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.EmptyLayout;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.socket.TextMessage;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.activity_chat)
public class ChatActivity extends EZDrawerActivity
{

	// AndroidAnnotations injects these by matching the field name to a view id, so they are null
	// in onCreate and usable from init onward.
	@ViewById ViewGroup headerContainer;
	@ViewById ParallaxScollListView parallaxScrollListView;
	@ViewById EditText textET;

	private EmptyLayout emptyLayout;


	private LoginServiceImpl login;
	// Comes from the launching intent in init and is -1 when neither extra is present. It is the
	// send destination, the history key and the filter for incoming broadcasts.
	private int friendID;
	private TextView friendName;
	private final static String TAG = "ChatActivity";
	public static final String BUNDLE_FRIEND_ID = "BUNDLE_FRIEND_ID";
	private _Adapter adapter;
	private  ChatActivity activity = this;
	// Milliseconds added to dates by fixDate; the default of 0 leaves dates unchanged.
	private long serverOffsetTimestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		serverOffsetTimestamp = PreferenceManager.getDefaultSharedPreferences(activity).getLong("SP_SERVER_OFFSET", 0);


		Log.w(TAG, "ChatActivity opened");
		// Saves "true" asynchronously under ACTIVITY_CHAT_OPEN; onDestroy clears the same key, so
		// the entry exists only while this screen is alive.
		CacheUtils.save_async(activity, CacheUtils.WS_ID.ACTIVITY_CHAT_OPEN, new String[]{}, "true", null);
	}

	@AfterViews void init()
	{
		Log.v(TAG, "init");

		wsservice = new Intent(this, WSService.class);
		// Binding completes asynchronously: myService stays null until onServiceConnected runs,
		// and sendButton only logs an error if tapped before then.
		bindService(wsservice, serviceConnectionListener, Context.BIND_AUTO_CREATE);
		WSService.start(activity);

		View header = View.inflate(activity, R.layout.chat_header, null);
		ImageView headerbg = (ImageView)header.findViewById(R.id.headerbg);
		friendName = (TextView)header.findViewById(R.id.friendName);
		HexagonalImageView face = (HexagonalImageView)header.findViewById(R.id.face);


		View backButton = header.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		parallaxScrollListView.setParallaxImageView(headerbg);
		parallaxScrollListView.setEnabledParallax(false);
		parallaxScrollListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		emptyLayout = new EmptyLayout(activity, parallaxScrollListView);
		emptyLayout.setProgressVisible(false);
		emptyLayout.setStyle(EZLoadingView.STYLE.BLUE);

		headerContainer.addView(header);
		// Parallax stays disabled while the header is attached and laid out, then is switched on
		// 1.5 s later; any failure there is only printed.
		new Handler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					parallaxScrollListView.setViewsBounds(2);
					parallaxScrollListView.setEnabledParallax(true);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();

				}
			}
		}, 1500);

		// Always-scroll transcript mode plus stacking from the bottom keeps the newest row in view
		// as rows are appended at the end.
		parallaxScrollListView.setTranscriptMode(ParallaxScollListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		parallaxScrollListView.setStackFromBottom(true);

		Animation loadAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
		loadAnimation.setDuration(100);
		parallaxScrollListView.setLayoutAnimation(new LayoutAnimationController(loadAnimation));


		login = LoginAux.getLoginService(activity);
		CommonAuxiliary.check$("user is logged", login);

		// get data
		Intent thisIntent = getIntent();
		// The serialized user extra wins when present; otherwise the plain int extra is used,
		// defaulting to -1.
		WSContacts._Data destinator = (WSContacts._Data)thisIntent.getSerializableExtra("BUNDLE_USER_INFO");
		if(CommonAuxiliary.$(destinator))
			friendID = destinator.friendID;
		else
			friendID = thisIntent.getIntExtra(BUNDLE_FRIEND_ID, -1);


		// Must come after friendID is set, since the constructor immediately requests the history
		// for that id.
		adapter = new _Adapter();
		parallaxScrollListView.setAdapter(adapter);

		parallaxScrollListView.setSelector(android.R.color.transparent);

		// Hides the keyboard on any touch but returns false so the list still scrolls and handles
		// the event.
		parallaxScrollListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				CommonAuxiliary.hideKeyboard(activity);
				return false;
			}
		});

		// From Android 13 a receiver flag is accepted; RECEIVER_NOT_EXPORTED keeps other apps'
		// broadcasts out. Older versions lack that overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(chatMessageListener,
					new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED"),
					Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(chatMessageListener,
					new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED"));

		// Fills the header with the friend's profile only when a user with a positive id comes
		// back; without a thumbnail the fixed default picture is shown.
		WSUser.getUser(activity, friendID, new RestJsonCall.SimpleCommunicationListener()
		{
			@Override public void onSuccess(Object response)
			{
				super.onSuccess(response);
				WSUser._Data user = (WSUser._Data)response;
				if(CommonAuxiliary.$(user) && user.id > 0)
				{
					String urlpic = "https://images.example/default_user";
					if(CommonAuxiliary.$(user.getThumbnail()))
					{
						urlpic = CommonAuxiliary.fixProfilePicLink(user.getThumbnail());
					}

					// Produces two lines, for example "First Last" then "(@username)".
					friendName.setText(user.firstName+" "+user.lastName+"\n"+"(@"+user.username+")");
					Picasso.with(activity).load(urlpic).resize(200, 200).centerCrop().into(headerbg);
					face.setImage(Uri.parse(urlpic));
				}
			}
		});

		// reset all chat notifications
		WSNotification.resetByType(login.getUserId(), login.getToken(), -1, WSNotification.NOTIFICATION_TYPE.chat, null);
	}

	// Bound by AndroidAnnotations to the view whose id matches the method name.
	@Click
	public void sendButton()
	{
		String messageToSend = textET.getText().toString();
		// Whitespace-only input is rejected and left in the field.
		if(messageToSend.trim().length() <= 0)
			Log.v(TAG, "message is empty. nothing sent.");
		else if(CommonAuxiliary.$(myService))
		{
			// After handing the text to the service, a local copy with this user as source is
			// appended, so getView draws it as a sent bubble at once. The field is cleared only on
			// this path.
			myService.sendChatMessage(activity, friendID, messageToSend);
			WSChat._Data data = new WSChat._Data();
			data.message = messageToSend;
			data.userDestinationID = friendID;
			data.userSourceID = login.getUserId();
			adapter.add(data);
			textET.setText("");
		}
		else
			Log.e(TAG, "service not started");

	}

	private WSService myService;
	private boolean isBound;
	private Intent wsservice;
	// wsservice is set only in init, so unbinding is skipped if init never ran.
	@Override protected void onDestroy()
	{
		super.onDestroy();

		if(wsservice != null)
			unbindService(serviceConnectionListener);

		unregisterReceiver(chatMessageListener);

		Log.w(TAG, "closing chat activity");
		CacheUtils.clear_async(activity, CacheUtils.WS_ID.ACTIVITY_CHAT_OPEN, new String[]{}, null);
	}



	// Keeps the service instance from the binder for sendButton; a disconnect only clears isBound.
	private ServiceConnection serviceConnectionListener = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.v(TAG, "onServiceConnected");
			WSService._Binder b = (WSService._Binder)service;
			myService = b.getService();
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.v(TAG, "onServiceDisconnected");
			isBound = false;
		}
	};

	// Only messages whose sender is friendID are added; messages from other conversations are
	// ignored. Each is converted to the WSChat form and appended to the live list.
	private BroadcastReceiver chatMessageListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			TextMessage.Received item = (TextMessage.Received)intent.getSerializableExtra("BUNDLE_ITEM");
			if(item != null && item.getUserId() == friendID)
			{
				adapter.add(item.toWSChat());
			}
		}
	};

	// Rows are the history list followed by the live list. For example, with 3 history and 2 live
	// messages the count is 5, and position 3 maps to messages.get(0).
	private class _Adapter extends BaseAdapter
	{
		private List<WSChat._Data> prev_messages = new ArrayList<>();
		private List<WSChat._Data> messages = new ArrayList<>();
		/**
		 * Highest position already given an entry animation; rows at or below it are drawn without
		 * one.
		 */
		private int lastAnimatedIndex = -1;

		public _Adapter()
		{
			// The fetch runs from the constructor. Its result is applied on the UI thread because
			// update and emptyLayout touch views.
			WSChat.getTalk(login.getUserId(), login.getToken(), friendID, new RestJsonCall.SimpleCommunicationListener()
			{
				@Override
				public void onSuccess(Object response)
				{
					super.onSuccess(response);

					// This local shadows the live-list field: the fetched history goes to
					// prev_messages via update, and live messages already received stay after it.
					final List<WSChat._Data> messages = (List<WSChat._Data>)response;

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							update(messages);
							emptyLayout.hide();
						}
					});
				}

				@Override public void onCommunicationStarted()
				{
					super.onCommunicationStarted();
					emptyLayout.showLoading();
				}
			});
		}
		@Override
		public int getCount()
		{
			return messages.size() + prev_messages.size();
		}

		@Override
		public WSChat._Data getItem(int position)
		{
			return position < prev_messages.size()
					? prev_messages.get(position)
					: messages.get(position-prev_messages.size());
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			WSChat._Data msg = getItem(position);

			ViewGroup v;
			// The sender decides the bubble layout. convertView is ignored, so every row inflates
			// a new view.
			if(msg.userSourceID == login.getUserId())
				v = (ViewGroup)getMessageSentView(msg, (position == (getCount()-1)));
			else
				v = (ViewGroup)getMessageReceivedView(msg, (position == (getCount()-1)));

			// Only rows beyond those seen so far animate, so scrolling back up does not replay the
			// animation.
			if(position > lastAnimatedIndex)
			{
				Animation loadAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
				loadAnimation.setDuration(100);
				v.setLayoutAnimation(new LayoutAnimationController(loadAnimation));
			}

			lastAnimatedIndex = Math.max(position, lastAnimatedIndex);
			return v;

		}

		/**
		 * Name and photo are set inside a try, so a bad photo link still leaves the text visible.
		 */
		public View getMessageReceivedView(WSChat._Data message, boolean isLast)
		{
			View v = View.inflate(activity, R.layout.chat_item_other, null);
			TextView text = (TextView)v.findViewById(R.id.text);
			HexagonalImageView face = (HexagonalImageView)v.findViewById(R.id.face2);
			TextView name2 = (TextView)v.findViewById(R.id.name2);
			TextView view = (TextView)v.findViewById(R.id.time);
			text.setText(message.message);
			try
			{ name2.setText(message.username);
				face.setImage(Uri.parse(message.getPhoto()));}
			catch(Exception ex){ex.printStackTrace();}

			if(isLast)
			{
				try
				{
					Date date = message.date;
				} catch(Exception ex){
				}
			}

			return v;
		}
		public View getMessageSentView(WSChat._Data message,boolean isLast)
		{
			View v = View.inflate(activity, R.layout.chat_item_me, null);
			TextView text = (TextView)v.findViewById(R.id.text);
			text.setText(message.message);
			TextView view = (TextView)v.findViewById(R.id.time);
			if(isLast)
			{
				try
				{
					Date date = message.date;
				} catch(Exception ex){
				}
			}
			return v;
		}

		/**
		 * Replaces the history with a copy and marks all of it as already animated. For example,
		 * 10 messages set lastAnimatedIndex to 9, and an empty list sets it to -1.
		 */
		public void update(List<WSChat._Data> msgs)
		{
			this.prev_messages = new ArrayList<>(msgs);
			this.lastAnimatedIndex = prev_messages.size()-1;
			notifyDataSetChanged();
		}

		/**
		 * Appends at the tail, which the transcript mode keeps scrolled into view.
		 */
		public void add(WSChat._Data message)
		{
			this.messages.add(message);
			notifyDataSetChanged();
		}
	}

	// Shifts a date by serverOffsetTimestamp. For example, with an offset of 3000, a time t
	// becomes t+3000 ms. A null date throws a NullPointerException at getTime.
	private Date fixDate(Date date)
	{
		Log.v(TAG, "fixDate "+date+" w offset="+serverOffsetTimestamp+" => "+ new Date(date.getTime()+serverOffsetTimestamp));
		return new Date(date.getTime()+serverOffsetTimestamp);
	}
}
