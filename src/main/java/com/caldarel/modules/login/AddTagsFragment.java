/*
 * Lets the user build a list of text tags, either by typing them into an entry field or by tapping
 * suggestion chips, and shows each chosen tag as a removable chip in a flow layout. The tag names
 * live in mTokens, which is the single source for the duplicate check, the comma-joined text, the
 * helper-text visibility and the change callback. Views are bound in onCreateView, so the public
 * methods that touch views only work after that has run; onViewCreated tells the host through
 * AddTagsCallback that they are ready. userHasChangedSomething records user edits and is reset
 * when initial tags are loaded.
 */
package com.caldarel.modules.login;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldarel.statics.access.CommonAuxiliary;
import com.wefika.flowlayout.FlowLayout;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class AddTagsFragment extends Fragment {
    private static final String TAG = "AddTagsFragment";
    /**
     * Tag names in the order they were added; compared by exact, case-sensitive string equality.
     */
    private List<String> mTokens = new LinkedList<String>();
    private Menu menu;
    private FlowLayout userTags;
    private FlowLayout tagsSuggestionsLayout;
    private EditText tags_entry_field;
    private View helperText;
    private View enter_tag_button;
    private ProgressBar progressBar;
    private AddTagsCallback callback;
    /**
     * Capitalised copies of the most recent suggestion group only, because addTagSuggestions
     * clears it on each call.
     */
    private List<String> suggestedTags = new LinkedList<String>();
    private boolean setUserTagsCalled = false;
    private boolean mEnableOptionsMenu = false;
    private TagListChangedCallback onTagListChangedCallback;
    private boolean userHasChangedSomething = false;

    public class Tag implements Serializable {
        private String name;
        public Tag(String n) {
            name = n;
        }

        public String getName() {
            return name;
        }


        @Override
        public boolean equals(Object object) {
            return this.getName().equals(((Tag) object).getName()) &&
                this.getClass() == object.getClass();
        }
    }

    public interface AddTagsCallback {
        void onFragmentReady();
    }

    public interface TagListChangedCallback {
        void onTagListChanged(List<String> tags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // setHasOptionsMenu is applied only here, so enableOptionsMenu must be called before the
        // view is created to have any effect.
        if (mEnableOptionsMenu)
            setHasOptionsMenu (true);

        View v = inflater.inflate(R.layout.fragment_add_tags, container, false);
        userTags = (FlowLayout)v.findViewById(R.id.user_tags);
        tagsSuggestionsLayout = (FlowLayout) v.findViewById(R.id.tags_suggestions_layout);
        tags_entry_field = (EditText) v.findViewById(R.id.tags_entry_field);
        helperText = v.findViewById(R.id.helper_text);
        enter_tag_button = v.findViewById(R.id.enter_tag_button);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        tags_entry_field.setOnEditorActionListener(tagsEntryOnKeyListener);
        tags_entry_field.addTextChangedListener(tagsTextChangeListener);
        tags_entry_field.requestFocus();
        enter_tag_button.setOnClickListener(enterTagButtonClicked);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired once the views exist, so the host can safely call addTagSuggestionsGroup or
        // setInitialTags from this callback.
        if (callback != null)
            callback.onFragmentReady();
    }

    public void enableOptionsMenu(boolean disable) {
        this.mEnableOptionsMenu = disable;
    }


    /**
     * suggestedTagView is the suggestion chip the tag came from, or null for typed or initial
     * tags; it is shown again when the user removes the tag.
     */
    private void addUserTag(final Tag tag, final View suggestedTagView) {
        // A duplicate only shows a dialog and leaves the list, views and callback untouched.
        if (mTokens.contains(tag.getName())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.tag_duplicated)
                    .setNeutralButton(getString(R.string.ok), null)
                    .show();
            return;
        }
        mTokens.add(tag.getName());
        final View v = View.inflate(getActivity(), R.layout.tag_token, null);
        TextView name = (TextView) v.findViewById(R.id.name);
        View deleteButton = v.findViewById(R.id.delete_button);
        deleteButton.setClickable(true);
        name.setText(tag.getName());
        final FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        // 5dp of horizontal spacing on each side of the chip, converted to pixels for the current
        // screen.
        params.setMargins((int)CommonAuxiliary.convertDpToPixel(5, getActivity().getApplicationContext()),
                0, (int)CommonAuxiliary.convertDpToPixel(5, getActivity().getApplicationContext()), 0);
        v.setLayoutParams(params);
        // Tapping anywhere on the chip removes it; this path updates the helper text and re-shows
        // the source suggestion.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTokens.remove(tag.getName());
                userTags.removeView(v);
                AddTagsFragment.this.userHasChangedSomething = true;
                if (suggestedTagView != null)
                    suggestedTagView.setVisibility(View.VISIBLE);
                updateUI();
            }
        });
        userTags.addView(v);
        updateUI();
        // The listener receives mTokens itself, the same list the fragment keeps changing.
        if (onTagListChangedCallback != null)
            onTagListChangedCallback.onTagListChanged(mTokens);
    }

    /**
     * Adds a full-width title row and then one chip per tag, so each group appears as a heading
     * followed by its chips in the order given.
     */
    public void addTagSuggestionsGroup(Context context, String title, String... tags) {
        ViewGroup v =
                (ViewGroup)View.inflate(context, R.layout.view_tag_suggestion__title, null);
        TextView titleView = (TextView) v.findViewById(R.id.text);
        titleView.setText(title);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        tagsSuggestionsLayout.addView(v);
        addTagSuggestions(tags);

    }

    private void addTagSuggestions(String... tags) {
        suggestedTags.clear();
        for (String tag: tags) {
            suggestedTags.add(up(tag));
            addTagSuggestionView(new Tag(tag), -1);
        }
    }

    private void updateUI() {
        helperText.setVisibility(mTokens.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Upper-cases only the first character, for example "music" becomes "Music"; an empty string
     * is returned unchanged.
     */
    private String up(String original) {
        if (original.length() == 0)
            return original;
        return original.substring(0, 1).toUpperCase() + original.substring(1);
    }

    /**
     * A negative position appends the chip at the end; any other value inserts it at that index in
     * the suggestions layout.
     */
    private void addTagSuggestionView(final Tag tag, int position) {
        final View v = View.inflate(getActivity(), R.layout.tag_suggestion_token, null);
        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(tag.getName());
        v.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTagsFragment.this.userHasChangedSomething = true;
                // Checked before addUserTag, which adds the name, so the chip is hidden only when
                // the tag was really added and stays visible after a duplicate.
                boolean duplicate = mTokens.contains(tag.getName());
                addUserTag(tag, view);
                if (!duplicate)
                    v.setVisibility(View.GONE);

            }
        });
        if (position < 0)
            tagsSuggestionsLayout.addView(v);
        else
            tagsSuggestionsLayout.addView(v, position);
    }

    /**
     * Joins names with commas and no spaces, for example ["a", "b", "c"] gives "a,b,c"; an empty
     * list gives "".
     */
    public String getTagsText() {
        StringBuilder tagsText = new StringBuilder();
        for (int i = 0; i < mTokens.size(); i++) {
            tagsText.append(mTokens.get(i));
            if (i < mTokens.size() - 1)
                tagsText.append(",");
        }
        return tagsText.toString();
    }

    /**
     * Returns the live list the fragment edits, not a snapshot.
     */
    public List<String> getTags() {
        return mTokens;
    }

    private TextWatcher tagsTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
            Log.v(TAG, "text changed. count=" + count);
            // The enter button appears only while the field holds text, and the keyboard's done
            // key is relabelled to match.
            enter_tag_button.setVisibility(charSequence.length() == 0 ? View.GONE : View.VISIBLE);
            if (charSequence.length() != 0)
                tags_entry_field.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);
            else
                tags_entry_field.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    private View.OnClickListener enterTagButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Concatenating with "" turns the Editable into a String; whitespace-only input counts
            // as a tag because nothing is trimmed here.
            String tag =  "" + tags_entry_field.getText();
            if (tag.length() > 0) {
                AddTagsFragment.this.userHasChangedSomething = true;
                addUserTag(new Tag(tag), null);
                tags_entry_field.setText("");
            }
        }
    };

    private TextView.OnEditorActionListener tagsEntryOnKeyListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            // Done with text adds the tag just as the enter button does; done on an empty field
            // only hides the keyboard.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String tag =  "" + tags_entry_field.getText();
                if (tag.length() > 0) {
                    AddTagsFragment.this.userHasChangedSomething = true;
                    addUserTag(new Tag(tag), null);
                    tags_entry_field.setText("");
                }
                else {
                    CommonAuxiliary.hideKeyboard(getActivity());
                }
            }
            // Returns true for every action, so the editor never falls back to its default
            // handling.
            return true;
        }
    };


    /**
     * A null array leaves the current tags alone; otherwise all chips and names are replaced, each
     * name is trimmed and added through addUserTag, which fires the change callback once per tag.
     */
    public void setInitialTags(String[] userTags) {
        if (userTags != null) {
            // Reset before adding, and addUserTag does not set the flag, so programmatic loading
            // never counts as a user change.
            this.userHasChangedSomething = false;
            this.userTags.removeAllViews();
            // clear tokens
            mTokens.clear();
            for (String tag : userTags)
                addUserTag(new Tag(tag.trim()), null);
        }
    }


    public void setCallback(AddTagsCallback callback) {
        this.callback = callback;
    }

    public void setOnTagListChangedCallback(TagListChangedCallback onTagListChangedCallback) {
        this.onTagListChangedCallback = onTagListChangedCallback;
    }

    /**
     * Guarded because the field is null until onCreateView has run.
     */
    public void setTagsHintText(String newHint) {
        if (tags_entry_field != null) {
            tags_entry_field.setHint(newHint);
        }
    }

    public void showLoadingTags() {
        Log.v(TAG, "showLoadingTags");
        // Unlike setTagsHintText this is not guarded, so it needs the view to exist.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
    }

    public void hideLoadingTags() {
        Log.v(TAG, "hideLoadingTags");
        progressBar.setVisibility(View.GONE);
    }

    public boolean hasUserChangedSomething() {
        return this.userHasChangedSomething;
    }
}
