/*
 * Base screen for admin sheets. Its own layout gives a root panel with a title, optional
 * description, back button and a backdrop whose background fades. The overridden setContentView
 * overloads put a subclass's content into the container. A subclass must call init after setting
 * content. init waits until root has valid dimensions, then slides root up from below with an
 * overshoot while the backdrop fades in. Back press or close reverses the fade, slides the panel
 * down and finishes without the system exit animation.
 */
package com.caldarel.conferences;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.caldarel.statics.access.CommonAuxiliary;

public class AdminGeneralActiivty extends EZDrawerActivity
{
    private ViewGroup root;
    private ViewGroup container;
    private TextView title;
    private View backButton;
    private View topBar;
    private TextView descriptionTV;
    private View out;

    private static final String TAG = "AdminGeneralActiivty";

    /**
     * Set by init and checked in onResume to log when a subclass never called it.
     */
    private boolean initCalled = false;
    private TransitionDrawable transitionBG;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The superclass version is needed here because this class's overloads add views to
        // container, which does not exist until this layout is inflated.
        super.setContentView(R.layout.activity_admin_general);
        root = (ViewGroup) findViewById(R.id.root);
        container = (ViewGroup) findViewById(R.id.container);
        title = (TextView)findViewById(R.id.title);
        backButton = findViewById(R.id.backButton);
        topBar = findViewById(R.id.topBar);
        descriptionTV = (TextView)findViewById(R.id.description);
        out = findViewById(R.id.out);
        // The backdrop's background must be a TransitionDrawable or this cast fails.
        transitionBG = (TransitionDrawable) out.getBackground();
    }

    /**
     * A null or empty description hides the description view entirely.
     */
    void init(String titleStr, String description)
    {
        initCalled = true;

        // The slide distance comes from root's height, which is zero before layout, so the
        // animation waits until dimensions are valid.
        CommonAuxiliary.afterDimensionsValid(root, new Runnable() {
            @Override
            public void run() {
                playOpenAnimation();
            }
        });
        title.setText(titleStr);
        if(CommonAuxiliary.$(description) && description.length()>0) {
            descriptionTV.setText(description);
            descriptionTV.setVisibility(View.VISIBLE);
        }
        else descriptionTV.setVisibility(View.GONE);
    }

    void init(String titleStr)
    {
        init(titleStr, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(!initCalled) Log.e(TAG, "INIT WAS NOT CALLED. activity content will not be shown this way.");
    }

    @Override
    public void onBackPressed()
    {
        playCloseAnimation();
    }


    private void playCloseAnimation()
    {
        transitionBG.reverseTransition(100);
        // Moves the panel by height plus bottom, fully off screen; for example, height 800 and
        // bottom 1000 slide it down 1800 px.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(root, "translationY", 0, root.getHeight()+root.getBottom());
        anim1.setDuration(170);
        anim1.setInterpolator(new AccelerateDecelerateInterpolator());
        anim1.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Finishing only at the end keeps the slide visible; zero transitions stop the
                // system from animating the close a second time.
                finish();
                overridePendingTransition(0, 0); //disables close activity animation
            }
        });
        anim1.start();
    }

    void removePadding()
    {
        root.setPadding(0,0,0,0);
        // Padding values are raw pixels, not density-independent units.
        topBar.setPadding(80, 50, 20, 50);
    }

    private void playOpenAnimation()
    {
        transitionBG.startTransition(100);
        // Starts at the same offset the close animation ends at and overshoots slightly before
        // settling at zero.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(root, "translationY", root.getHeight()+root.getBottom(), 0);
        anim1.setDuration(350);
        anim1.setInterpolator(new OvershootInterpolator());
        anim1.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                // Root becomes visible only as the slide begins, already offset below the screen.
                root.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator)
            {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {}
            @Override
            public void onAnimationCancel(Animator animator) {}
        });
        anim1.start();
    }

    /**
     * Takes a View so it can act as an XML onClick handler; the argument is unused.
     */
    public void close(View v)
    {
        Log.i(TAG, "close");
        playCloseAnimation();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent means the layout's own root layout_ attributes are not
        // applied inside container.
        View v = View.inflate(this, layoutResID, null);
        setContentView(v);
    }

    @Override
    public void setContentView(View view) {
        container.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        // The given layout params are dropped; the view is added with container's defaults.
        setContentView(view);
    }

    void showBackButton(View.OnClickListener backButtonClicked)
    {
        backButton.setOnClickListener(backButtonClicked);
        backButton.setVisibility(View.VISIBLE);
    }

    void hideBackButton()
    {
        backButton.setVisibility(View.GONE);
    }

    public void hideKeyboard(View v) {
        CommonAuxiliary.hideKeyboard(this);
    }
}
