/*
 * Shows one poll and lets the user submit a new answer or change an existing one. onCreate reads
 * the poll from the intent, marks the result as cancelled, wires the submit button and calls
 * loadData. loadData fetches the poll's answer options and builds either a ThumbsView for rate
 * polls (as decided by isRate) or a list of tappable rows. On submit, the choice is turned into an
 * answer ID and the poll's answers are searched for the user's earlier one to pick update or add.
 * On success, the local answer list is patched, RESULTCODE_POLL_ANSWERED is set, and after a short
 * delay the results screen opens and this one finishes; on failure, the rows are re-enabled and a
 * toast is shown.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSPolls;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.ThumbsView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.EZProgressButton;
import com.google.gson.Gson;

import java.util.List;

public class AnswerPollActivity extends Activity {

    private static final String TAG="AnswerPollActivity";
    public static final String BUNDLE_POLL="BUNDLE_POLL";
    /**
     * Passed in under BUNDLE_POLL and changed locally on success, so the results screen sees the
     * new answer without fetching it again.
     */
    private WSPolls._Data_faster_poll item;
    /**
     * Lets the anonymous listeners refer to the activity as a Context.
     */
    private AnswerPollActivity this_=this;
    private TextView question;
    private EZLoadingView loading;
    private View emptyAnswers;
    private LinearLayout answersContainer;
    /**
     * Filled by loadData; for rate polls the submit handler indexes into this list by the thumbs
     * rating.
     */
    private List<WSPolls._Data_answear> possibleAnswers;
    /**
     * Set when a row is tapped and stays null until then.
     */
    private WSPolls._Data_answear selectedAnswer;
    public static final int RESULTCODE_POLL_ANSWERED=5454;
    private EZProgressButton submitButton;
    /**
     * The row that currently shows its checked mark, so at most one row is marked at a time.
     */
    private ViewGroup selectedAnswerView;
    private ThumbsView thumbs;
    /**
     * Found when submitting: when set, the answer is updated rather than added, and on success
     * this entry is removed so the user is not listed twice.
     */
    private WSPolls._Data_faster_answers userAnswered=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so leaving by any route other than a successful submit reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_polls);
        item=(WSPolls._Data_faster_poll)getIntent().getSerializableExtra(BUNDLE_POLL);
        question=(TextView)findViewById(R.id.question);
        loading=(EZLoadingView)findViewById(R.id.loading);
        answersContainer=(LinearLayout)findViewById(R.id.answersContainer);
        emptyAnswers=findViewById(R.id.emptyAnswers);
        submitButton=(EZProgressButton)findViewById(R.id.submitButton);

        loading.setStyle(EZLoadingView.STYLE.BLUE);
        question.setText(item.question);

        submitButton.setText(R.string.submit, EZProgressButton.STATE.NORMAL);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state, the dimmed list and the disabled rows block a second submit
                // while the request runs; onFailure undoes all three.
                submitButton.setState(EZProgressButton.STATE.LOADING);
                try{
                    answersContainer.setAlpha(0.4f);
                    for(int i=0;i<answersContainer.getChildCount();i++){
                        answersContainer.getChildAt(i).setEnabled(false);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                try{

                    int answerID;
                    if(isRate(item)) {

                        // rate answers are taken in reverse order of the selected thumbs rate
                        int selectedRate=thumbs.getSelectedRate();
                        // Options are stored from highest to lowest rating, so a rate of 5 maps to
                        // index 0 and a rate of 1 maps to index 4.
                        int dataposition=5-selectedRate;
                        WSPolls._Data_answear rateAnswer=possibleAnswers.get(dataposition);
                        answerID=rateAnswer.id;
                    }
                    else
                    {
                        answerID=selectedAnswer.id;
                    }

                    LoginServiceImpl login=LoginAux.getLoginService(this_);
                    // Every answer is checked, so if the user appears more than once the last
                    // match wins.
                    for(WSPolls._Data_faster_answers an:item.answers){

                        if(an.userID==login.getUserId()){
                            userAnswered=an;
                        }
                    }

                    // A final copy so the callback below can read the chosen answer ID.
                    final int i=answerID;
                    RestJsonCall.CommunicationListener userAnsweredCallback=new RestJsonCall.SimpleCommunicationListener() {

                        @Override
                        public void onUnableToConnect() {
                            onFailure();
                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.setState(EZProgressButton.STATE.NORMAL);
                                    answersContainer.setAlpha(1f);
                                    for(int c=0;c<answersContainer.getChildCount();c++){
                                        answersContainer.getChildAt(c).setEnabled(true);
                                    }
                                    Toast.makeText(this_, "Problem saving answer. Please try again later.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object response) {

                            setResult(RESULTCODE_POLL_ANSWERED);

                            submitButton.setState(EZProgressButton.STATE.SUCCESS);

                            // Dropping the old entry before adding the new one leaves a single
                            // answer for this user in the local list.
                            if(userAnswered!=null)//user answered so remove the already answer from item
                            {
                                item.answers.remove(userAnswered);
                            }

                            int userID=LoginAux.getLoginService(this_).getUserId();
                            String answerString="";
                            Log.v(TAG,"#AnsweredPoll result="+new Gson().toJson(response));
                            Log.v(TAG,"#AnsweredPoll userID="+userID+" answerID="+i+" answerString="+answerString);

                            // The answer text is looked up in possibleAnswers by using the answer
                            // ID as the list index, then stored in the new local entry built with
                            // -1 and the user and answer IDs.
                            WSPolls._Data_faster_possibleAnswer answerPA=item.possibleAnswers.get(i);
                            if(answerPA!=null)
                            {
                                answerString=answerPA.answer;
                            }

                            WSPolls._Data_faster_answers newAnswear=new WSPolls._Data_faster_answers(-1,userID,i,answerString);
                            item.answers.add(newAnswear);

                            // The 600 ms delay keeps the success state on screen briefly before
                            // the results open.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PollsActivity.showPollResult(this_,item);
                                    finish();
                                }
                            }, 600);
                        }
                    };

                    // Updating sends the login token and the existing answer's id, while adding
                    // sends only the user and answer IDs.
                    if (userAnswered!=null) {//update current answer
                        WSPolls.updateUserAnswer(login.getUserId(), login.getToken(), userAnswered.id, answerID, userAnsweredCallback);
                    } else {//add new answer
                        WSPolls.addUserAnswer(login.getUserId(), answerID, userAnsweredCallback);
                    }

                }
                catch(Exception e){
                    // Any exception while preparing the request shows the same toast and closes
                    // the screen.
                    e.printStackTrace();
                    Toast.makeText(this_, "Problem saving answer. Please try again later.", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        });

        loadData();
    }

    /**
     * The callbacks post their UI work through runOnUiThread, so view changes happen on the main
     * thread whichever thread delivers the callback; onCommunicationStarted shows the spinner and
     * both outcomes hide it.
     */
    private void loadData(){
        WSPolls.getAllAnswers(this_, item.id, new RestJsonCall.CommunicationListener() {
            @Override
            public void onUnableToConnect() {
                onFailure();
            }

            @Override
            public void onSuccess(Object result) {

                // Unchecked cast: the result is assumed to be a list of _Data_answear.
                final List<WSPolls._Data_answear> answers = (List) result;
                possibleAnswers = answers;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list shows the empty-answers view and leaves the submit button
                        // hidden.
                        if (answers.size() > 0) {

                            if(isRate(item)){

                                // A rate poll gets a single ThumbsView instead of one row per
                                // option.
                                thumbs = new ThumbsView(this_);
                                thumbs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                answersContainer.addView(thumbs);
                                submitButton.setVisibility(View.VISIBLE);

                            }
                            else {

                                for (final WSPolls._Data_answear d : answers) {
                                    // Options with no text are skipped, so there can be fewer rows
                                    // than entries in answers.
                                    if (CommonAuxiliary.$(d.answer) && d.answer.length() > 0) {
                                        Log.v(TAG,"creating view to "+d.answer);
                                        final ViewGroup answer = (ViewGroup) View.inflate(this_, R.layout.poll_answer_item, null);
                                        TextView answerTV = (TextView) answer.findViewById(R.id.text);
                                        answerTV.setText(d.answer);
                                        answer.setTag(d.id);

                                        answer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A tap moves the check mark from the previously
                                                // selected row to this one and records the option
                                                // for submit.
                                                selectedAnswer = d;
                                                if (selectedAnswerView != null) {
                                                    View checked = selectedAnswerView.findViewById(R.id.checked);
                                                    if (checked != null)
                                                        checked.setVisibility(View.GONE);
                                                }
                                                selectedAnswerView = answer;
                                                if (selectedAnswerView != null) {
                                                    View checked = selectedAnswerView.findViewById(R.id.checked);
                                                    if (checked != null)
                                                        checked.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });

                                        answersContainer.addView(answer, answersContainer.getChildCount());
                                    }

                                }
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            emptyAnswers.setVisibility(View.VISIBLE);
                        }
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onCommunicationStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Finishes without setting a result, so the caller sees the RESULT_CANCELED set in onCreate.
     */
    public void backgroudClicked(View v){
        finish();
    }

    /**
     * True only when the question starts with "rate:" in any letter case and there are exactly
     * five possible answers; "Rate: the talk" with five gives true, with four gives false. The
     * poll is logged as JSON on every call.
     */
    public static boolean isRate(WSPolls._Data_faster_poll poll){

        Gson gson=new Gson();
        Log.v(TAG,"isRate, poll="+gson.toJson(poll));
        return poll.question.toLowerCase().startsWith("rate:")&&poll.possibleAnswers.size()==5;
    }
}
