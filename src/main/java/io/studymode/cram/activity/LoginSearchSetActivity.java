/*
 * Lets a guest search for sets and open one. Typing in the action-bar SearchView starts a
 * first-page search, scrolling near the end of the list fetches further pages, and tapping a
 * result requests that set. Searches and page loads run through HttpSearchNoTokenTask and report
 * back to onFinishSearchTask and onFinishSearchAddPageTask, which parse the JSON with Gson into
 * SearchSetUiAdapter rows. The shared fields currentQuery, currentPage, previousTotal, isLoading,
 * firstInit and pageQuery link these callbacks, so a response is applied only while it still
 * matches the current query. A loaded set opens LoginHouseOfCardsActivity, and the search term is
 * saved through SearchPrefs in onStop and read back on create.
 */
package io.studymode.cram.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.appcompat.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.studymode.cram.R;
import io.studymode.cram.adapter.SearchSetUiAdapter;
import io.studymode.cram.base.SetItemData;
import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.RetrieveSetsResponse;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.task.HttpRequestNoTokenTask;
import io.studymode.cram.task.HttpSearchNoTokenTask;
import io.studymode.cram.util.FontHelper;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.view.OpenSansTextView;

/**
 * Searches for sets via the no-token api. Pressing a search result loads the set; once it is
 * successfully loaded, the user is redirected to the
 * {@link io.studymode.cram.activity.LoginHouseOfCardsActivity}.
 */
