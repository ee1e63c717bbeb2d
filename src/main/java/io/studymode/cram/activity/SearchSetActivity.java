/*
 * Shows a search box for card sets, runs the search over HTTP, lists the results, loads more pages
 * as the list nears its end, and opens the chosen set for study. Typing reaches onQueryTextChange,
 * which starts at most one first-page HttpSearchTask at a time. Its answer arrives in
 * onFinishSearchTask, which fills the list or, if the text changed meanwhile, searches again for
 * the latest text. The scroll listener and onFinishSearchAddPageTask share the paging fields and
 * the pending and stale counters, so page answers for an older query are dropped. The term is
 * saved in onStop and read back in onCreate and onCreateOptionsMenu.
 */
package io.studymode.cram.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;

import com.studymode.cram.R;

import io.studymode.cram.adapter.SearchSetUiAdapter;
import io.studymode.cram.base.SetItemData;
import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.model.RetrieveSetsResponse;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpSearchTask;
import io.studymode.cram.task.PrepareSetTask;
import io.studymode.cram.util.FontHelper;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.view.OpenSansTextView;

public class SearchSetActivity extends RootActivity implements SearchView.OnQueryTextListener,
        HttpSearchTask.OnListener {

    private String currentQuery = "";
    private ListView listView;
    private OpenSansTextView noResultsTv;
    private ProgressBar progressBar;

    /**
     * How many items from the end the list may be before it asks for the next page; see the worked
     * example in onScroll.
     */
    private int visibleThreshold = 10;
    /**
     * Page the next scroll request asks for. Page 1 comes from the first-page search, so this
     * becomes 2 once those results grow the list.
     */
    private int currentPage = 1;
    /**
     * Item count when the list last grew; growth past it is taken as the answer to the last page
     * request.
     */
    private int previousTotal = 0;
    /**
     * True while waiting for the list to grow, which blocks further page requests. It starts true
     * so no page is asked for before the first results arrive.
     */
    private boolean isLoading = true;

    /**
     * True when no first-page search is in flight; onQueryTextChange starts one only then, and
     * onFinishSearchTask sets it back.
     */
    private boolean firstInit = true;

    // Next-page requests sent and not yet answered, and how many of those belong to an older query.
    private int pendingPageRequests = 0;
    private int stalePageRequests = 0;

    private SearchSetUiAdapter searchSetUiAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_set);

        noResultsTv = (OpenSansTextView) findViewById(R.id.search_set_no_results_tv);
        progressBar = (ProgressBar) findViewById(R.id.search_set_progress_spinner);
        listView = (ListView) findViewById(R.id.list_search_set);
        listView.setDivider(null);
        searchSetUiAdapter = new SearchSetUiAdapter(getApplicationContext());
        listView.setAdapter(searchSetUiAdapter);

        // Loads the next result page when the list is scrolled near its end
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: the first results bring 20 items while previousTotal is 0, so loading
                // ends, previousTotal becomes 20 and currentPage becomes 2.
                if (isLoading) {
                    if (totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // Near-end test: with 20 items, 8 visible and the first visible at index 3, 20 - 8
                // = 12 is at most 3 + 10 = 13, so page currentPage is fetched.
                if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, currentPage);
                    if(NetworkManager.isNetworkAvailable(SearchSetActivity.this)) {
                        new HttpSearchTask(SearchSetActivity.this, 4).execute(url);
                        // Counted so that onFinishSearchAddPageTask knows how many page answers
                        // are still due when the query changes.
                        pendingPageRequests++;
                        // Offline, the next scroll tries again.
                        isLoading = true;
                    }
                }
            }
        });

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked set is prepared before the study screen opens; see
                // handleLoadSetOfCardsRequest.
                SetItemData setItemData = searchSetUiAdapter.getItem(position);
                handleLoadSetOfCardsRequest(setItemData.getId());
            }
        });

        // Restores the term saved in onStop; the adapter is asked to set its data only when a
        // saved term exists.
        currentQuery = SearchPrefs.getInstance().getSearchTerm();
        if (!currentQuery.isEmpty()) {
            searchSetUiAdapter.setData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search_set);
        SearchView searchView = (SearchView) searchItem.getActionView();
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTypeface(FontHelper.getOpenSansFont(SearchSetActivity.this, 7));

        // Refills the box with the saved term and puts the cursor at its end. The query listener
        // is attached only at the end of this method, so this setText does not reach
        // onQueryTextChange and starts no search.
        currentQuery = SearchPrefs.getInstance().getSearchTerm();
        if (!currentQuery.isEmpty()) {
            searchEditText.setText(currentQuery);
            searchEditText.setSelection(currentQuery.length());
        }

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The box is shown expanded with the keyboard raised, so the user can type at once.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchView, 0);

        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_set:
                onSearchRequested();
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving the term here lets onCreate and onCreateOptionsMenu refill the search when the
        // screen comes back.
        SearchPrefs.getInstance().setSearchTerm(currentQuery);
        searchSetUiAdapter.cacheSearchResults();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true marks the submit as handled, so SearchView skips its default action of
        // sending a search intent; searching happens as the text changes instead.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // A new query restarts paging from page 1. Text ending in a space keeps the shown results,
        // so it keeps their paging too.
        if (!query.endsWith(" ")) {
            currentPage = 1;
            previousTotal = 0;
            isLoading = true;
            // Every page request still in flight now belongs to the old query, and its answer is
            // dropped in onFinishSearchAddPageTask.
            stalePageRequests = pendingPageRequests;
        }
        int lastIndex = query.length() - 1;

        // Text ending in a space falls through both branches and leaves currentQuery unchanged.
        // Otherwise the latest text becomes currentQuery even while a search is in flight, so
        // onFinishSearchTask can notice the change and search again.
        if(lastIndex > -1 && query.charAt(lastIndex) != ' '){
            currentQuery = query;
            if(firstInit) {
                String url = UrlBuilder.getSearchForSetByTermUrl(query, 1);
                // Offline, a dialog is shown and firstInit stays true, so the next keystroke tries
                // again.
                if (NetworkManager.isNetworkAvailableWithDialog(this)) {
                    new HttpSearchTask(SearchSetActivity.this, 3, currentQuery).execute(url);
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noResultsTv.setVisibility(View.GONE);
                    firstInit = false;
                }
            }
        }else if (query.isEmpty()) {
            // Clearing the box empties the list at once; a first-page answer still in flight is
            // then handled by the empty-query branch of onFinishSearchTask.
            currentQuery = query;
            searchSetUiAdapter.clear();
            listView.setVisibility(View.GONE);
            noResultsTv.setVisibility(View.GONE);
        }
        // Returning false keeps SearchView's default handling, such as showing suggestions.
        return false;
    }

    @Override
    public void onFinishSearchAddPageTask(String json, int page) {
        // Stale answers are dropped in arrival order. With two page requests pending when a new
        // letter is typed, stalePageRequests is 2 and the next two answers are ignored.
        pendingPageRequests--;
        if (stalePageRequests > 0) {
            stalePageRequests--;
            return;
        }
        if(json != null) {
            RetrieveSetsResponse response = Parser.getInstance().getRetrieveSetsResponse(json);
            if(response != null) {
                RetrieveSetsResponse.Result[] results = response.results;
                if(results != null) {
                    for(RetrieveSetsResponse.Result r : results) {
                        SetItemData item = new SetItemData(r.set_id, r.title, "", r.subject);
                        // Appending raises the list's item count, which the scroll listener takes
                        // as the page having arrived before it moves on to the next page.
                        searchSetUiAdapter.addItem(item);
                    }
                    searchSetUiAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // A failed page leaves currentPage as it was and clears isLoading, so the next scroll
            // asks for the same page again.
            isLoading = false;
        }
    }

    @Override
    public void onFinishSearchTask(String json, final String query) {
        if(json != null) {
            // Only the answer for the current text is shown. Example: typing a, ab, abc quickly
            // sends only a; when its answer comes, abc differs, so the last branch searches for
            // abc.
            if(query.equals(currentQuery)) {
                progressBar.setVisibility(View.GONE);
                RetrieveSetsResponse response = Parser.getInstance().getRetrieveSetsResponse(json);
                // Results replace the list rather than extend it, and setSelection(0) below
                // scrolls back to the top.
                searchSetUiAdapter.clear();
                if(response == null) {
                    noResultsTv.setText(R.string.app_default_error_msg_str);
                    noResultsTv.setVisibility(View.VISIBLE);
                } else {
                    RetrieveSetsResponse.Result[] results = response.results;
                    if(results != null) {
                        for(RetrieveSetsResponse.Result r : results) {
                            SetItemData item = new SetItemData(r.set_id, r.title, "", r.subject);
                            searchSetUiAdapter.addItem(item);
                        }
                        searchSetUiAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                        listView.setSelection(0);
                    } else {
                        if(!query.isEmpty()) {
                            noResultsTv.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Ends the in-flight state so the next keystroke may start a new first-page
                // search.
                firstInit = true;
            } else if (currentQuery.isEmpty()) {
                // The box was cleared while searching, so there is nothing to show; only the
                // spinner stops.
                progressBar.setVisibility(View.GONE);
                firstInit = true;
            } else {
                String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
                if (NetworkManager.isNetworkAvailable(this)) {
                    new HttpSearchTask(SearchSetActivity.this, 3, currentQuery).execute(url);
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noResultsTv.setVisibility(View.GONE);
                    firstInit = false;
                } else {
                    // Offline, the spinner stops and the latest text stays unsearched until the
                    // next keystroke.
                    progressBar.setVisibility(View.GONE);
                    firstInit = true;
                }
            }
        } else {
            // A failed first-page request shows the default error text instead of results.
            progressBar.setVisibility(View.GONE);
            noResultsTv.setText(R.string.app_default_error_msg_str);
            noResultsTv.setVisibility(View.VISIBLE);
            firstInit = true;
        }
    }

    private void handleLoadSetOfCardsRequest(String requestedSetId) {
        PrepareSetTask.OnListener listener = new PrepareSetTask.OnListener() {
            @Override
            public void onFinishPrepareSet(String fixedSetId) {
                startHouseOfCardsActivity(fixedSetId);
            }

            @Override
            public void onFinishPrepareSetDraft(String fixedSetDraftId) { }
        };
        // The study screen opens only from onFinishPrepareSet, with the id that callback passes
        // in; the draft callback does nothing here.
        new PrepareSetTask(this, requestedSetId, 1, listener).execute();
    }

    private void startHouseOfCardsActivity(String initializedSetId) {
        SharedPrefs prefs = SharedPrefs.getInstance();
        // Stores the prepared id under this key and resets the study mode settings to their
        // defaults before the study screen opens.
        prefs.putString("cram.current.studying.set.id", initializedSetId);
        ModePrefs modePrefs = ModePrefs.getInstance();
        modePrefs.setDefault();
        startActivity(new Intent(SearchSetActivity.this, HouseOfCardsActivity.class));
        // Finishing removes the search screen, so going back from the study screen does not return
        // here.
        finish();
    }
}
