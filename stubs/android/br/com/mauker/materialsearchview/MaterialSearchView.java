/*
 * Stand-in for br.com.mauker.materialsearchview.MaterialSearchView (the MaterialSearchView
 * library), which no package registry serves. Written from the app's calls for running under
 * Robolectric.
 *
 * A small working search view: a FrameLayout holding an EditText (the query) above a ListView of
 * suggestions. Usable from XML (Context, AttributeSet constructor).
 *  - Open / closed is the view's visibility: it starts closed (GONE); isOpen() is true while it
 *    is VISIBLE (so setVisibility(View.VISIBLE) opens it); closeSearch() hides it and clears the
 *    query. The SearchViewListener is told on every open <-> closed change.
 *  - Every change of the query text calls OnQueryTextListener.onQueryTextChange(newText) and
 *    refilters the suggestions.
 *  - The keyboard's search / enter action, or setQuery(query, true), submits: the listener's
 *    onQueryTextSubmit(query) is called; unless it answers true, a non-empty query is added to
 *    the search history (kept in memory, newest first, no duplicates) and the view closes.
 *  - The suggestion list shows the history entries that contain the query (case-insensitive).
 *    setOnItemClickListener puts a listener on that ListView; getSuggestionAtPosition(position)
 *    answers the text shown at that row.
 *  - clearSuggestions() empties the list shown until the query changes again or
 *    activityResumed() refills it; clearHistory() forgets the history; clearAll() does both.
 * MaterialSearchViewSuggestionItem is the type of items the app offers as suggestions (a text,
 * a subtext, an icon bitmap and an icon resource name).
 */
package br.com.mauker.materialsearchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialSearchView extends FrameLayout {

    /** An item that can be offered as a search suggestion. */
    public interface MaterialSearchViewSuggestionItem {
        String getSuggestionText();

        String getSuggestionSubText();

        Bitmap getSuggestionIcon();

        String getSuggestionIconResource();
    }

    /** Told when the query text changes and when it is submitted. */
    public interface OnQueryTextListener {
        /** @return true when the listener handled the submit itself */
        boolean onQueryTextSubmit(String query);

        /** @return true when the listener handled the change itself */
        boolean onQueryTextChange(String newText);
    }

    /** Told when the search view opens and closes. */
    public interface SearchViewListener {
        void onSearchViewOpened();

        void onSearchViewClosed();
    }

    private final EditText searchEditText;
    private final ListView suggestionsListView;
    private final ArrayAdapter<String> suggestionsAdapter;
    private final List<String> history = new ArrayList<String>();

    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;
    private boolean open;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);

        searchEditText = new EditText(context);
        searchEditText.setSingleLine(true);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        column.addView(searchEditText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        suggestionsListView = new ListView(context);
        suggestionsAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        suggestionsListView.setAdapter(suggestionsAdapter);
        suggestionsListView.setVisibility(View.GONE);
        column.addView(suggestionsListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onQueryChanged(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    submitQuery();
                    return true;
                }
                return false;
            }
        });

        super.setVisibility(View.GONE);
        open = false;
    }

    // ---- listeners ----

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.onQueryTextListener = listener;
    }

    public void setSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    /** Listener for clicks on the suggestion rows. */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionsListView.setOnItemClickListener(listener);
    }

    // ---- open / close ----

    /** True while the view is shown. */
    public boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    /** Hides the view and clears the query. */
    public void closeSearch() {
        searchEditText.setText("");
        searchEditText.clearFocus();
        setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        boolean nowOpen = visibility == View.VISIBLE;
        if (nowOpen != open) {
            open = nowOpen;
            if (searchViewListener != null) {
                if (nowOpen) {
                    searchViewListener.onSearchViewOpened();
                } else {
                    searchViewListener.onSearchViewClosed();
                }
            }
        }
    }

    // ---- query ----

    /**
     * Puts the query in the text field (which reports the change); submits it when submit is
     * true.
     */
    public void setQuery(CharSequence query, boolean submit) {
        String text = query == null ? "" : query.toString();
        searchEditText.setText(text);
        searchEditText.setSelection(text.length());
        if (submit) {
            submitQuery();
        }
    }

    private void onQueryChanged(String newText) {
        refreshSuggestions(newText);
        if (onQueryTextListener != null) {
            onQueryTextListener.onQueryTextChange(newText);
        }
    }

    private void submitQuery() {
        String query = searchEditText.getText().toString();
        boolean handled = onQueryTextListener != null && onQueryTextListener.onQueryTextSubmit(query);
        if (!handled) {
            String trimmed = query.trim();
            if (!trimmed.isEmpty()) {
                history.remove(trimmed);
                history.add(0, trimmed);
            }
            closeSearch();
        }
    }

    // ---- suggestions ----

    /** The suggestion text shown at the given row of the list. */
    public String getSuggestionAtPosition(int position) {
        if (position < 0 || position >= suggestionsAdapter.getCount()) {
            return "";
        }
        return suggestionsAdapter.getItem(position);
    }

    /** Refills the suggestion list for the current query. */
    public void activityResumed() {
        refreshSuggestions(searchEditText.getText().toString());
    }

    /** Forgets the search history (and so the suggestions drawn from it). */
    public void clearHistory() {
        history.clear();
        refreshSuggestions(searchEditText.getText().toString());
    }

    /** Empties the suggestion list shown, until the query changes or the activity resumes. */
    public void clearSuggestions() {
        suggestionsAdapter.clear();
        suggestionsAdapter.notifyDataSetChanged();
        suggestionsListView.setVisibility(View.GONE);
    }

    /** Clears both the history and the suggestions shown. */
    public void clearAll() {
        history.clear();
        clearSuggestions();
    }

    private void refreshSuggestions(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<String>();
        for (String entry : history) {
            if (needle.isEmpty() || entry.toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(entry);
            }
        }
        suggestionsAdapter.clear();
        suggestionsAdapter.addAll(matches);
        suggestionsAdapter.notifyDataSetChanged();
        suggestionsListView.setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