public class LoginSearchSetActivity extends RootActivity implements SearchView.OnQueryTextListener, HttpRequestNoTokenTask.OnListener,
        HttpSearchNoTokenTask.OnListener {
    private ListView listView;
    SearchSetUiAdapter searchSetUiAdapter;
    private Gson gSon;
    private SearchView searchView;
    String currentQuery = "";
    private OpenSansTextView noResultsTv;
    private ProgressBar progressBar;
    /**
     * How many rows from the end of the list the scroll listener starts the next page request;
     * with 10, a 30-row list showing 8 rows from row 15 triggers, since 30 - 8 = 22 <= 15 + 10.
     */
    int visibleThreshold = 10;
    /**
     * Page number for the next page request; it is reset to 1 on each text change and raised in
     * onScroll once a page's rows arrive.
     */
    int currentPage = 1;
    /**
     * Row count seen when the last page arrived; a larger total tells onScroll that the pending
     * page has landed.
     */
    int previousTotal = 0;
    /**
     * True while a page is expected, which blocks further page requests; it is cleared in onScroll
     * when the row count grows, or when a page request for the current query returns null.
     */
    boolean isLoading = true;
    /**
     * Gate for starting a first-page search: false while one is in flight, so onQueryTextChange
     * only records new text and onFinishSearchTask searches again if the text changed.
     */
    private boolean firstInit = true;
    /**
     * The query the last next-page request was made for.
     */
    private String pageQuery = "";

/* ACTIVITY LIFECYCLE ****************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_set);
        // One Gson instance parses every search, page and set response in the callbacks below.
        gSon = new GsonBuilder().create();
        noResultsTv = (OpenSansTextView) findViewById(R.id.no_results);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.set_search_results);
        listView.setDivider(null);
        searchSetUiAdapter = new SearchSetUiAdapter(getApplicationContext());
        listView.setAdapter(searchSetUiAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A pending page counts as loaded once the list has more rows than before. For
                // example, when the first search fills 20 rows, previousTotal goes from 0 to 20
                // and currentPage from 1 to 2, so the next request asks for page 2.
                if (isLoading) {
                    if (totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // Near the end of the list: load the next page
                if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, currentPage);
                    if (NetworkManager.isNetworkAvailable(LoginSearchSetActivity.this)) {
                        new HttpSearchNoTokenTask(LoginSearchSetActivity.this, 6).execute(url);
                        // Records which query this page belongs to, so onFinishSearchAddPageTask
                        // can drop a page that arrives after the query changed.
                        pageQuery = currentQuery;
                        // Offline, the next scroll tries again.
                        isLoading = true;
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the tapped row's SetItemData and requests the set by its id; the
                // outcome arrives in onFinishHttpTask.
                SetItemData data = searchSetUiAdapter.getItem(position);
                handleLoadSetOfCardsRequest(data.getId());
            }
        });
        // Restores the term that onStop saved; setData is called on the adapter only when that
        // term is non-empty.
        currentQuery = SearchPrefs.getInstance().getSearchTerm();
        if (!currentQuery.isEmpty()) {
            searchSetUiAdapter.setData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.menu_search_sets, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) menuItem.getActionView();
        // Looks up the SearchView's inner text field by id to set its typeface and to prefill it
        // with the saved term.
        EditText textView = ((EditText) searchView.findViewById(R.id.search_src_text));
        textView.setTypeface(FontHelper.getOpenSansFont(this, 7));
        // ASSUME: the search term is not set to null or undefined
        currentQuery = SearchPrefs.getInstance().getSearchTerm();
        if (!currentQuery.isEmpty()) {
            // Places the cursor after the prefilled term so further typing appends to it.
            textView.setText(currentQuery);
            textView.setSelection(currentQuery.length());
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false); // Do not iconify the widget
        searchView.requestFocus();
        // Show keyboard when activity is started
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
        // The listener is attached after the prefill, so setting the text above does not go
        // through onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current query so the next onCreate and onCreateOptionsMenu can restore it, and
        // asks the adapter to cache its results.
        SearchPrefs.getInstance().setSearchTerm(currentQuery);
        searchSetUiAdapter.cacheSearchResults();

    }


/* PRIVATE METHODS *******************************************************************************/

    /**
     * Requests the set with the given id via the no-token api; the result is delivered to
     * {@link #onFinishHttpTask(String)}.
     * @param setId the set id
     */
    final void handleLoadSetOfCardsRequest(String setId) {
        new HttpRequestNoTokenTask(this, setId).execute();
    }

/* INTERFACE METHODS *****************************************************************************/

    /**
     * Called when a menu item is selected.
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than search and home go to the superclass, and its answer becomes the return
        // value.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_search:
                onSearchRequested();
                break;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

/* INTERFACE METHODS - HttpSearchNoTokenTask *****************************************************/

    @Override
    public void onFinishSearchAddPageTask(String json, int page) {
        // A null response leaves the list unchanged, and the next scroll asks again.
        if (json != null && pageQuery.equals(currentQuery)) {
            // Page rows are appended to the existing list. A response without results adds nothing
            // but still notifies the adapter.
            RetrieveSetsResponse resp = gSon.fromJson(json, RetrieveSetsResponse.class);
            if (resp.results != null) {
                for (RetrieveSetsResponse.Result result : resp.results) {
                    SetItemData data = new SetItemData(result.set_id, result.title, "", result.subject);
                    searchSetUiAdapter.addItem(data);
                }
            }
            searchSetUiAdapter.notifyDataSetChanged();
        } else if (json == null && pageQuery.equals(currentQuery)) {
            // A failed page for the current query clears isLoading so the next scroll retries. A
            // page for an older query is dropped either way.
            isLoading = false;
        }
    }

    @Override
    public void onFinishSearchTask(String json, String searchTerm) {
        if (json != null) {
            // Only a response for the query still in the box replaces the list, and the old rows
            // are cleared first so two searches never mix.
            if (searchTerm.equals(currentQuery)) {
                progressBar.setVisibility(View.GONE);
                RetrieveSetsResponse resp = gSon.fromJson(json, RetrieveSetsResponse.class);
                searchSetUiAdapter.clear();
                // With results, the list is shown and scrolled to the top. With none, the
                // no-results text appears unless the term was empty.
                if (resp.results != null) {
                    for (RetrieveSetsResponse.Result result : resp.results) {
                        SetItemData data = new SetItemData(result.set_id, result.title, "", result.subject);
                        searchSetUiAdapter.addItem(data);
                    }
                    searchSetUiAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    listView.setSelection(0); // scroll back to the top
                } else if (!searchTerm.isEmpty()) {
                    noResultsTv.setVisibility(View.VISIBLE);
                }
                // Reopening the gate lets the next text change start a fresh search.
                firstInit = true;
            } else if (currentQuery.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                firstInit = true;
            } else {
                // The query changed while searching: search again for the current one
                String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
                // Without a network no new search starts, and the gate reopens for the next text
                // change.
                if (NetworkManager.isNetworkAvailable(this)) {
                    new HttpSearchNoTokenTask(this, 5, currentQuery).execute(url);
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

/* INTERFACE METHODS - HttpRequestNoTokenTask ****************************************************/

    @Override
    public void onFinishHttpTask(final String json) {
        if (json == null) {
            // A null response shows the default error toast and leaves the user on the search
            // screen.
            ToastUtils.toastDefaultErrorMsg();
        } else if (json.charAt(0) != '[') { // not a JSON array: error response
            // A response that does not start with '[' is parsed as an ErrorResponse, and its
            // description is shown.
            ErrorResponse err = gSon.fromJson(json, ErrorResponse.class);
            ToastUtils.toastMsg(err.error_description);
        } else {
            // Reset mode prefs
            ModePrefs.getInstance().setDefault();

            // Open the loaded set
            Intent intent = new Intent(this, LoginHouseOfCardsActivity.class);
            startActivity(intent);
            // Finishing after the start keeps this search screen out of the back stack behind the
            // opened set.
            finish();
        }

    }

/* INTERFACE METHODS - SearchView.OnQueryTextListener ********************************************/


    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning true marks the submit as handled, so the SearchView runs no default action of
        // its own; searching happens as the text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newQuery) {
        // Each text change resets paging to its initial values, so onScroll treats the next result
        // list as a fresh first page.
        currentPage = 1;
        previousTotal = 0;
        isLoading = true;
        int length = newQuery.length();
        int lastIndex = length - 1;
        // Only text that ends in a non-space character becomes the query. For example, "bio " is
        // ignored until the next letter, so a trailing space never starts a search.
        if (lastIndex > -1 && newQuery.charAt(lastIndex) != ' ') {
            currentQuery = newQuery;
            // While a search is in flight the text is only stored, and onFinishSearchTask searches
            // again for it.
            if (firstInit) {
                String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
                // This check may show a dialog when offline; in that case no search starts and
                // firstInit stays true.
                if (NetworkManager.isNetworkAvailableWithDialog(this)) {
                    new HttpSearchNoTokenTask(this, 5, currentQuery).execute(url);
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noResultsTv.setVisibility(View.GONE);
                    firstInit = false;
                }
            }
        } else if (newQuery.isEmpty()) {
            currentQuery = newQuery;
            searchSetUiAdapter.clear();
            listView.setVisibility(View.GONE);
            noResultsTv.setVisibility(View.GONE);
        }
        // Returning false lets the SearchView go on with its default handling of the change.
        return false;
    }
}
