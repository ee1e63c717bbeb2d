/*
 * Searches remote card sets as the user types and shows the results in a list that loads more
 * pages when scrolled near its end. Typing calls onTextChanged, which starts a page-1
 * HttpSearchTask tagged with its query; onFinishSearchTask fills the list or, if the text has
 * changed since, sends a new search. onScroll requests later pages, whose replies go to
 * onFinishSearchAddPageTask, and counters discard replies that belong to an older query. Tapping a
 * result fetches that set and opens HouseOfCardsActivity. The last query and results are saved in
 * onStop and restored in onCreate.
 */
package com.sm.android.Activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Adapter.SearchSetUiAdapter;
import com.sm.android.Base.SetItemData;
import com.sm.android.GsonWrapper.RetrieveSetsResponse;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SearchPrefs;
import com.sm.android.Task.HttpRequestTask;
import com.sm.android.Task.HttpSearchTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.UrlBuilder;
import com.sm.android.View.ClearEditText;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class SearchSetActivity extends FragmentActivity implements
        HttpSearchTask.OnListener,
        HttpRequestTask.OnListener,
        ClearEditText.OnTextChangedListener {

    private ListView listView;
    private OpenSansTextView noResultsTv;
    private ProgressBar progressBar;
    private Gson gSon;
    private String currentQuery = "";
    private SearchSetUiAdapter searchSetUiAdapter;
    /**
     * How many rows from the end of the list trigger loading the next page.
     */
    private int visibleThreshold = 10;
    /**
     * The next page to request; it only advances when the list has grown since the last page.
     */
    private int currentPage = 1;
    /**
     * List size after the last page was applied; growth past it marks that page as loaded.
     */
    private int previousTotal = 0;
    /**
     * True while a page is pending. It starts true, so no page is requested until the first search
     * has filled the list.
     */
    private boolean isLoading = true;
    /**
     * Gate for page-1 searches: true means none is in flight, so onTextChanged may start one.
     */
    private boolean firstInit = true;
    /**
     * Number of page-load tasks started and not yet finished.
     */
    private int pageTasksRunning = 0;
    /**
     * How many of the next page-load replies to drop because they belong to a replaced query.
     */
    private int stalePageTasks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_set);

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME |
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflator.inflate(R.layout.action_bar_search, null);
        ClearEditText searchEditText = (ClearEditText) actionBarView.findViewById(R.id.search_box);
        searchEditText.setOnTextChangedListener(this);
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        ab.setCustomView(actionBarView);

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true for Enter consumes that key, so pressing it neither runs a search
                // nor reaches the edit text.
                return ((keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });

        gSon = new GsonBuilder().create();

        noResultsTv = (OpenSansTextView) findViewById(R.id.search_set_no_results_tv);

        progressBar = (ProgressBar) findViewById(R.id.search_set_progress_spinner);

        listView = (ListView) findViewById(R.id.list_search_set);
        listView.setDivider(null);

        // adapter
        searchSetUiAdapter = new SearchSetUiAdapter(getApplicationContext());
        listView.setAdapter(searchSetUiAdapter);

        // when scrolling near the last item, load the next page to the bottom of the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the list has grown, the pending page counts as loaded and the page number
                // advances; for example, after a first search yields 20 rows, previousTotal goes 0
                // to 20 and currentPage goes 1 to 2.
                if (isLoading) {
                    if (totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }

                // Loads when the number of rows below the visible ones is within the threshold;
                // with 20 rows, 5 visible and the first visible at 8, 15 <= 18, so page 2 is
                // requested.
                if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                    String searchUrl =
                            UrlBuilder.getSearchForSetByTermUrl(currentQuery, currentPage);
                    searchUrl = StrUtils.escapeUnsafeString(searchUrl);
                    if (HttpTask.isNetworkAvailable(SearchSetActivity.this)) {
                        HttpSearchTask httpSearchTask = new HttpSearchTask(SearchSetActivity.this, 11);
                        String[] urlStrings = {searchUrl};
                        httpSearchTask.execute(urlStrings);
                        pageTasksRunning++;

                        // Set only if a task was actually started; with no network, the next
                        // scroll event tries again.
                        isLoading = true;
                    }
                }
            }
        });

        // handle item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SetItemData setItemData = searchSetUiAdapter.getItem(position);

                handleLoadSetOfCardsRequest(setItemData.getId());
            }
        });

        // load the previously used search term back
        currentQuery = SearchPrefs.getInstance().getSearchTerm();
        if (!currentQuery.isEmpty()) {
            searchEditText.setText(currentQuery);
            searchEditText.setSelection(currentQuery.length());
            // Paired with cacheSearchResults in onStop to bring back the results of the restored
            // term.
            searchSetUiAdapter.setData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stores the term and results so onCreate can restore them the next time the activity is
        // created.
        SearchPrefs.getInstance().setSearchTerm(currentQuery);
        searchSetUiAdapter.cacheSearchResults();
    }

    private void handleLoadSetOfCardsRequest(String setId) {
        String url = UrlBuilder.getViewSetByIdUrl(setId);
        // Task type 14; its reply arrives in onFinishHttpTask.
        HttpRequestTask httpRequestTask = new HttpRequestTask(SearchSetActivity.this, 14);
        String[] urlStrings = {url};
        httpRequestTask.execute(urlStrings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(SearchSetActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFinishSearchAddPageTask(String response, int taskType) {
        // Counted down before the stale check, so it also covers replies that are discarded.
        pageTasksRunning--;
        if (stalePageTasks > 0) {
            stalePageTasks--;
            return;
        }
        if (response != null) {
            RetrieveSetsResponse setResponse = gSon.fromJson(response, RetrieveSetsResponse.class);
            if (setResponse.results != null) {
                for (RetrieveSetsResponse.Result res : setResponse.results) {
                    SetItemData setItemData = new SetItemData(res.set_id, res.title, "", res.subject);
                    searchSetUiAdapter.addItem(setItemData);
                }
            }

            searchSetUiAdapter.notifyDataSetChanged();
        } else {
            // A failed page does not grow the list, so currentPage stays the same and clearing
            // isLoading lets the next scroll request that page again.
            isLoading = false;
        }
    }

    @Override
    public void onFinishSearchTask(String response, String query) {
        if (response != null) {

            // A response for a query other than currentQuery is dropped. Instead, unless the text is
            // empty, a new page 1 search is sent for the current text, which catches up with typing
            // done while the old search ran.
            if (query.equals(currentQuery)) {
                progressBar.setVisibility(View.GONE);

                RetrieveSetsResponse setResponse = gSon.fromJson(response, RetrieveSetsResponse.class);
                // The old rows are cleared before the new results are added, so page 1 always
                // replaces the list rather than extending it.
                searchSetUiAdapter.clear();
                if (setResponse.results != null) {
                    for (RetrieveSetsResponse.Result res : setResponse.results) {
                        SetItemData setItemData = new SetItemData(res.set_id, res.title, "", res.subject);
                        searchSetUiAdapter.addItem(setItemData);
                    }
                    searchSetUiAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    listView.setSelection(0);

                } else if (!query.isEmpty()) {
                    // The no-results text is shown only when the reply has no result list and the
                    // query is non-empty.
                    noResultsTv.setVisibility(View.VISIBLE);
                }

                // Reopens the gate so the next text change can send a new page-1 search.
                firstInit = true;
            } else if (currentQuery.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                firstInit = true;
            } else {
                String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
                url = StrUtils.escapeUnsafeString(url);
                if (HttpTask.isNetworkAvailable(SearchSetActivity.this)) {
                    // Task type 10 with currentQuery attached, so its reply can be matched again
                    // in this method.
                    HttpSearchTask httpSearchTask = new HttpSearchTask(SearchSetActivity.this, 10, currentQuery);
                    String[] urlStrings = {url};
                    httpSearchTask.execute(urlStrings);

                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noResultsTv.setVisibility(View.GONE);
                    firstInit = false;
                } else {
                    progressBar.setVisibility(View.GONE);
                    firstInit = true;
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            firstInit = true;
        }
    }

    @Override
    public void onFinishHttpTask(String response, int taskType) {
        // A null reply does nothing, leaving the user on the search screen.
        if (response != null) {
            // Mode preferences are reset before HouseOfCardsActivity opens; this activity then
            // finishes.
            ModePrefs.getInstance().setDefault();

            Intent houseOfCardsIntent = new Intent(this, HouseOfCardsActivity.class);
            startActivity(houseOfCardsIntent);
            finish();
        }
    }

    @Override
    public void onTextChanged(String txt) {
        // Any text change resets paging to page 1. It also marks every page task still running as
        // stale, so their replies are dropped when they arrive.
        currentPage = 1;
        previousTotal = 0;
        isLoading = true;
        stalePageTasks = pageTasksRunning;

        int lastCharacterIdx = txt.length() - 1;
        // Text ending in a space is ignored; for example, typing "math " keeps currentQuery as
        // "math" and sends nothing.
        if (lastCharacterIdx > -1 &&
                txt.charAt(lastCharacterIdx) != ' ') {
            currentQuery = txt;

            // While a page-1 search is in flight, only currentQuery is updated. The reply for the
            // older text then fails the query match in onFinishSearchTask, which sends a new
            // search for this text; so typing "cat" while "ca" is still loading ends with a search
            // for "cat".
            if (firstInit) {
                String url = UrlBuilder.getSearchForSetByTermUrl(txt, 1);
                url = StrUtils.escapeUnsafeString(url);
                if (HttpTask.isNetworkAvailableWithDialog(SearchSetActivity.this)) {
                    HttpSearchTask httpSearchTask = new HttpSearchTask(SearchSetActivity.this, 10, currentQuery);
                    String[] urlStrings = {url};
                    httpSearchTask.execute(urlStrings);

                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noResultsTv.setVisibility(View.GONE);
                    firstInit = false;
                }
            }
        } else if (txt.isEmpty()) {
            // Empty text clears the list and hides both views without sending a request.
            currentQuery = txt;

            searchSetUiAdapter.clear();

            listView.setVisibility(View.GONE);
            noResultsTv.setVisibility(View.GONE);
        }
    }
}
