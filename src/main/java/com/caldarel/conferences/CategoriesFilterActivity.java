/*
 * Shows a fixed set of category tiles in a flow layout and returns the name of the tapped category
 * to the caller. onCreate fills categories with indices into two parallel arrays of names and
 * icons, and updateUI builds one tile per index. A tap sets RESULTCODE_FILTER_SELECTED with the
 * name under BUNDLE_SELECTED_FILTER and finishes.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.wefika.flowlayout.FlowLayout;

import java.util.LinkedList;

public class CategoriesFilterActivity extends Activity {

    public static final int RESULTCODE_FILTER_SELECTED=2002;
    public static final String BUNDLE_SELECTED_FILTER="BUNDLE_SELECTED_FILTER";
    private FlowLayout container;

    /**
     * The name and icon arrays are parallel: index i pairs a name with its icon, so both must keep
     * the same length and order; for example, index 2 is "Food & Drink" with ic_food_drink.
     */
    private final String[] ALL_CATEGORIES_FILTER=new String[]{"All", "Arts", "Food & Drink", "Sports", "Party", "Education", "Music", "Business", "Health","Technology"};
    private final int[] ALL_CATEGORIES_FILTER_ICONS=new int[]{R.drawable.ic_all, R.drawable.ic_arts, R.drawable.ic_food_drink, R.drawable.ic_sports, R.drawable.ic_party, R.drawable.ic_education, R.drawable.ic_music, R.drawable.ic_business, R.drawable.ic_health,R.drawable.ic_technology};

    /**
     * Indices into the two arrays; onCreate adds 0 through 9 in order, so all ten categories are
     * shown.
     */
    private LinkedList<Integer> categories=new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories_filter);
        container=(FlowLayout)findViewById(R.id.container);
        for(int i=0;i<ALL_CATEGORIES_FILTER.length;i++){
            categories.add(i);
        }
        updateUI();
    }

    private void updateUI(){
        // Clearing first means a repeat call rebuilds the tiles instead of appending duplicates.
        container.removeAllViews();
        for(int i=0;i<categories.size();i++){
            final int thisIndex=categories.get(i);
            View v=View.inflate(this,R.layout.item_category,null);
            FlowLayout.LayoutParams params=new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
            ImageView icon=(ImageView)v.findViewById(R.id.icon);
            TextView name=(TextView)v.findViewById(R.id.name);
            name.setText(ALL_CATEGORIES_FILTER[thisIndex]);
            Picasso.with(this).load(ALL_CATEGORIES_FILTER_ICONS[thisIndex]).into(icon);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data=new Intent();
                    // The display name itself is returned, including "All" as a plain string, so
                    // callers must match on these exact texts.
                    data.putExtra(BUNDLE_SELECTED_FILTER,ALL_CATEGORIES_FILTER[thisIndex]);
                    setResult(RESULTCODE_FILTER_SELECTED,data);
                    finish();
                }
            });
            container.addView(v);
        }
    }
}
