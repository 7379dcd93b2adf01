/*
 * Shows one timeline entry's comments in a pull-to-refresh list, with the poster's face, the
 * poster details and an optional thumbnail in a header above it, and lets the signed-in user post
 * and delete comments. init reads the entry from the launching intent. It then installs the
 * refresh action, which fetches the comments and replaces the adapter's list, and registers a
 * layout listener that hides the header while the soft keyboard seems open. Posting adds the
 * comment to the adapter at once and takes it back out if the post fails. The count of comments
 * posted here goes back to the caller through the activity result. Deleting dims the row until the
 * server answers.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TimelineDetailsItem;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.ocpsoft.prettytime.PrettyTime;

@EActivity(R.layout.activity_timeline_item_comments)
public class TimelineItemComments extends EZDrawerActivity {
    /**
     * Result extra with the number of comments posted from this screen that have not been rolled
     * back.
     */
    public static final String BUNDLE_NUMBER_NEW_COMMENTS = "NUMBER_NEW_COMMENTS";
    public static final String BUNDLE_NUMBER_NEW_LIKES = "BUNDLE_NUMBER_NEW_LIKES";
    private static final String TAG = "TimelineItemComments";
    private WSGuidemarks._Data item;
    private _Adapter adapter;
    @ViewById PullToRefreshListView commentList;
    @ViewById EditText commentET;
    @ViewById TextView publishButton;
    @ViewById HexagonalImageView posterFace;
    @ViewById TextView posterDetails;
    @ViewById View root;
    @ViewById View header;
    @ViewById ImageView image;
    /**
     * Lets the anonymous listeners below reach the activity as a Context, where this would name
     * the listener itself.
     */
    private TimelineItemComments this_ = this;

    /**
     * Raised when a comment is sent and lowered when its post fails, so it counts only the posts
     * not known to have failed.
     */
    private int numberOfNewComments = 0;

    @AfterViews
    void init(){
        // The launching intent must carry the entry under "Timeline_BUNDLE_ITEM"; item is
        // dereferenced on the next line, so a missing extra throws here.
        item = (WSGuidemarks._Data)getIntent().getSerializableExtra("Timeline_BUNDLE_ITEM");
        if(CommonAuxiliary.$(item.userPhoto))posterFace.setImage(Uri.parse(item.userPhoto));
        posterDetails.setText(TimelineDetailsItem.posterText(item));

        // The thumbnail extra is optional; without it the image view keeps its layout default.
        Bitmap thumbnail = getIntent().getParcelableExtra("BUNDLE_THUMBNAIL");
        if(thumbnail!=null)image.setImageBitmap(thumbnail);

        adapter = new _Adapter();
        commentList.getListView().setAdapter(adapter);
        commentList.setPullToRefereshAction(new Runnable() {
            @Override
            public void run() {
                // Each callback ends the refresh, so the refresh indicator is cleared whatever the
                // outcome.
                WSGuidemarks.getCommentsForGuidemark(item.id,new RestJsonCall.SimpleCommunicationListener(){
                    @Override public void onSuccess(Object response){
                        super.onSuccess(response);
                        List<WSGuidemarks._Data_comment> res = (List<WSGuidemarks._Data_comment>) response;
                        // update replaces the whole list with a copy of the server's list, so
                        // local comments added since the last load are replaced by what the server
                        // returns.
                        adapter.update(res);
                        commentList.finishRefresh();
                        scrollToBottom();
                    }
                    @Override public void onFailure(){
                        super.onFailure();
                        commentList.finishRefresh();
                    }
                    @Override public void onUnableToConnect(){
                        super.onUnableToConnect();
                        commentList.finishRefresh();
                        // Only the no-connection case shows a message; a plain failure just ends
                        // the refresh.
                        Toast.makeText(this_, R.string.no_internet_access,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        commentList.startRefresh();

        // Removed again in onDestroy; it keeps keyboardOpen_aux and the header's visibility up to
        // date.
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        commentList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row closes the keyboard only when the layout listener last judged it
                // open.
                if(keyboardOpen_aux)CommonAuxiliary.hideKeyboard(this_);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /* clean up */
        try{
            // API 16 renamed the removal method, so older devices use the old name; any exception
            // here is printed and swallowed so teardown goes on.
            if(android.os.Build.VERSION.SDK_INT >= 16)root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            else root.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        }
        catch(Exception e){e.printStackTrace();}
    }

    @Click void backButton(){finish();}

    @Click void publishButton(){
        // The field is cleared only when the comment is sent, so text typed while offline is
        // kept.
        final String comment = ""+commentET.getText();
        // The text is not trimmed, so a field holding only a space is still sent; an empty field
        // does nothing.
        if(comment.length()>0) {
            // When offline, only a message is shown and the typed text stays in the field.
            if (!InternetAccessManager.isNetworkAvailable(this_)) {
                Toast.makeText(this_, R.string.no_internet_access,
                        Toast.LENGTH_SHORT).show();
            }else{
                commentET.setText("");
                // The comment appears in the list at once, before the server answers; the listener
                // below takes it back out if the post fails.
                adapter.addMyComment(comment);
                CommonAuxiliary.hideKeyboard(this_);
                numberOfNewComments++;
                // The result is set before the server answers, so leaving now already reports the
                // comment; the same Intent is updated again if the post fails.
                Intent intentResult = new Intent();
                intentResult.putExtra(BUNDLE_NUMBER_NEW_COMMENTS,numberOfNewComments);
                setResult(RESULT_OK,intentResult);
                WSGuidemarks.postComment(item.id,
                        LoginAux.getLoginService(this_),
                        comment, new RestJsonCall.CommunicationListener() {
                    @Override
                    public void onCommunicationStarted() {
                        /* noop */
                    }
                    @Override
                    public void onSuccess(Object response) {
                        /* noop */
                    }
                    @Override
                    public void onFailure() {
                        // Takes the local row out again; see removeMyComment for which row is
                        // chosen.
                        adapter.removeMyComment(comment);
                        numberOfNewComments--;
                        intentResult.putExtra(BUNDLE_NUMBER_NEW_COMMENTS,numberOfNewComments);
                        setResult(RESULT_OK,intentResult);
                        // The text comes back only if the field is still empty, so anything typed
                        // since the send is not overwritten.
                        if(commentET.length()==0)commentET.setText(comment);
                    }
                    @Override
                    public void onUnableToConnect() {
                        // A missing connection is handled exactly like a failed post.
                        onFailure();
                    }
                });
            }
        }
    }

    private void scrollToBottom(){
        Log.v(TAG, "scrollToBottom");
        // Posted to the list view so the selection runs after the list has laid out the data just
        // changed.
        commentList.getListView().post(new Runnable() {
            @Override
            public void run() {
                commentList.getListView().setSelection(adapter.getCount() - 1);
            }
        });
    }

    @Click void header(){
        finish();
    }

    @Override protected void onInternetOff() {
        super.onInternetOff();
        // Sending is blocked while offline; onInternetOn enables the button again.
        publishButton.setEnabled(false);
    }

    @Override protected void onInternetOn() {
        super.onInternetOn();
        publishButton.setEnabled(true);
    }

    /**
     * Written on each layout pass by keyboardListener and read by the row click listener.
     */
    private boolean keyboardOpen_aux = false;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Log.v(TAG, "onGlobalLayout");
            // Compares the window's root view with the activity root, in pixels; e.g. 1920 against
            // 1000 leaves 920, taken as keyboard open, while 1920 against 1850 leaves 70, taken as
            // closed.
            if (root.getRootView().getHeight() - root.getHeight() > 100) { // keyboard is most likely visible
                keyboardOpen_aux = true;
                // The header is changed and the list scrolled only when the visibility differs, so
                // repeated layout passes do not scroll again.
                if(header.getVisibility()!=View.GONE){
                    header.setVisibility(View.GONE);
                    scrollToBottom();
                }
            } else {
                keyboardOpen_aux = false;
                if(header.getVisibility()!=View.VISIBLE) {
                    header.setVisibility(View.VISIBLE);
                    scrollToBottom();
                }
            }
        }
    };

    private class _Adapter extends BaseAdapter {
        /**
         * Replaced as a whole by update, appended to by addMyComment, and shrunk by one row per
         * removeMyComment call.
         */
        private List<WSGuidemarks._Data_comment> list = new ArrayList<>();
        private void update(List<WSGuidemarks._Data_comment> list) {
            // Copied so later adds and removes here do not change the list the caller passed in.
            this.list = new ArrayList<>(list);
            notifyDataSetChanged();
        }
        @Override public int getCount() {
            return list.size();
        }
        @Override public WSGuidemarks._Data_comment getItem(int position) {
            return list.get(position);
        }
        @Override public long getItemId(int position) {
            return getItem(position).id;
        }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final WSGuidemarks._Data_comment thisItem = getItem(position);
            // A new row is inflated on every call, so the dimming and delete listener below belong
            // to this one view.
            final View v = View.inflate(parent.getContext(), R.layout.comment_list_item, null);
            HexagonalImageView commentFace = (HexagonalImageView)v.findViewById(R.id.commentFace);
            TextView commentDetails = (TextView)v.findViewById(R.id.commentDetails);
            TextView date = (TextView)v.findViewById(R.id.date);
            final View deleteCommentButton = v.findViewById(R.id.deleteCommentButton);

            // The default picture is used unless the comment's thumbnail passes the
            // CommonAuxiliary.$ check, in which case it goes through fixProfilePicLink.
            String urlpic = "https://static.example/default_user";
            if(CommonAuxiliary.$(thisItem.getUserThumbnail())){
                urlpic = CommonAuxiliary.fixProfilePicLink(thisItem.getUserThumbnail());
            }
            commentFace.setImage(Uri.parse(urlpic));
            // Name and text are HTML-escaped before being wrapped in markup, so a comment like a<b
            // is shown literally; newlines become <br /> so line breaks survive.
            commentDetails.setText(Html.fromHtml("<font color=\"#969696\"><b>"+TextUtils.htmlEncode(String.valueOf(thisItem.username))+
                    "</b></font><br />"+TextUtils.htmlEncode(thisItem.comment).replace("\n","<br />")));

            PrettyTime pt = new PrettyTime();
            TimeZone tz = TimeZone.getDefault();
            Log.v(TAG, "#timezone offset="+tz.getRawOffset());
            // Adds the default zone's raw offset in milliseconds before relative formatting; at
            // UTC+2 that is 7200000, moving the time two hours later. Raw offset leaves out
            // daylight saving.
            date.setText(pt.format(new Date(thisItem.date.getTime()+tz.getRawOffset())));
            date.setVisibility(View.VISIBLE);

            final LoginServiceImpl login = LoginAux.getLoginService(this_);
            // The delete button appears only for the signed-in user's own comments with a positive
            // id; rows with id zero or less never get one.
            if(thisItem.userID==login.getUserId() && thisItem.id>0){
                deleteCommentButton.setVisibility(View.VISIBLE);
                deleteCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(this_)
                                .setCancelable(true)
                                .setPositiveButton(R.string.delete,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The row is only dimmed; it stays in the list until the
                                        // next refresh, and it is shown at full opacity again if
                                        // the call fails.
                                        v.setAlpha(0.2f);
                                        // The dialog is dismissed and the row dimmed before the
                                        // request is sent.
                                        WSGuidemarks.removeCommentForGuidemark(thisItem.id,LoginAux.getLoginService(this_), new RestJsonCall.SimpleCommunicationListener() {
                                            @Override
                                            public void onFailure() {
                                                v.setAlpha(1f);
                                            }
                                            @Override
                                            public void onUnableToConnect() {
                                                Toast.makeText(this_, R.string.no_internet_access,
                                                        Toast.LENGTH_SHORT).show();
                                                // After the message, onFailure restores full
                                                // opacity.
                                                onFailure();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }
            return v;
        }

        /**
         * Builds a local comment from the user id, the entry id, the text and the current time;
         * when getLoggedUserMoreInfo returns null, the name falls back to "me" and the photo to
         * null.
         */
        public void addMyComment(String comment){
            String myusername = "me";
            String myuserPhoto = null;
            WSUser._Data me = getLoggedUserMoreInfo();
            if(me!=null){
                myusername = me.username;
                myuserPhoto = me.getPhoto();
            }
            Log.v(TAG,"myuserPhoto="+myuserPhoto);
            WSGuidemarks._Data_comment myComment =
                    new WSGuidemarks._Data_comment(
                            LoginAux.getLoginService(this_).getUserId(), item.id,
                            comment, new Date(), myusername, myuserPhoto);
            list.add(myComment);
            notifyDataSetChanged();
            scrollToBottom();
        }

        private void removeMyComment(String comment){
            // Scans from the end and removes at most one row: the newest one with id zero or less
            // and the same text. Two identical pending comments are therefore undone one per
            // failure, and loaded comments with positive ids never match.
            for(int i=list.size()-1;i>=0;i--){
                WSGuidemarks._Data_comment c = list.get(i);
                if(c.id<=0 && comment.equals(c.comment)){
                    list.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
