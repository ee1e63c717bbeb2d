/*
 * Searches remote sets by term as the user types and lists them, loading more pages as the list is
 * scrolled; tapping a set requests it and, on a successful reply, opens
 * NoAuthHouseOfCardsActivity. The firstInit flag allows only one first-page search at a time:
 * typing meanwhile only updates currentQuery, and when an outdated result arrives
 * onFinishSearchTask searches again for the latest text. Paging state (currentPage, previousTotal,
 * isLoading) resets per query, and next-page results are dropped when pageQuery no longer matches
 * currentQuery. onStop saves the term and the results, and onCreate and onCreateOptionsMenu
 * restore them.
 */
package io.studymode.cram.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.RetrieveSetsResponse;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.task.HttpRequestNoTokenTask;
import io.studymode.cram.task.HttpSearchNoTokenTask;
import io.studymode.cram.util.FontHelper;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.view.OpenSansTextView;

public class NoAuthSearchSetActivity extends RootActivity
    implements SearchView.OnQueryTextListener, HttpSearchNoTokenTask.OnListener,
    HttpRequestNoTokenTask.OnListener {

  private SearchSetUiAdapter searchSetUiAdapter;

  private ProgressBar progressBar;

  private ListView listView;

  private OpenSansTextView noResultsTv;

  private String currentQuery = "";

  /**
   * Margin in rows used by onScroll to decide when the end of the list is close enough to request
   * the next page.
   */
  private int visibleThreshold = 10;

  /**
   * Page number the next load-more request asks for; onScroll increments it when the list grows,
   * so the arrival of page-1 results makes it 2.
   */
  private int currentPage = 1;

  /**
   * Item count at the last observed growth; onScroll treats any larger count as a page having
   * arrived.
   */
  private int previousTotal = 0;

  /**
   * True while a page is awaited. It starts true so that the first results are counted as a
   * completed load instead of triggering another request right away.
   */
  private boolean isLoading = true;

  /**
   * Gate for first-page searches: true when none is in flight.
   */
  private boolean firstInit = true;

  /**
   * The query the last next-page request was made for.
   */
  private String pageQuery = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_set);
    noResultsTv = (OpenSansTextView) findViewById(R.id.search_set_no_results_tv);
    progressBar = (ProgressBar) findViewById(R.id.search_set_progress_spinner);
    listView = (ListView) findViewById(R.id.list_search_set);
    listView.setDivider(null);
    searchSetUiAdapter = new SearchSetUiAdapter(this.getApplicationContext());
    listView.setAdapter(searchSetUiAdapter);

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {

        if (isLoading) {
          if (totalItemCount > previousTotal) {
            isLoading = false;
            previousTotal = totalItemCount;
            currentPage++;
          }
        }

        // Requests the next page when the rows below the visible window fit within the margin; for
        // example, 20 items with 8 visible from row 3 gives 20 - 8 = 12, which is at most 3 + 10 =
        // 13, so page currentPage is requested.
        if (!isLoading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
          String addPageUrl = UrlBuilder.getSearchForSetByTermUrl(currentQuery, currentPage);
          if (NetworkManager.isNetworkAvailable(NoAuthSearchSetActivity.this)) {
            new HttpSearchNoTokenTask(NoAuthSearchSetActivity.this, 6).execute(addPageUrl);
            // Records which query this page belongs to, so a late reply for an older query is
            // ignored.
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
        SetItemData setItemData = searchSetUiAdapter.getItem(position);
        handleLoadSetOfCardsRequest(setItemData.getId());
      }
    });

    currentQuery = SearchPrefs.getInstance().getSearchTerm();
    // A term saved by onStop means adapter contents exist from before, so setData is called to
    // fill the adapter.
    if (!currentQuery.isEmpty()) {
      searchSetUiAdapter.setData();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_search, menu);

    final SearchManager searchManager =
        (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView =
        (SearchView) menu.findItem(R.id.search_set).getActionView();

    EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
    searchText.setTypeface(FontHelper.getOpenSansFont(this, 7));

    // Puts the saved term back into the field with the cursor at its end.
    currentQuery = SearchPrefs.getInstance().getSearchTerm();
    if (!currentQuery.isEmpty()) {
      searchText.setText(currentQuery);
      searchText.setSelection(currentQuery.length());
    }

    searchView.setSearchableInfo(
        searchManager.getSearchableInfo(getComponentName()));

    // Keeps the search field expanded instead of collapsing it to an icon, and the next lines
    // focus it and show the keyboard.
    searchView.setIconifiedByDefault(false);

    searchView.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(searchView, 0);

    searchView.setOnQueryTextListener(this);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onFinishHttpTask(String content) {
    // A null reply shows the default error toast.
    if (content == null) {
      ToastUtils.toastDefaultErrorMsg();
      return;
    }

    // A body starting with '[' counts as success. Anything else, including an empty body, is
    // parsed as an error response, whose description is shown if parsing succeeds.
    if (content.isEmpty() || content.charAt(0) != '[') {
      ErrorResponse errorResponse = Parser.getInstance().getErrorResponse(content);
      if (errorResponse != null) {
        ToastUtils.toastMsg(errorResponse.error_description);
      } else {
        ToastUtils.toastDefaultErrorMsg();
      }
    } else {
      // Mode prefs are reset before the set screen opens, and finish removes this search screen
      // from the back stack.
      ModePrefs.getInstance().setDefault();
      Intent intent = new Intent(this, NoAuthHouseOfCardsActivity.class);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void onFinishSearchAddPageTask(String responseData, int pageNum) {
    // A page that arrives after the query has changed would mix results, so it is dropped.
    if (!pageQuery.equals(currentQuery)) {
      return;
    }
    if (responseData == null) {
      // A failed page request clears isLoading so the next scroll asks for the same page again;
      // currentPage was not advanced.
      isLoading = false;
      return;
    }

    RetrieveSetsResponse searchResponse = Parser.getInstance().getRetrieveSetsResponse(responseData);
    if (searchResponse == null) {
      return;
    }

    if (searchResponse.results != null) {
      for (RetrieveSetsResponse.Result result : searchResponse.results) {
        SetItemData setItemData = new SetItemData(result.set_id,
            result.title, "", result.subject);
        searchSetUiAdapter.addItem(setItemData);
      }
      searchSetUiAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onFinishSearchTask(String responseData, String searchTerm) {
    // A failed search hides the spinner and reopens the gate so the next keystroke can search.
    if (responseData == null) {
      progressBar.setVisibility(View.GONE);
      firstInit = true;
      return;
    }

    // The result matches the latest text, so it replaces the list contents.
    if (searchTerm.equals(currentQuery)) {
      progressBar.setVisibility(View.GONE);
      RetrieveSetsResponse searchResponse = Parser.getInstance().getRetrieveSetsResponse(responseData);
      searchSetUiAdapter.clear();

      if (searchResponse == null) {
        noResultsTv.setText(R.string.app_default_error_msg_str);
        noResultsTv.setVisibility(View.VISIBLE);
      } else {
        if (searchResponse.results != null) {
          for (RetrieveSetsResponse.Result result : searchResponse.results) {
            SetItemData setItemData = new SetItemData(result.set_id,
                result.title, "", result.subject);
            searchSetUiAdapter.addItem(setItemData);
          }

          searchSetUiAdapter.notifyDataSetChanged();
          listView.setVisibility(View.VISIBLE);
          listView.setSelection(0);
        } else {
          // With no results array, the no-results label is shown only for a non-empty term.
          if (!searchTerm.isEmpty()) {
            noResultsTv.setVisibility(View.VISIBLE);
          }
        }
      }

      firstInit = true;
    } else if (currentQuery.isEmpty()) {
      progressBar.setVisibility(View.GONE);
      firstInit = true;
    } else {
      // The result is outdated, so page 1 of the latest query is requested and the gate stays
      // closed; offline, the gate reopens and the next keystroke retries.
      String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
      if (NetworkManager.isNetworkAvailable(this)) {
        new HttpSearchNoTokenTask(
            this, 5, currentQuery).execute(url);
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noResultsTv.setVisibility(View.GONE);
        firstInit = false;
      } else {
        progressBar.setVisibility(View.GONE);
        firstInit = true;
      }
    }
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
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Paging restarts for a new query; text ending in a space keeps the shown results and their
    // paging.
    if (!newText.endsWith(" ")) {
      currentPage = 1;
      previousTotal = 0;
      isLoading = true;
    }
    // The last character decides what happens: a non-space ending updates currentQuery and starts
    // a search if none is running. For example, typing "bio" and then "bio " searches "bio" once,
    // while the trailing space keeps the shown results and their paging.
    int lastCharLoc = newText.length() - 1;
    if (lastCharLoc > -1 && newText.charAt(lastCharLoc) != ' ') {
      currentQuery = newText;
      if (firstInit) {
        String url = UrlBuilder.getSearchForSetByTermUrl(newText, 1);
        if (NetworkManager.isNetworkAvailableWithDialog(this)) {
          new HttpSearchNoTokenTask(
              this, 5, currentQuery).execute(url);
          progressBar.setVisibility(View.VISIBLE);
          listView.setVisibility(View.GONE);
          noResultsTv.setVisibility(View.GONE);
          // While a search is already running, only currentQuery changes, and onFinishSearchTask
          // catches up when that search returns.
          firstInit = false;
        }
      }
    } else if (newText.isEmpty()) {
      currentQuery = newText;
      searchSetUiAdapter.clear();
      listView.setVisibility(View.GONE);
      noResultsTv.setVisibility(View.GONE);
    }

    // Returning false lets SearchView still perform its default handling of text changes.
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    // Returning true marks submit as handled, so SearchView does not launch its own search.
    return true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves the term and the adapter's results for the next onCreate.
    SearchPrefs.getInstance().setSearchTerm(currentQuery);
    searchSetUiAdapter.cacheSearchResults();
  }

  private void handleLoadSetOfCardsRequest(String setId) {
    new HttpRequestNoTokenTask(this, setId).execute();
  }
}
