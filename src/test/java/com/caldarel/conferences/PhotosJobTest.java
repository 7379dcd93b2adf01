/*
 * Robolectric tests of event photos against the test backend. They cover posting a picture from
 * the gallery and tying it to a talk, then liking, unliking and removing it. They also cover
 * reporting and downloading another user's picture, following it to its talk, and listing, posting
 * and deleting comments. Screens are chained by hand: each started intent is taken with
 * Host.nextStarted or Host.awaitStarted and launched with Host.start, and results go back through
 * Host.returnResult. The server is checked through WSGuidemarks calls and the server log. Static
 * helpers here build a picture file, find rows by description, tap rows and confirm dialogs.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.camera.ImageTypeChooserActivity;
import com.caldarel.camera.PictureDetailsActivity;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Post a photo, the event's timeline, a photo's details and its comments. */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobTest {

    /** The event's pictures as the server lists them. */
    static WSGuidemarks._Data[] pictures() {
        // One request for the event's "Image" items; picture() searches only what this one reply
        // returns.
        return (WSGuidemarks._Data[]) Host.reply(l -> WSGuidemarks.getGuideMarksMapType(RuntimeEnvironment.getApplication(), 321, "Image", 0, 30, l));
    }

    /**
     * Null when no description matches, which is how the removal check knows a picture is gone.
     */
    static WSGuidemarks._Data picture(String description) {
        for (WSGuidemarks._Data p : pictures())
            if (description.equals(p.description))
                return p;
        return null;
    }

    /**
     * Writes a 64×48 PNG to a temp file whose colors change with x*y; pixel (10, 5) is 0x3366CC +
     * 50. The tests hand it back as the gallery's file Uri.
     */
    static File photo() throws Exception {
        File f = File.createTempFile("photo", ".png");
        BufferedImage im = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                im.setRGB(x, y, 0x3366CC + x * y);
        ImageIO.write(im, "png", f);
        return f;
    }

    static boolean shows(Activity a, String text) {
        return Host.shownTexts(a).contains(text);
    }

    /**
     * Items that are not pictures never match, so the same predicate works on mixed lists.
     */
    static java.util.function.Predicate<Object> described(String description) {
        return i -> i instanceof WSGuidemarks._Data && description.equals(((WSGuidemarks._Data) i).description);
    }

    /** The title of the timeline's row for that picture, as the list draws it, or null when the list holds none. */
    static String rowTitle(TimelineActivity timeline, String description) {
        View row = Host.itemView(timeline.timelineList, described(description));
        // Row titles read as the user name, a space and the description, as the assertions below
        // expect.
        return row == null ? null : ((TextView) row.findViewById(R.id.titleTV)).getText().toString();
    }

    /** Scrolls the list to the first item matching and taps its row, as a user would. */
    static void tap(ListView list, java.util.function.Predicate<Object> item) {
        // The selection scrolls the row into place and the settle lays it out. The child index is
        // the position minus the first visible position, because the list holds views only for
        // visible rows.
        for (int i = 0; i < list.getCount(); i++)
            if (item.test(list.getItemAtPosition(i))) {
                list.setSelection(i);
                Host.settle(300);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        // Reached only when no item on the list matches.
        throw new AssertionError("no such row");
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    @Test
    public void postAPhotoOfATalkThenLikeAndRemoveIt() throws Exception {
        Backend.start();
        Host.login("carla", "carla-pass-3");
        // Opens the event's timeline and waits for the seeded picture row, titled with its poster
        // and description.
        TimelineActivity timeline = Host.start(TimelineActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        assertTrue(Host.settleUntil(20000, () -> "carla Front row for the keynote rehearsal".equals(rowTitle(timeline, "Front row for the keynote rehearsal"))));

        // the drawer's post: the source chooser, then the gallery hands a picture
        timeline.findViewById(R.id.post).performClick();
        Intent chooserIntent = Host.nextStarted();
        Activity chooser = Host.start(ImageTypeChooserActivity.class, chooserIntent);
        chooser.findViewById(R.id.fromGallery).performClick();
        // The chooser's result reaches the timeline, which then starts the gallery request checked
        // next.
        Host.returnResult(chooser, timeline, chooserIntent);
        Intent gallery = Host.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Stands in for the gallery returning the generated PNG.
        shadowOf(timeline).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        // The details screen is started later rather than at once, so the test waits up to 30
        // seconds for it.
        Intent detailsIntent = Host.awaitStarted(30000);
        TalkPictureDetailsActivity details = Host.start(TalkPictureDetailsActivity.class, detailsIntent);
        TextView associate = details.findViewById(R.id.associateTV);
        // The label mentions "nothing" until a talk is picked.
        assertTrue(Host.settleUntil(20000, () -> associate.getText().toString().contains("nothing")));

        // associate it to a talk
        associate.performClick();
        Intent selectIntent = Host.nextStarted();
        SelectTalkActivity talks = Host.start(SelectTalkActivity_.class, selectIntent);
        // Casts every item to a program entry without a type check, so the talk list must hold
        // only those.
        java.util.function.Predicate<Object> opening = i -> "Opening keynote: apps that work offline".equals(((WSMap._Data_program) i).title);
        assertTrue(Host.settleUntil(20000, () -> Host.itemView(talks.listview, opening) != null));
        tap(talks.listview, opening);
        // Returning the selection rewrites the label to name the talk.
        Host.returnResult(talks, details, selectIntent);
        assertEquals("associated to Opening keynote: apps that work offline edit", associate.getText().toString());

        // post: queued, then UnsentDataManager sends it
        ((EditText) details.findViewById(R.id.commentET)).setText("Full room for the keynote");
        // Posting finishes the details screen right away and only queues the upload; the test
        // waits for the started service, runs it, then polls the server.
        details.findViewById(R.id.postButton).performClick();
        assertTrue(details.isFinishing());
        Host.settleUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Host.runStartedServices();
        assertTrue(Host.settleUntil(60000, () -> picture("Full room for the keynote") != null));
        WSGuidemarks._Data posted = picture("Full room for the keynote");
        // The picture is tied to 5001, the same id the talk link's intent carries in the next
        // test.
        assertEquals(5001, posted.mapPointID);
        assertEquals(1003, posted.userID);

        // the timeline lists it on a pull; its details: own picture, so remove is offered
        timeline.timelineList.startRefresh();
        assertTrue(Host.settleUntil(20000, () -> "carla Full room for the keynote".equals(rowTitle(timeline, "Full room for the keynote"))));
        tap(timeline.timelineList.getListView(), described("Full room for the keynote"));
        Intent openIntent = Host.nextStarted();
        TimelineDetailsActivity open = Host.start(TimelineDetailsActivity_.class, openIntent);
        // Remove is offered and report is hidden for one's own picture; the next test checks the
        // reverse for another user's picture.
        assertEquals(View.VISIBLE, open.findViewById(R.id.removeThisGuidemark).getVisibility());
        assertEquals(View.GONE, open.findViewById(R.id.complaint).getVisibility());

        // like, then unlike
        assertTrue(Host.settleUntil(20000, () -> open.findViewById(R.id.likeButton).getAlpha() == 1f));
        open.findViewById(R.id.likeButton).performClick();
        assertTrue(Host.settleUntil(20000, () -> open.findViewById(R.id.likeButton).getAlpha() == 1f));
        // The like status is read from the server, not from the button.
        assertEquals(Boolean.TRUE, likes(posted.id));
        open.findViewById(R.id.likeButton).performClick();
        assertTrue(Host.settleUntil(20000, () -> open.findViewById(R.id.likeButton).getAlpha() == 1f));
        assertEquals(Boolean.FALSE, likes(posted.id));

        // remove it: gone from the server and from the timeline
        open.findViewById(R.id.moreButton).performClick();
        open.findViewById(R.id.removeThisGuidemark).performClick();
        confirm();
        assertTrue(open.isFinishing());
        assertTrue(Host.settleUntil(20000, () -> picture("Full room for the keynote") == null));
        // Handing the details result back removes the row without a new pull.
        Host.returnResult(open, timeline, openIntent);
        assertNull(rowTitle(timeline, "Full room for the keynote"));
    }

    /** The event's timeline as david, opened on carla's picture of the opening keynote. */
    static TimelineDetailsActivity openCarlasPicture(Intent[] openIntent) {
        Backend.start();
        Host.login("david", "david-pass-4");
        TimelineActivity timeline = Host.start(TimelineActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        assertTrue(Host.settleUntil(20000, () -> rowTitle(timeline, "Front row for the keynote rehearsal") != null));
        tap(timeline.timelineList.getListView(), described("Front row for the keynote rehearsal"));
        openIntent[0] = Host.nextStarted();
        return Host.start(TimelineDetailsActivity_.class, openIntent[0]);
    }

    @Test
    public void someoneElsesPhotoIsReportedDownloadedAndLeadsToItsTalkWhichTakesItsOwnPicture() throws Exception {
        TimelineDetailsActivity open = openCarlasPicture(new Intent[1]);
        View root = open.getWindow().getDecorView();
        assertEquals(View.GONE, open.findViewById(R.id.removeThisGuidemark).getVisibility());

        // report it
        open.findViewById(R.id.moreButton).performClick();
        // Opens the report dialog, whose view is the text field filled next.
        Host.shownText(root, "Report").performClick();
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText("Not from the summit");
        confirm();
        // The backend records the complaint in its log, and the test matches that exact line.
        assertTrue(Host.settleUntil(20000, () -> Host.serverLog().contains("recorded complaint {type=timeline-image, ID=9001, message=Not from the summit ---> 1004}")));

        // download it
        File saved = new File(com.caldarel.access.Utils.getDefaultDownloadFolder("Sample Events Summit_9001.jpg"));
        open.findViewById(R.id.moreButton).performClick();
        Host.shownText(root, "Download").performClick();
        assertTrue(Host.settleUntil(20000, () -> saved.length() > 0));

        // its talk, whose picture leads to the talk's own timeline
        assertTrue(Host.settleUntil(20000, () -> open.findViewById(R.id.program_link).getVisibility() == View.VISIBLE));
        open.findViewById(R.id.program_link).performClick();
        Intent talkIntent = Host.nextStarted();
        assertEquals(5001, talkIntent.getIntExtra("BUNDLE_TALK_ID", -1));
        TalkDetailsActivity talk = Host.start(TalkDetailsActivity_.class, talkIntent);
        // The talk screen shows its own pictures, including this one.
        assertTrue(Host.settleUntil(20000, () -> talk.pictureTimelineContainer.getChildCount() > 0));

        // a picture of the talk: one gallery, whose picture's details are the talk's
        Host.shownText(talk.getWindow().getDecorView(), "Take a picture").performClick();
        Intent chooserIntent = Host.nextStarted();
        Activity chooser = Host.start(ImageTypeChooserActivity.class, chooserIntent);
        chooser.findViewById(R.id.fromGallery).performClick();
        Host.returnResult(chooser, talk, chooserIntent);
        Intent gallery = Host.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Only the gallery request was started, with no second screen.
        assertNull(Host.nextStarted());
        shadowOf(talk).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Intent details = Host.awaitStarted(30000);
        // From a talk, the details screen is PictureDetailsActivity with the talk's map point, not
        // the timeline's TalkPictureDetailsActivity.
        assertEquals(PictureDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(5001, details.getIntExtra(PictureDetailsActivity.BUNDLE_MAP_POINT_ID, -1));

        talk.pictureTimelineContainer.getChildAt(0).performClick();
        TimelineActivity talkTimeline = (TimelineActivity) Host.follow();
        assertTrue(Host.settleUntil(20000, () -> rowTitle(talkTimeline, "Front row for the keynote rehearsal") != null));
        ListView talkPictures = talkTimeline.timelineList.getListView();
        // Every picture on the talk's timeline belongs to map point 5001.
        for (int i = 0; i < talkPictures.getCount(); i++)
            assertEquals(5001, ((WSGuidemarks._Data) talkPictures.getItemAtPosition(i)).mapPointID);
    }

    @Test
    public void commentsAreListedPostedAndDeleted() throws Exception {
        // Keeps the details intent so the comments' result can go back to it.
        Intent[] openIntent = new Intent[1];
        TimelineDetailsActivity open = openCarlasPicture(openIntent);
        open.findViewById(R.id.commentsButton).performClick();
        Intent commentsIntent = Host.nextStarted();
        TimelineItemComments comments = Host.start(TimelineItemComments_.class, commentsIntent);
        // A comment's text shows as the user name, a line break and the comment.
        assertTrue(Host.settleUntil(20000, () -> shows(comments, "david\nSave me a seat!")));

        // an empty comment is not sent; a comment is
        comments.publishButton.performClick();
        comments.commentET.setText("Row two is free too");
        comments.publishButton.performClick();
        assertTrue(Host.settleUntil(20000, () -> commentTexts().contains("Row two is free too")));
        // With MULTILINE, $ matches at a line end, so this finds a comments request for 9001 whose
        // comment is empty.
        assertFalse(Pattern.compile("comments/new\\?id=9001&.*&comment=$", Pattern.MULTILINE).matcher(Host.serverLog()).find());

        // delete one's own comment
        View row = Host.shownText(comments.getWindow().getDecorView(), "david\nSave me a seat!");
        // Climbs from the text view to the ListView's direct child, the row that holds the delete
        // button.
        while (!(row.getParent() instanceof android.widget.ListView))
            row = (View) row.getParent();
        row.findViewById(R.id.deleteCommentButton).performClick();
        confirm();
        assertTrue(Host.settleUntil(20000, () -> !commentTexts().contains("Save me a seat!")));

        // the details count the new comment
        Host.returnResult(comments, open, commentsIntent);
        // The count shown after returning reflects the add and the delete made on this screen.
        assertEquals("2", open.numComments.getText().toString());
    }

    /**
     * Reads the comment texts for picture 9001 straight from the server.
     */
    static List<String> commentTexts() {
        List<String> out = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<WSGuidemarks._Data_comment> comments = (List<WSGuidemarks._Data_comment>) Host.reply(l -> WSGuidemarks.getCommentsForGuidemark(9001, l));
        for (WSGuidemarks._Data_comment c : comments)
            out.add(c.comment);
        return out;
    }

    /**
     * Null when the server gives no status; a Boolean lets the tests compare with TRUE and FALSE.
     */
    static Boolean likes(int id) {
        WSGuidemarks._Data_user_like_status s = (WSGuidemarks._Data_user_like_status) Host.reply(
                l -> WSGuidemarks.getUserLikeStatusForGuidemark(id, LoginAux.getLoginService(RuntimeEnvironment.getApplication()), l));
        return s == null ? null : s.like;
    }
}
