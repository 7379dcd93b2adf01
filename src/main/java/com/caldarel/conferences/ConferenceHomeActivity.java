/*
 * Shows the home screen for one conference map: a grid of eight hexagon tiles, each opening a
 * section, plus a cover image, a logo, the user's profile picture and a notes button. onCreate
 * binds the views and calls initIntent, which onNewIntent calls again. initIntent resolves the map
 * item, fades the screen in, staggers the tile animations and fires background requests.
 * Notification updates put badge counts on the tiles named by the index fields. A back press after
 * an automatic opening, when no section was opened, may ask whether to open the map again, and the
 * answer is stored in default shared preferences.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.caldarel.access.NotePadSingleton;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap.ATTRS;
import com.caldarel.access.services.WSMap.CATEGORY;
import com.caldarel.access.services.WSMap._Data_attributes;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.ProgramActivity.ACTIVITY_TYPE;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.HexagonView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.statics.data_structure.CreatedGuideMark.GUIDEMARK_TYPE;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ConferenceHomeActivity extends EZDrawerActivity {

    private static final String TAG = "ConferenceHomeActivity";

    /**
     * Anonymous listeners and runnables below use this field as the Context.
     */
    private ConferenceHomeActivity activity=this;

    private WSUser._Data user;
    private WSMap._Data item;

    /**
     * Static, so all instances share it; the no-argument constructor binds it to the looper of the
     * thread that initialises the class, where the delayed tile and fade runnables run.
     */
    private static final Handler handler = new Handler();

	/**
	 * Indices into hexs for the tiles that receive notification badges; indices 3, 6 and 7 have no
	 * name here.
	 */
	private int
	CONTACTS = 0,
	TIMELINE = 1,
	PROGRAM = 4,
	POLLS = 2,
	CHAT = 5;	
    

	/**
	 * Maps a tile index to the id of its notification, kept only while that tile's counter is
	 * positive.
	 */
	private SparseArray<Integer> notificationIDs=new SparseArray<Integer>();
    
    private static final int PROFILE_ACTIVITY=125;
    
    /**
     * Filled in onCreate from hex1 to hex8, so index i holds the view hex(i+1).
     */
    private HexagonView[] hexs=new HexagonView[8];
    
    private ImageView bgcover,title;
    private View bgoverlay;
    private View notesButton;

    private HexagonalImageView profilePic;
    
    /**
     * initIntent reads this from BUNDLE_NO_HOME_ANIMATION and then overwrites it with false. As a
     * result the cover is shown at full alpha at once, and the delayed cover fade is built but not
     * started.
     */
    private boolean playBgAnimation;

    private View titleContainer;
    
    /**
     * Snapshot of item.bought taken in initIntent, put back on the item that
     * loadMapDetailsListener loads in its place.
     */
    private boolean wasBought;

    /**
     * Disables the contacts, polls and chat tiles and tile 7, but does nothing when the inherited
     * $CancelLifeCycle$ flag is set.
     */
    @Override 
    protected void onInternetOff() {
    	super.onInternetOff();
    	if($CancelLifeCycle$){return;}
    	if (hexs.length >= 8) {
			hexs[CONTACTS].disable();
			hexs[POLLS].disable();
			hexs[CHAT].disable();
			hexs[7].disable();        	
		}
    }
    
    /**
     * Only tiles that were disabled are re-enabled, and each one replays its entry animation, so
     * tiles that were already enabled do not move.
     */
    @Override
    protected void onInternetOn() {
    	super.onInternetOn();
    	if($CancelLifeCycle$){return;}
    	for (int i=0; i<hexs.length; i++) {
    		if (!hexs[i].isEnabled()) {
    			hexs[i].enable();
    			animateHex(i);
    		}
    	}
    }
    
    
	/**
	 * The views must be bound before initIntent runs, because it sets alpha on them and loads
	 * images into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_hex);

        hexs[0]=(HexagonView)findViewById(R.id.hex1);
        hexs[1]=(HexagonView)findViewById(R.id.hex2);
        hexs[2]=(HexagonView)findViewById(R.id.hex3);
        hexs[3]=(HexagonView)findViewById(R.id.hex4);
        hexs[4]=(HexagonView)findViewById(R.id.hex5);
        hexs[5]=(HexagonView)findViewById(R.id.hex6);
        hexs[6]=(HexagonView)findViewById(R.id.hex7);
        hexs[7]=(HexagonView)findViewById(R.id.hex8);

        bgcover=(ImageView)findViewById(R.id.bgcover);    
        bgoverlay=findViewById(R.id.bgoverlay);
        
        title=(ImageView)findViewById(R.id.title);
        
        titleContainer=findViewById(R.id.titleContainer);
        notesButton=findViewById(R.id.notesButton);             

        profilePic=(HexagonalImageView)findViewById(R.id.profilePic);
                
        initIntent();
    }
	
	/**
	 * Holds the latest intent from onNewIntent. getIntent returns it when it passes the $ check,
	 * so later reads see the newest extras.
	 */
	Intent newIntent=null;
	
	@Override
	public Intent getIntent() {
		return ($(newIntent)) ? newIntent : super.getIntent();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	// newIntent is stored before initIntent runs so that initIntent reads the extras of the
    	// new intent.
    	super.onNewIntent(intent);
    	newIntent=intent;
    	initIntent();
    }

	/**
	 * Set from BUNDLE_AUTOMATICNOW_OPEN and read only by onBackPressed.
	 */
	private boolean openedAutomatically=false;

    /**
     * Runs on every creation and new intent. It resets the views, resolves the item and then
     * starts the animations and requests in order.
     */
    private void initIntent() {
		requireLogin(getString(R.string.session_expired));
    	if($CancelLifeCycle$){return;}       
        // Clears the images so that a reused activity does not show the previous map's cover, logo
        // or picture while the new ones load.
        resetViews();
        
        // The item comes from the intent extra and falls back to getMap() when the extra fails the
        // $ check.
        item = (WSMap._Data)getIntent().getSerializableExtra("BUNDLE_ITEM_DETAILS");
        if(!$(item)){
        	item = getMap();
        }

		LoginServiceImpl login = LoginAux.getLoginService(activity);
		// Passed a null listener, so this call does not use its result; wasBought below takes the
		// value of item.bought as it is at this point.
		WSMap.isMapBought_w_cache(activity, false, item.id, login.getUserId(), login.getToken(), null );
		wasBought = item.bought;
		        
		playBgAnimation=!getIntent().getBooleanExtra("BUNDLE_NO_HOME_ANIMATION",false);
		
		playBgAnimation = false;
		
		openedAutomatically=getIntent().getBooleanExtra("BUNDLE_AUTOMATICNOW_OPEN", false);
        
        // Every faded element starts transparent, and the animators below bring it to alpha 1.
        bgcover.setAlpha(0);
        bgoverlay.setAlpha(0);

        titleContainer.setAlpha(0);
        notesButton.setAlpha(0);
        
        if(!playBgAnimation){
            bgcover.setAlpha(1);
        }
        
		// The cover is cropped to the centre of a 300 by 300 resize, and only when the item has a
		// non-empty image URL.
		if($(item) && $(item.image) && item.image.length() > 0){
	      	Picasso.with(activity.getApplicationContext()).load(item.image).resize(300, 300).centerCrop().into(bgcover);
		}
		
        // load the logo
		String logo = WSMap.getLogo(item.atributes);
		Log.v(TAG,"logo: "+logo);
		if(!$(logo)){
			// With or without a logo, the title container ends up white in this block.
			titleContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
		}else{
	        Picasso.with(activity).load(logo).fit().centerInside().into(title,new Callback() {
	            @Override
	            public void onSuccess() {
	    			Log.v(TAG,"logo loaded OK");
	                titleContainer.setBackgroundColor(getResources().getColor(R.color.white));
	            }
	
	            @Override
	            public void onError() {
	    			Log.e(TAG,"logo ERROR loading");
	                titleContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
	            }
	        });
		}
      
      //Re animate the Hex. values
	  ObjectAnimator bg2Anim = ObjectAnimator.ofFloat(bgoverlay, "alpha", 0f, 1f);
      bg2Anim.setDuration(300);      
      bg2Anim.start();
      
      // Each tile is hidden and then animated after 100*i ms. Tile 0 starts at once and tile 7 at
      // 700 ms, and with 700 ms per animation the last tile settles near 1400 ms.
      for(int i=0;i<hexs.length;++i){
    	  hexs[i].setAlpha(0);
    	  final int hexIndex=i;
    	  handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					animateHex(hexIndex);
				}
    		  
    	  },100*i);
      }

      
      profilePic.setAlpha(0);
      
      // After 1100 ms, while the later tiles are still animating, the profile picture, title and
      // notes button fade in over 800 ms.
      handler.postDelayed(new Runnable() {				
			@Override
			public void run() {
			         ObjectAnimator profilePicAnim = ObjectAnimator.ofFloat(profilePic, "alpha", 0f, 1f);
			         profilePicAnim.setDuration(800);
			         profilePicAnim.start();
			
			         ObjectAnimator bg1Anim = ObjectAnimator.ofFloat(bgcover, "alpha", 0f, 1f);
			         bg1Anim.setDuration(800);
			         
			         if(playBgAnimation){bg1Anim.start();}
			         
			         ObjectAnimator titleAnim = ObjectAnimator.ofFloat(titleContainer, "alpha", 0f, 1f);
			         titleAnim.setDuration(800);
			         titleAnim.start();
			
			         ObjectAnimator notesAnim = ObjectAnimator.ofFloat(notesButton, "alpha", 0f, 1f);
			         notesAnim.setDuration(800);
			         notesAnim.start();
			}
		},1100);
       
      
      // A default picture is shown first and replaced by the user's thumbnail, or the default
      // again, when the user fetch succeeds.
      profilePic.setImage(Uri.parse("https://static.example/default_user_picture"));
      
      if(LoginAux.isSomeoneLogged(activity)){
    	  	WSUser.getUser_w_cache(activity,login.getUserId(),new SimpleCommunicationListener() {
  				@Override
  				public void onSuccess(final Object response){
  					super.onSuccess(response);
  					// Response handling is posted to the UI thread because it writes the user
  					// field and changes a view.
  					runOnUiThread(new Runnable() { public void run() {
  							user = (WSUser._Data)response;
  				            String urlpic=user.getThumbnail();
  				            if(!$(urlpic)){urlpic="https://static.example/default_user_picture";}
  				            profilePic.setImage(Uri.parse(urlpic));
  					}});					
  				}
            });
      }
      
      // These requests pass null or do-nothing listeners, so this class uses none of their
      // results.
      WSStore.getBoughtMapsOfCategory(activity, login, CATEGORY.CONFERENCE, new SimpleCommunicationListener());
      
      //Load program schedule singleton
      ProgramScheduleSingleton.getInstance(activity,getMap().id,null);
      //Load program guide marks
      WSGuidemarks.getGuideMarksMapType(activity, getMap().id, GUIDEMARK_TYPE.PICTURE.toString(),0,30, null);
      
      NotePadSingleton.getInstance();
      NotePadSingleton.pullFromServer_async(activity, getMap().id,null);

      //load the details for this map
      if(!($(item) && $(item.atributes))){
    	loadMapDetails();
      }
    }
    
    private void loadMapDetails(){
    	WSMap.getMapDetails_w_cache(activity, item.id, loadMapDetailsListener);
    }

    /**
     * On success it replaces item and the stored map with the response. It restores the bought
     * flag and, for a logo attribute, loads that logo into the title.
     */
    private CommunicationListener loadMapDetailsListener=new SimpleCommunicationListener(){

    	@Override
		public void onCommunicationStarted(){
		}
    	
		@Override
		public void onSuccess(final Object response){
			runOnUiThread(new Runnable(){public void run(){				
		        item = (WSMap._Data)response;
		        setMap(item);
		        
		        Log.v(TAG,"item:"+item);
		        Log.v(TAG,"item attr: "+item.atributes);
		        
		        //in case we just bought it and no details on it was loaded.
		        if(wasBought && $(item)){item.bought=wasBought;}
		        if($(item, item.atributes)){
		        	for(_Data_attributes attr : item.atributes){
		        		try{
		        		// valueOf throws for a type name that is not an ATTRS constant. The catch
		        		// is inside the loop, so one unknown attribute does not stop the others.
		        		ATTRS type = ATTRS.valueOf(attr.type);
		        		if($(type)){
			        		switch(type){
			        		case logo:
						        Picasso.with(activity).load(attr.value).fit().centerInside().into(title,new Callback() {
						            @Override
						            public void onSuccess() {
						    			Log.v(TAG,"logo loaded OK");
						                titleContainer.setBackgroundColor(getResources().getColor(R.color.white));
						            }
						            @Override
						            public void onError() {
						    			Log.e(TAG,"logo ERROR loading");
						                // Unlike initIntent, a logo failure here leaves the title
						                // background transparent.
						                titleContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						            }
						        });
			        			break;
			        		default:
			        			//Nothing to do here
			        			break;
			        		}
		        		}
		        		}catch(Exception e){ e.printStackTrace();}
		        	}// end of for each attribute
		        }//end if attribute exists
			}});//end of runOnUi-Thread @ Run
		}	//end of on success
		
		@Override
		public void onFailure(){
			runOnUiThread(new Runnable(){public void run(){				
			}});//end of runOnUi-Thread @ Run
		}//end of onFailure.
		
		// A failed connection is handled the same way as any other failure.
		@Override
		public void onUnableToConnect(){
			onFailure();
		}
    };
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if($CancelLifeCycle$){return;}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if($CancelLifeCycle$){return;}
    }
    
    private void resetViews() {
        bgcover.setImageDrawable(null);
        title.setImageDrawable(null);
        profilePic.setImageDrawable(null);
	}

    /**
     * Badge ids are rebuilt from scratch on each update. index starts at -2 so that a type with no
     * tile changes no badge; for example, a chat notification with counter 3 sets tile 5's badge
     * to 3 and stores its id under key 5.
     */
    @Override
    void onNotificationUpdate(List<WSNotification._Data> notifs) {
    	super.onNotificationUpdate(notifs);
    	if($CancelLifeCycle$){return;}
		int index;
		notificationIDs.clear();
    	for (WSNotification._Data n : notifs) {
    		index=-2;
    		if ($(n.type)) {
    			switch (n.type) {
				case contact:
					index=CONTACTS;
					break;
				case chat:
					index=CHAT;
					break;
				case polls:
					index=POLLS;
					break;
				case program:
					index=PROGRAM;
					break;
				case timeline:
					index=TIMELINE;
					break;
				default:
					break;
    			}
    			if (index>=0) {
					hexs[index].setNotificationCount(n.counter);
					if(n.counter>0){
						notificationIDs.put(index, n.notifID);
					}else{
						// A zero counter clears the badge and removes that tile's id.
						notificationIDs.remove(index);
					}
				}
    			Log.v(TAG,"type: "+n.type+", count: "+n.counter);
    		}
    	}
    }
    
    /**
     * Moves the tile from its offset to its rest position while scaling it from 0 to 1 and fading
     * it in. The overshoot interpolator with tension 1 makes it pass slightly beyond full size
     * before settling.
     */
    public void animateHex(final int hexIndex) {    	
    	AnimatorSet anim1 = new AnimatorSet();
    	anim1.playTogether(
    			ObjectAnimator.ofFloat(hexs[hexIndex], "translationX", getTranslX(hexIndex), 0f),
    			ObjectAnimator.ofFloat(hexs[hexIndex], "translationY", getTranslY(hexIndex), 0f),
    			ObjectAnimator.ofFloat(hexs[hexIndex], "scaleX", 0f, 1f),
    			ObjectAnimator.ofFloat(hexs[hexIndex], "scaleY", 0f, 1f),
    			ObjectAnimator.ofFloat(hexs[hexIndex], "alpha", 0f, 1f)
    			);
    	anim1.setInterpolator(new OvershootInterpolator(1f));
    	anim1.setDuration(700);
    	anim1.start();
    }
    
    /**
     * Horizontal start offset in pixels, used as the translationX starting value: tiles 0, 4 and 5
     * come in from the left and all others from the right. For example, tile 4 starts at (-190,
     * 90).
     */
    private int getTranslX(int position){
		switch(position){
		case 0: 
		case 4:
		case 5:
			return -190;
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		default:
			return 190;
		}    	
    }

    /**
     * Vertical start offset: tiles 0 and 1 start above, tiles 2 and 5 start level, and every other
     * index starts below.
     */
    private int getTranslY(int position) {
		switch(position){
		case 0: //CONTACTS
		case 1: //TIMELINE
			return -90;
		case 2: //POLLS
		case 5: //CHAT
			return 0;
		case 3:
		case 4: //PROGRAM
		case 6:
		case 7:
		default:
			return 90;
		}    
	}
    
    public void openProgram(View v) {
        // Each section opener marks interest, so onBackPressed then skips the open-again dialog.
        userShownInterest = true;
    	open(v, ProgramActivity_.class);
    }

    public void openTimeline(View v) {
        userShownInterest = true;
    	open(v, TimelineActivity_.class);
    }

    public void openSchedule(View v) {
        userShownInterest = true;
        Log.v(TAG, "openSchedule for map: " + getMap());
        Intent intent = new Intent(this, Schedule2Activity_.class);
        intent.putExtra("BUNDLE_TYPE", ACTIVITY_TYPE.SCHEDULE);
        startActivity(intent);
    }
	
	/**
	 * Starts the profile for a result so that onActivityResult can pick up a changed picture under
	 * PROFILE_ACTIVITY.
	 */
	public void openProfile(View v){
        userShownInterest = true;
	    Intent intent=new Intent(this, Profile2Activity_.class);
	    intent.putExtra("BUNDLE_USER", user);
	    intent.putExtra("BUNDLE_ITEM_DETAILS", item);
	    startActivityForResult(intent, PROFILE_ACTIVITY);
	}
    
    public void openSpeaker(View v) {
        userShownInterest = true;
    	open(v, SpeakersActivity_.class);
    }

    public void openContacts(View v) {
        userShownInterest = true;
    	open(v, ContactsActivity_.class);
    }

    public void openPolls(View v) {
        userShownInterest = true;
    	open(v, PollsActivity_.class);
    }

    public void takePic(View v) {
        userShownInterest = true;
        post();
    }

    public void openChat(View v) {
        userShownInterest = true;
        open(v, ChatListActivity_.class);
    }

    /**
     * Starts the given class with a plain intent and carries no extras.
     */
    private void open(View v,Class<?> theclass) {
        Intent intent = new Intent(this, theclass);
        startActivity(intent);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
    	if($CancelLifeCycle$){return;}
	}

    //Receive profile picture (if changed)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the view and the cached user take the returned file path, but only for this request
		// code together with result code RESULT_CODE_PROFILE_PIC_CHANCHED.
		if(requestCode==PROFILE_ACTIVITY && resultCode==Profile2Activity.RESULT_CODE_PROFILE_PIC_CHANCHED){
	        // The extra is a file path on the device, which is why the image is set from a File
	        // rather than a Uri.
	        String newpic=data.getStringExtra("BUNDLE_PROFILE_PATH");
	        profilePic.setImage(new File(newpic));
	        if($(user)){user.setPhoto(newpic);}
		}
	}

	public void goToStore(View v) {
		Intent intent = new Intent(this, StoreMainActivity.class);
		startActivity(intent);
	}
	
	public void openConferenceInfo(View v) {
		startActivity(new Intent(activity, StoreItemActivity.class));
	}

	public void backButtonClicked(View v) {
		finish();
	}

		
	public void openProceedings(View v) {
        userShownInterest = true;
    	open(v, ContentsActivity_.class);
	}

	public void notesButtonClicked(View v) {
        userShownInterest = true;
		Intent intent=new Intent(activity, NotePadActivity_.class);
		startActivity(intent);
	}

    private boolean userShownInterest=false;

    /**
     * The dialog appears only when the map was opened automatically, no section was opened and the
     * map id is not yet in SP_DONT_ALERT_MAPIDS.
     */
    @Override
    public void onBackPressed(){
		Log.v(TAG, "onBackPressed, userShownInterest=" + userShownInterest + " openedAutomatically=" + openedAutomatically);
        if(!userShownInterest && openedAutomatically){
        	final String mapsIdsDontShowDialogs = PreferenceManager.getDefaultSharedPreferences(activity).getString("SP_DONT_ALERT_MAPIDS", "");
            // The ids are stored as "-id-" tokens, so after ids 12 and 7 the value is "-12--7-".
            // Matching on "-7-" finds 7 only as a whole id and never inside 17.
            boolean showDialog=!(mapsIdsDontShowDialogs.contains("-"+getMap().id+"-"));
            Log.v(TAG, "Useless opening");
			if(showDialog){
        		new AlertDialog.Builder(activity)
            .setTitle(R.string.alert_open_again_title)
            .setMessage(R.string.alert_open_again_messages)
        .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				Editor edit = sp.edit();
				// Appends the map to the ids read before the dialog opened, so that this dialog is
				// not shown for the map again.
				edit.putString("SP_DONT_ALERT_MAPIDS", mapsIdsDontShowDialogs+"-"+getMap().id+"-");
				edit.commit();
                dialog.dismiss();
				finish();
            }
        })
        .setNegativeButton(R.string.yes_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				Editor edit = sp.edit();
				String mapsIdsNotToOpen = sp.getString("SP_DONT_OPEN_MAPIDS", "");
				// Appends the map to SP_DONT_OPEN_MAPIDS in the same token format; this class
				// writes that key but never reads it.
				edit.putString("SP_DONT_OPEN_MAPIDS", mapsIdsNotToOpen+"-"+getMap().id+"-");
				edit.commit();
                dialog.dismiss();
				finish();
            }
        })
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		}).show();
        	}else{
        		super.onBackPressed();
        	}
        	
        }else{
        	super.onBackPressed();
        }
    }

}
