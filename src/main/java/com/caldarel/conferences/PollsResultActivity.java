/*
 * Shows the results of a poll passed in through the BUNDLE_POLL intent extra. onCreate picks one
 * of two displays. For a rating poll it hides the pie chart and legend and shows an averaged rate
 * in a thumbs view; for any other poll it shows the chart and legend. Both paths then call
 * loadDataFaster, which adds a colored legend row for each possible answer and counts the
 * submitted answers per answer id. It also shows the current user's own answer, with an edit
 * option while the poll is open, and turns the counts into pie slices. Tapping the background or
 * the close button finishes the activity.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.caldarel.access.services.WSPolls;
import com.caldarel.conferences.visual.ColorManager;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.ThumbsView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;

import java.util.Date;
import java.util.Map;

public class PollsResultActivity extends Activity{
	private static final String TAG = "PollsResultActivity";
	public static final String BUNDLE_POLL = "BUNDLE_POLL";	
	private PollsResultActivity this_ = this;
	private TextView question;
	private ViewGroup subtitleContainer;
	private EZLoadingView loading;
	private boolean questionTextSet = false;
	private PieGraph graph;
	private ThumbsView thumbsView;
	/**
	 * Maps a possible-answer key to the legend color picked for it, so each pie slice gets its
	 * legend row's color. loadDataFaster fills it before it builds the slices.
	 */
	private SparseIntArray idColorAssoc = new SparseIntArray();
	private ColorManager colorManager = new ColorManager();
	private View numAnswersContainer;
	private TextView numAnswers;
	private WSPolls._Data_faster_poll poll;
	private TextView yourAnswerTV;
	private View editPollIcon;
	private View bottomBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polls_results);
		poll = (WSPolls._Data_faster_poll) getIntent().getSerializableExtra(BUNDLE_POLL);
		question = (TextView) findViewById(R.id.question);
		subtitleContainer = (ViewGroup) findViewById(R.id.subtitleContainer);
		loading = (EZLoadingView) findViewById(R.id.loading);
		numAnswersContainer = findViewById(R.id.numAnswersContainer);
		numAnswers = (TextView) findViewById(R.id.numAnswers);
		View closeButton = findViewById(R.id.closeButton);
		View scrollview = findViewById(R.id.scrollview);
		bottomBar = findViewById(R.id.bottomBar);
		yourAnswerTV = (TextView) findViewById(R.id.yourAnswerTV);
		editPollIcon = findViewById(R.id.editPollIcon);
		scrollview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "background clicked");
				finish();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "close button clicked");
				finish();
			}
		});
		loading.setStyle(EZLoadingView.STYLE.BLUE);
		
		graph = (PieGraph) findViewById(R.id.piegraph);
		thumbsView = (ThumbsView) findViewById(R.id.thumbs_views);
		if(AnswerPollActivity.isRate(poll)){
			graph.setVisibility(View.GONE);
			thumbsView.setVisibility(View.VISIBLE);
			subtitleContainer.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			question.setText(poll.question);
			SparseIntArray count = new SparseIntArray();
			float totalCount = 0f;
			float numAnswers = 0f;
			for (WSPolls._Data_faster_answers answer : poll.answers) {
				try{
					// The rate is the integer before the first space of the answer text. Answers
					// that don't start with an integer throw, and the catch skips them, so they
					// count toward neither total.
					int rate = Integer.parseInt(answer.answer.split(" ")[0]);
					int current  = count.get(rate);
					current++;
					count.put(rate, current);
					numAnswers++;
					// Each rate r adds 6 - r, which inverts the scale: answers "1 ..." and "2 ..."
					// add 5 and 4, giving a total of 9 over 2 answers.
					totalCount+= (5-rate+1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Continuing the example, 9 / 2 = 4.5 rounds to 5. If no answer parsed, 0f / 0f is NaN
			// and Math.round returns 0.
			thumbsView.setFixedRate(Math.round(totalCount/numAnswers));
		}else{
			graph.setVisibility(View.VISIBLE);
			thumbsView.setVisibility(View.GONE);
			subtitleContainer.setVisibility(View.VISIBLE);
			
			graph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
				private Handler handler = new Handler();
				private Runnable r = new Runnable() {
					public void run() {
						numAnswersContainer.setVisibility(View.INVISIBLE);
					}
				};

				public void onClick(int index) {
					if(index>=0){
						// Shows the tapped slice's current value with one decimal place.
						numAnswers.setText(String.format("%.1f", graph.getSlice(index).getValue()));
						numAnswersContainer.setVisibility(View.VISIBLE);
						// Cancelling the pending hide before posting it again restarts the timer,
						// so repeated taps keep the count visible until two seconds after the last
						// tap.
						handler.removeCallbacks(r);
						handler.postDelayed(r, 2000);
					}
				}
			});
		}
		// Runs for both kinds of poll, so a rating poll also gets legend rows, slices and the
		// your-answer bar even though its graph and legend are hidden.
		loadDataFaster();
	}
	
	private void loadDataFaster() {
		for (Map.Entry<Integer, WSPolls._Data_faster_possibleAnswer> e : poll.possibleAnswers.entrySet()) {
			WSPolls._Data_faster_possibleAnswer pa = e.getValue();
			// A possible answer with null or empty text gets no legend row and no color entry.
			if(pa!=null && pa.answer!=null && pa.answer.length()>0){
				View v = View.inflate(this_, R.layout.polls_subtitle_item, null);
				View color = v.findViewById(R.id.color);
				TextView answer = (TextView) v.findViewById(R.id.answer);
				int color2 = colorManager.getColor(this_);
				color.setBackgroundColor(color2);
				answer.setText(pa.answer);
				// For a non-rating poll the question appears only if at least one possible answer
				// has text, because onCreate sets it only on the rating path.
				if(!questionTextSet)
					question.setText(poll.question);
				questionTextSet = true;
				subtitleContainer.addView(v);
				idColorAssoc.put(e.getKey(), color2);
			}
		}
		if(CommonAuxiliary.$(poll.answers) && poll.answers.size()>0){
			//count number of answers for each questionID
			SparseIntArray count = new SparseIntArray();
			int totalCount = poll.answers.size();
			SparseArray<String> questionStr = new SparseArray<String>();
			WSPolls._Data_faster_answers  userAnswer = null;
			
			for (WSPolls._Data_faster_answers answer : poll.answers) {
				int c = count.get(answer.answerdID) ;
				int answerdID = answer.answerdID;
				// SparseIntArray.get returns 0 for an unseen id, and the pre-increment stores the
				// new count, so the first answer for an id stores 1.
				count.put(answerdID, ++c);
				// Keeps the text of the last answer seen for each id, which becomes the slice
				// title.
				questionStr.put(answer.answerdID, answer.answer);
				// If several answers belong to the logged-in user, the last one wins.
				if(answer.userID == LoginAux.getLoginService(this_).getUserId()){
					userAnswer = answer;
				}
			}
			if(userAnswer!=null){
				bottomBar.setVisibility(View.VISIBLE);
				yourAnswerTV.setText("Your answer: " + userAnswer.answer);
				try{
					if(AnswerPollActivity.isRate(poll)){
						// Converts to the same inverted scale used for the average: a stored "2
						// ..." is shown as 5 - 2 + 1 = 4.
						int rate = 5-Integer.parseInt(userAnswer.answer.split(" ")[0]) + 1 ;
						yourAnswerTV.setText("Your answer: " + rate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				Date endDate = poll.endDate;
				// Editing is offered only while the poll runs, that is, when the start date is
				// past and the end date is not.
				if(!endDate.before(new Date()) && poll.startDate.before(new Date())){
					editPollIcon.setVisibility(View.VISIBLE);
					bottomBar.setOnClickListener(editPollAnswerClickListener );
				}
			}else{
				bottomBar.setVisibility(View.GONE);
			}
			//make the graph
			for (int i = 0; i < count.size(); i++) {
				int key = count.keyAt(i);
				Log.v(TAG, "a questionId: "+key+" count: "+count.get(key));
				PieSlice slice = new PieSlice();
				// An answer id with no legend row has no stored color, so get returns 0 for it.
				slice.setColor(idColorAssoc.get(key));
				// Only the first slice starts at its raw count before any animation.
				if(i==0)
					slice.setValue( count.get(key));
				// Integer division truncates: 3 of 7 answers gives 300 / 7 = 42, so the goal
				// values can sum to less than 100.
				slice.setGoalValue( count.get(key) *100/ totalCount );
				slice.setTitle(questionStr.get(key) + " ("+count.get(key)+" answer)");
				if(Build.VERSION.SDK_INT<12){//no animation support below API 12
					slice.setValue(slice.getGoalValue());
				}
				graph.addSlice(slice);
			}
			if(Build.VERSION.SDK_INT>=12)//API 12 or above
				graph.animateToGoalValues();
			
			loading.setVisibility(View.GONE);
		}else{
			numAnswers.setText("0");
			numAnswersContainer.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}
	
	public void backgroudClicked(View v) {
		finish();
	}
	
	/**
	 * Opens the answer screen for the same poll and finishes this one, so Back does not return to
	 * these results.
	 */
	private View.OnClickListener editPollAnswerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(this_, AnswerPollActivity.class);
			intent.putExtra(BUNDLE_POLL , poll);
			overridePendingTransition(0, 0);
			startActivity(intent);
			finish();
		}
	};
}
