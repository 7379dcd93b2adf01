/*
 * Two-toggle chooser for past and future items. Each button click flips its own flag and redraws
 * through updateButtons. updateButtons paints each toggle in its colour only when its flag is set
 * and the view is enabled, paints it gray otherwise, and then reports both flags to the callback.
 * Both toggles start gray because enabled starts false, even though the future flag starts set,
 * and they stay gray until setEnabled(true) is called.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;

public class MapTypeChooser extends FrameLayout {
    
    /**
     * The buttons take the clicks; the toggles are the views whose background colour shows the
     * state.
     */
    private View pastButton, futureButton, pastToggle, futureToggle;
    
    private int pastColorId = R.color.red_dark, futureColorId = R.color.blue_brand;
    
    private boolean isPastActive = false, isFutureActive = true;
    
    /**
     * This field, not View's own enabled state, is what gates the colours, and clicks still flip
     * the flags while it is false.
     */
    private boolean enabled = false;
    
    private Callback callback;
    
    public MapTypeChooser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public MapTypeChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public MapTypeChooser(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        inflate(getContext(), R.layout.map_type_chooser, this);
        pastToggle = findViewById(R.id.pastToggle);
        futureToggle = findViewById(R.id.futureToggle);
        pastButton = findViewById(R.id.pastButton);
        futureButton = findViewById(R.id.futureButton);
        
        // Runs before any callback can be set, so here it only paints the initial gray state.
        updateButtons();
        
        pastButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                isPastActive = !isPastActive;
                updateButtons();
            }
        });
        
        futureButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                isFutureActive = !isFutureActive;
                updateButtons();
            }
        });
    }
    
    private void updateButtons() {
        setPastState(isPastActive && enabled);
        setFutureState(isFutureActive && enabled);
        // The callback gets isPastActive and isFutureActive without the enabled mask, so a
        // disabled chooser can report true flags while both toggles show gray.
        if (CommonAuxiliary.$(callback))
            callback.onStateChange(isPastActive, isFutureActive);
    }
    
    public boolean isPastActive() {
        return isPastActive;
    }
    
    public boolean isFutureActive() {
        return isFutureActive;
    }
    
    /**
     * Only stores the flag; the colours and the callback catch up on the next click or setEnabled
     * call.
     */
    public void setPastActive(boolean isPastActive) {
        this.isPastActive = isPastActive;
    }
    
    public void setFutureActive(boolean isFutureActive) {
        this.isFutureActive = isFutureActive;
    }
    
    private void setPastState(boolean active) {
        int colorId = active ? pastColorId : R.color.gray;
        pastToggle.setBackgroundColor(getResources().getColor(colorId));
    }
    
    private void setFutureState(boolean active) {
        int colorId = active ? futureColorId : R.color.gray;
        futureToggle.setBackgroundColor(getResources().getColor(colorId));
    }
    
    /**
     * Does not call super.setEnabled, so the button listeners keep flipping flags. For example,
     * setEnabled(true) with the default flags paints past gray and future blue_brand.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateButtons();
    }
    
    public int getPastColorId() {
        return pastColorId;
    }
    
    public int getFutureColorId() {
        return futureColorId;
    }
    
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    public static interface Callback {
        public void onStateChange(boolean isPast, boolean isFuture);
    }
    
}
