/*
 * Builds and posts one system notification, then changes it in place. show() creates the builder
 * and fetches the NotificationManager. Each later update (title, text, progress, large icon) edits
 * that builder and posts again under the same id, which replaces the notification already shown.
 * After the text version is posted, Picasso loads an image in the background, and the notification
 * is posted again with that image as its large icon. Static counters track the next unused
 * notification id across instances and hand each PendingIntent its own request code.
 */
package com.caldarel.modules.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.caldarel.statics.ui.HexagonalTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class EZNotification {

    private static final String TAG = "NotificationManager";
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder = null;
    private int notifificationId;
    private boolean isSilent = false;
    private int iconResId;
    private String title;
    private String bigImageUrl;
    private String description;
    /**
     * Kept one above the highest id any instance was constructed with. For example, ids 3 then 1
     * leave it at 4: 3 >= 0 sets 4, and 1 < 4 leaves it.
     */
    private static volatile int nextNewNotificationID = 0;
    // Picasso holds targets weakly, so each one is kept here until its load ends.
    private static final Set<Target> PENDING_TARGETS = Collections.synchronizedSet(new HashSet<Target>());
    private PendingIntent onClick;

    /**
     * Creates a new instance of the object
     *
     * @param title         notification title
     * @param description   notification description
     * @param notifificationId notification id
     * @param iconResId     resource using as notification icon
     */
    public EZNotification(int notifificationId, String title, String description, String bigImageUrl, int iconResId, PendingIntent onClick) {
        this.title = title;
        this.description = description;
        this.bigImageUrl = bigImageUrl;
        this.iconResId = iconResId;
        this.notifificationId = notifificationId;
        this.onClick = onClick;

        // The null is only logged, and construction goes on with a null content intent.
        if (onClick == null) {
            Log.e(TAG, "OnCLick intent is null");
        }

        if (notifificationId >= nextNewNotificationID) {
            nextNewNotificationID = notifificationId+1;
        }
    }

    /**
     * updateProgress and both image loaders use mBuilder and mNotificationManager without a check,
     * so show() must run before them. Calling show() again rebuilds from the stored fields and
     * picks up later title or text changes and the silent flag.
     */
    public void show(Context context) {
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconResId)
                // silent: all defaults except sound and vibration
                .setDefaults(isSilent ? Notification.DEFAULT_ALL & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE) : Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(description)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setContentIntent(onClick);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifificationId, mBuilder.build());
        // The image load starts after the first post, so the text notification appears without
        // waiting for the download.
        setBigImageUrl(context, bigImageUrl);
    }

    public void setBigImageUrl(Context context, final String bigImageUrl) {
        // An empty URL skips the load, and the notification keeps no large icon.
        if ($(bigImageUrl) && bigImageUrl.length()>0) {
            Picasso.with(context)
                    .load(bigImageUrl)
                    .transform(new HexagonalTransformation(context))
                    .into(new Target() {
                        { PENDING_TARGETS.add(this); }

                        @Override
                        public void onPrepareLoad(Drawable arg0) {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                            Log.v(TAG, "big image loaded");
                            PENDING_TARGETS.remove(this);
                            // setOnlyAlertOnce(true) stops this repost from sounding or vibrating
                            // again. The builder is read when the load completes, so an image that
                            // arrives after updateTitle still shows the new title.
                            mBuilder.setLargeIcon(bitmap).setOnlyAlertOnce(true);
                            mNotificationManager.notify(notifificationId, mBuilder.build());
                        }

                        @Override
                        public void onBitmapFailed(Drawable arg0) {
                            PENDING_TARGETS.remove(this);
                        }
                    });
        }
    }

    /**
     * Same flow as the URL version, but it loads a local file cropped to 200x200 without the
     * hexagonal transformation. show() must have run first, because the callback posts through the
     * builder.
     */
    public void setBigImageLocal(Context context, final File file) {

        Log.v(TAG, "setBigImageLocal: " + file);
        if($(file)){
            Picasso.with(context)
                    .load(file)
                    .resize(200, 200)
                    .centerCrop()
                    .into(new Target() {
                        { PENDING_TARGETS.add(this); }

                        @Override
                        public void onPrepareLoad(Drawable arg0) {
                            Log.v(TAG, "onPreparedLoad");
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                            Log.v(TAG, "big image loaded");
                            PENDING_TARGETS.remove(this);
                            mBuilder.setLargeIcon(bitmap).setOnlyAlertOnce(true);
                            mNotificationManager.notify(notifificationId, mBuilder.build());
                        }

                        @Override
                        public void onBitmapFailed(Drawable arg0) {
                            Log.e(TAG, "onBitmapFailed");
                            PENDING_TARGETS.remove(this);
                        }
                    });
        }
    }

    public void updateTitle(String title) {
        this.title = title;
        // Before show() only the field changes, and show() uses it later.
        if ($(mNotificationManager, mBuilder)) {
            mBuilder.setContentTitle(title);
            mNotificationManager.notify(notifificationId, mBuilder.build());
        }
    }

    public void updateText(String description) {
        this.description = description;
        if ($(mNotificationManager, mBuilder)) {
            mBuilder.setContentText(description);
            mNotificationManager.notify(notifificationId, mBuilder.build());
        }
    }

    /** A new request code a call, so each notification keeps its own PendingIntent and extras. */
    private static int nextRequestCode = 2143;

    public static PendingIntent createPendingIntent(Context context, Intent intent, Class<? extends Activity> clazz) {
        // The post-increment uses the current code and then advances the shared counter: the first
        // call gets 2143 and the next gets 2144.
        return PendingIntent.getActivity(context, nextRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only read when show() picks the defaults, so it must be set before show() to have any
     * effect.
     */
    public void setSilent(boolean silent) {
        this.isSilent = silent;
    }

    /**
     * Returns the value without reserving it. Two calls in a row return the same id until an
     * instance is constructed with that id.
     */
    public static int getNewNotificationID() {
        return nextNewNotificationID;
    }

    public int updateProgress(int bytesWritten, int totalSize, boolean indeterminated) {
        // Long arithmetic keeps bytesWritten*100 from overflowing int. For example, 1500000 of
        // 3000000 bytes gives 50. A totalSize of 0 throws ArithmeticException.
        return updateProgress((int) (bytesWritten*100L/totalSize), indeterminated);
    }

    public int updateProgress(int progress, boolean indeterminated) {
        // Indeterminate mode ignores progress in the bar but still returns it.
        if (indeterminated) {
            mBuilder.setProgress(0, 0, indeterminated);
        }
        else {
            mBuilder.setProgress(100, progress, indeterminated);
        }
        // Posts again on every call, so frequent progress updates each rebuild and replace the
        // notification.
        mNotificationManager.notify(notifificationId, mBuilder.build());
        return progress;
    }

    public void hideProgressBar() {
        if ($(mBuilder)) {
            // A max of 0 with indeterminate false removes the bar. Before show() both steps are
            // skipped.
            mBuilder.setProgress(0, 0, false);
        }

        if ($(mBuilder, mNotificationManager)) {
            mNotificationManager.notify(notifificationId, mBuilder.build());
        }
    }
}
