/*
 * Wraps an inflated button layout, holding a text view and a circular progress view, and switches
 * it among four visual states. Each state's text comes from textMap, which _init seeds for
 * LOADING, ERROR and SUCCESS. NORMAL has no default, so it shows an empty string until setText
 * supplies one. setState writes the text, shows either the text or the progress view, and picks a
 * drawable or a flat colour background according to bordersEnabled.
 */
package com.caldarel.statics.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldarel.statics.R;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.HashMap;
import java.util.Map;

public class EZProgressButton extends FrameLayout {
    private static final String TAG = "EZProgressButton";
    private static final float DEFAULT_HEIGHT_DP = 60;

    public static enum STATE{NORMAL, SUCCESS, ERROR, LOADING}

    /**
     * Field initializers run after the superclass constructor returns, so getContext() is already
     * set here and ctx is ready before _init uses it.
     */
    private final Context ctx = getContext();
    private TextView textView;
    private View circularProgress;
    private View root;
    private Map<STATE, String> textMap = new HashMap<>();
    private STATE currentState = STATE.NORMAL;
    private boolean bordersEnabled = true;

    /**
     * Calls _init, so the layout is inflated just as with the other constructors.
     */
    public EZProgressButton(Context context) {
        super(context);
        _init();
    }

    public EZProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public EZProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @TargetApi(21)
    public EZProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init();
    }

    private void _init() {
        this.textMap.put(STATE.LOADING, CommonAuxiliary.string(ctx,R.string.epb_loading));
        this.textMap.put(STATE.ERROR, CommonAuxiliary.string(ctx,R.string.epb_error));
        this.textMap.put(STATE.SUCCESS, CommonAuxiliary.string(ctx,R.string.epb_success));

        // Inflated with no parent; it joins this view only through the addView at the end of
        // _init.
        this.root = View.inflate(ctx, R.layout.view_progress_button, null);
        this.textView = (TextView) root.findViewById(R.id.epb_text);
        this.circularProgress = root.findViewById(R.id.epb_circular_progress);
        // Applies the starting NORMAL look: empty text, progress hidden and the blue background.
        setState(currentState);

        this.addView(root);
    }

    /**
     * Stores the text for the given state. The label changes at once only if that state is
     * current; otherwise the next setState for that state shows it.
     */
    public EZProgressButton setText(int textID, STATE state) {
        textMap.put(state, CommonAuxiliary.string(ctx, textID));
        if (currentState == state && textView != null) {
            textView.setText(CommonAuxiliary.string(ctx, textID));
        }
        return this;
    }

    public void setState(STATE state) {
        this.currentState = state;
        if (this.textView != null) {
            String text = textMap.get(state);
            if (text == null) text = "";
            this.textView.setText(text);
        }

        // LOADING shows only the progress view; every other state shows only the text.
        textView.setVisibility(state == STATE.LOADING ? GONE : VISIBLE);
        circularProgress.setVisibility(state == STATE.LOADING ? VISIBLE : GONE);
        switch (state) {
            case NORMAL:
                if (bordersEnabled) root.setBackgroundResource(R.drawable.button_simple_blue_real);
                else root.setBackgroundColor(CommonAuxiliary.color(ctx, R.color.blue_brand));
                break;
            case SUCCESS:
                if (bordersEnabled) root.setBackgroundResource(R.drawable.button_simple_green);
                else root.setBackgroundColor(CommonAuxiliary.color(ctx, R.color.green));
                break;
            case ERROR:
                if (bordersEnabled) root.setBackgroundResource(R.drawable.button_simple_red);
                else root.setBackgroundColor(CommonAuxiliary.color(ctx, R.color.red_dark));
                break;
            case LOADING:
                // Clears the background whatever bordersEnabled says.
                root.setBackgroundResource(0);
                break;
        }

    }

    public STATE getCurrentState() {
        return this.currentState;
    }

    /**
     * The flag is read only in setState, so the current background stays until the next setState
     * call.
     */
    public EZProgressButton setBordersEnabled(boolean enabled) {
        this.bordersEnabled = enabled;
        return this;
    }
}
