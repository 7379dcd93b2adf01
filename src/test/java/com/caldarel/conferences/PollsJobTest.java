/*
 * Robolectric tests of event polls, run as the logged-in user against the test backend. The polls
 * list opens either the answer screen or the results screen for a poll. Submitting an answer
 * finishes the answer screen and leads to the results, and each next screen is taken with
 * Host.follow. The tests check the shown texts and the pie's slice values and handle the thumbs
 * rating view. They compare the result with the server's answers, read through
 * WSPolls.getAllWithAnswered.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSPolls;
import com.caldarel.conferences.visual.ThumbsView;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.echo.holographlibrary.PieGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** PollsActivity lists the event's polls, AnswerPollActivity answers or changes, PollsResultActivity shows the counts. */
@RunWith(RobolectricTestRunner.class)
public class PollsJobTest {

    private static final String TRACKS = "Which track do you look forward to?";
    private static final String RATE = "rate: the summit so far";
    /**
     * Session from setUp; its user id and token pick the answers that are the user's own.
     */
    private NativeService carla;
    /**
     * Put on the polls screen intent as BUNDLE_ITEM_DETAILS.
     */
    private WSMap._Data event;

    @Before
    public void setUp() {
        Backend.start();
        carla = Host.login("carla", "carla-pass-3");
        event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(RuntimeEnvironment.getApplication(), 321, l));
    }

    @Test
    public void answersAnOpenPollAndSeesTheCountsOnThePie() {
        PollsActivity_ polls = Host.start(PollsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        View row = row(polls, TRACKS);
        // An unanswered poll's button leads to the answer screen.
        row.findViewById(R.id.button).performClick();
        Activity answer = Host.follow();
        ViewGroup answers = answer.findViewById(R.id.answersContainer);
        // The answer rows come in later, so the test waits until all three are there.
        assertTrue(Host.settleUntil(20000, () -> answers.getChildCount() == 3));
        ((View) Host.shownText(answers, "Cloud").getParent()).performClick();
        answer.findViewById(R.id.submitButton).performClick();
        assertTrue(Host.settleUntil(20000, answer::isFinishing));

        Activity result = Host.follow();
        Host.settle(1000); // the slices grow to their goal values
        assertTrue(Host.shownTexts(result).containsAll(Arrays.asList(TRACKS, "Mobile", "Backend", "Cloud", "Your answer: Cloud")));
        PieGraph pie = result.findViewById(R.id.piegraph);
        int votes = poll(TRACKS).answers.size();
        // Integer division: with 4 answers in all, the slice for Cloud, which has only this vote,
        // must be 25.
        assertEquals(100 / votes, pie.getSlice(2).getGoalValue(), 0.01); // one vote for Cloud, carla's
        // a touch near the top of the circle falls on the first slice, whose share it shows
        touch(pie, pie.getWidth() / 2f + 2, pie.getHeight() / 4f);
        TextView shown = result.findViewById(R.id.numAnswers);
        // Formatted with the default locale, so a 25 share reads "25.0".
        assertEquals(String.format("%.1f", pie.getSlice(0).getGoalValue()), shown.getText().toString());
        // The server stores the chosen answer's id for this user.
        assertEquals(13, myVote(poll(TRACKS)));
    }

    @Test
    public void changesTheAnswerOfARatePollWithTheThumbs() {
        // Answer count before the change; the same count afterwards shows the new answer replaced
        // the old one.
        int votes = poll(RATE).answers.size();
        PollsActivity_ polls = Host.start(PollsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        View row = row(polls, RATE);
        assertEquals("your answer: 5", ((TextView) row.findViewById(R.id.myAnswer)).getText().toString());
        row.findViewById(R.id.button).performClick(); // answered: the results, as a rating
        Activity result = Host.follow();
        assertTrue(Host.shownTexts(result).contains("Your answer: 1"));
        // Rate polls show the thumbs on their results.
        assertEquals(View.VISIBLE, result.findViewById(R.id.thumbs_views).getVisibility());

        // The bottom bar leads from the results back to the answer screen.
        result.findViewById(R.id.bottomBar).performClick();
        Activity answer = Host.follow();
        ViewGroup answers = answer.findViewById(R.id.answersContainer);
        assertTrue(Host.settleUntil(20000, () -> answers.getChildCount() == 1));
        // A rate poll offers one thumbs view in place of a list of answers.
        assertTrue(answers.getChildAt(0) instanceof ThumbsView);
        answers.getChildAt(0).findViewById(R.id.thumb4).performClick();
        answer.findViewById(R.id.submitButton).performClick();
        assertTrue(Host.settleUntil(20000, answer::isFinishing));

        assertTrue(Host.shownTexts(Host.follow()).contains("Your answer: 4"));
        WSPolls._Data_faster_poll after = poll(RATE);
        assertEquals(22, myVote(after)); // answers go in reverse: 4 of 5 is the second answer
        assertEquals(votes, after.answers.size());
    }

    /** The poll's row, as the screen's list makes it. */
    private static View row(Activity activity, String question) {
        // An array lets the condition store the found row while the wait polls.
        View[] row = new View[1];
        assertTrue(Host.settleUntil(20000, () -> (row[0] = Host.itemView(activity.getWindow().getDecorView(),
                o -> o instanceof WSPolls._Data_faster_poll && question.equals(((WSPolls._Data_faster_poll) o).question))) != null));
        return row[0];
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, which the view takes as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    private WSPolls._Data_faster_poll poll(String question) {
        // Polls come keyed by integer; the first poll whose question matches is returned.
        Map<Integer, WSPolls._Data_faster_poll> all = (Map<Integer, WSPolls._Data_faster_poll>) Host.reply(
                l -> WSPolls.getAllWithAnswered(RuntimeEnvironment.getApplication(), 321, carla.getUserId(), carla.getToken(), l));
        for (WSPolls._Data_faster_poll p : all.values())
            if (question.equals(p.question))
                return p;
        throw new AssertionError("no poll " + question);
    }

    /**
     * -1 when none of the poll's answers belongs to the logged-in user.
     */
    private int myVote(WSPolls._Data_faster_poll poll) {
        for (WSPolls._Data_faster_answers a : poll.answers)
            if (a.userID == carla.getUserId())
                return a.answerdID;
        return -1;
    }
}
