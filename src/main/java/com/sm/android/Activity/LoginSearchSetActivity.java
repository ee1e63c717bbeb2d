/*
 * An activity that lets a user search card sets by typed text, page through the results and open
 * one. Each text change starts a first-page search only while firstInit is true. While that
 * request runs, later typing only updates currentQuery, and onFinishSearchTask either shows the
 * results if they match currentQuery or searches again for the latest query. Scrolling near the
 * end of the list requests the next page. Tapping a row downloads that set, and a JSON array reply
 * opens LoginHouseOfCardsActivity. The query and the results are cached in onStop, and a non-empty
 * cached query is restored in onCreate.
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
import com.sm.android.GsonWrapper.ErrorResponse;
import com.sm.android.GsonWrapper.RetrieveSetsResponse;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SearchPrefs;
import com.sm.android.Task.HttpRequestNoTokenTask;
import com.sm.android.Task.HttpSearchNoTokenTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.Utils.UrlBuilder;
import com.sm.android.View.ClearEditText;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class LoginSearchSetActivity extends FragmentActivity implements
		HttpSearchNoTokenTask.OnListener, HttpRequestNoTokenTask.OnListener,
		ClearEditText.OnTextChangedListener
{
	// ui controls
	private ListView listView;
	private OpenSansTextView noResultsTv;
	private ProgressBar progressBar;

	// local vars
	private String currentQuery = "";
	/**
	 * The query that the latest next-page request was sent for; onFinishSearchAddPageTask appends
	 * rows only while it still equals currentQuery, so a late page for an older query is dropped.
	 */
	private String pageQuery = "";
	private SearchSetUiAdapter searchSetUiAdapter;
	private Gson gSon;

	/**
	 * A next page is requested once the bottom of the loaded list is within this many rows of the
	 * first visible row.
	 */
	private int visibleThreshold = 10;
	/**
	 * The page number the next page request asks for; it rises only when the list has grown past
	 * previousTotal.
	 */
	private int currentPage = 1;
	private int previousTotal = 0;
	/**
	 * While true, no page request is sent. It starts true so the first batch of rows clears it:
	 * with previousTotal 0 and 20 rows loaded, isLoading turns false, previousTotal becomes 20 and
	 * currentPage becomes 2.
	 */
	private boolean isLoading = true;
	/**
	 * True when no first-page search is running; it lets only one such request be outstanding at a
	 * time.
	 */
	private boolean firstInit = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_set);

		// set custom actionbar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.action_bar_search, null);
		final ClearEditText searchEditText = (ClearEditText) v.findViewById(R.id.search_box);
		searchEditText.setOnTextChangedListener(this);
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, 0);
		actionBar.setCustomView(v);

		// handle enter key click
		searchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Consuming Enter keeps the key from acting on the box; searches run from text
				// changes instead.
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				return false;
			}
		});

		// UI controls
		noResultsTv = (OpenSansTextView) findViewById(R.id.search_set_no_results_tv);

		// gson init
		gSon = new GsonBuilder().create();

		// progress bar
		progressBar = (ProgressBar) findViewById(R.id.search_set_progress_spinner);

		// list view init
		listView = (ListView) findViewById(R.id.list_search_set);
		listView.setDivider(null);
		searchSetUiAdapter = new SearchSetUiAdapter(getApplicationContext());
		listView.setAdapter(searchSetUiAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i)
			{
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (isLoading)
				{
					if (totalItemCount > previousTotal)
					{
						isLoading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}

				// Example: with 20 rows and 8 visible, 20 - 8 = 12 <= firstVisibleItem + 10 once
				// firstVisibleItem reaches 2, so page 2 is requested.
				if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
				{
					String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, currentPage);
					url = StrUtils.escapeUnsafeString(url);

					if (HttpTask.isNetworkAvailable(LoginSearchSetActivity.this))
					{
						// load next page of results
						HttpSearchNoTokenTask taskSearch = new HttpSearchNoTokenTask(LoginSearchSetActivity.this, 13);
						// Set before execute so the reply can be matched against the query it
						// belongs to.
						pageQuery = currentQuery;
						taskSearch.execute(url);
						// Without network, the next scroll tries again.
						isLoading = true;
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SetItemData setItemData = searchSetUiAdapter.getItem(position);
				String setId = setItemData.getId();
				handleLoadSetOfCardsRequest(setId);
			}
		});

		// check for previous search and cached results
		currentQuery = SearchPrefs.getInstance().getSearchTerm();
		// An empty cached query leaves the list as the layout set it.
		if (!currentQuery.isEmpty())
		{
			searchEditText.setText(currentQuery);
			searchEditText.setSelection(currentQuery.length());
			searchSetUiAdapter.setData();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// cache current query
		SearchPrefs.getInstance().setSearchTerm(currentQuery);

		// cache results
		searchSetUiAdapter.cacheSearchResults();
	}

	private void handleLoadSetOfCardsRequest(String setId)
	{
		// download set of cards
		HttpRequestNoTokenTask task = new HttpRequestNoTokenTask(LoginSearchSetActivity.this, setId);
		task.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinishSearchAddPageTask(String response, int taskId)
	{
		// On a failed page for the current query, isLoading is cleared. currentPage was not
		// advanced because the list did not grow, so the next scroll asks for the same page again.
		if (response != null && currentQuery.equals(pageQuery))
		{
			RetrieveSetsResponse retrieveSetsResponse = gSon.fromJson(response, RetrieveSetsResponse.class);
			if (retrieveSetsResponse.results != null)
			{
				// Rows are appended after the ones already shown, not swapped in.
				for (RetrieveSetsResponse.Result result : retrieveSetsResponse.results)
				{
					SetItemData setItemData = new SetItemData(result.set_id, result.title, "", result.subject);
					searchSetUiAdapter.addItem(setItemData);
				}
			}
			searchSetUiAdapter.notifyDataSetChanged();
		}
		else if (response == null && currentQuery.equals(pageQuery))
		{
			isLoading = false;
		}
	}

	@Override
	public void onFinishSearchTask(String response, String queryText)
	{
		if (response != null)
		{
			// load recent results (obtained from search endpoint) that
			// corresponds to the currentQuery
			if (queryText.equals(currentQuery))
			{
				progressBar.setVisibility(View.GONE);

				RetrieveSetsResponse retrieveSetsResponse = gSon.fromJson(response, RetrieveSetsResponse.class);

				// clear old data
				searchSetUiAdapter.clear();

				// load most recent results
				if (retrieveSetsResponse.results != null)
				{
					for (RetrieveSetsResponse.Result result : retrieveSetsResponse.results)
					{
						SetItemData setItemData = new SetItemData(result.set_id, result.title, "", result.subject);
						searchSetUiAdapter.addItem(setItemData);
					}
					searchSetUiAdapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
					listView.setSelection(0);
				}
				else
				{
					// An empty query with no results shows neither the list nor the no-results
					// text.
					if (!queryText.isEmpty())
						noResultsTv.setVisibility(View.VISIBLE);
				}

				// reset state for the next search query
				firstInit = true;
			}
			else if (currentQuery.isEmpty())
			{
				progressBar.setVisibility(View.GONE);
				firstInit = true;
			}
			else
			{
				// perform search query
				String url = UrlBuilder.getSearchForSetByTermUrl(currentQuery, 1);
				url = StrUtils.escapeUnsafeString(url);

				// Unlike onTextChanged, no dialog is shown here when the network is down.
				if (HttpTask.isNetworkAvailable(LoginSearchSetActivity.this))
				{
					// perform flashcard search
					HttpSearchNoTokenTask taskRetrieveSearchResults = new HttpSearchNoTokenTask(LoginSearchSetActivity.this,
							12, currentQuery);
					taskRetrieveSearchResults.execute(url);
					progressBar.setVisibility(View.VISIBLE);

					// update ui
					listView.setVisibility(View.GONE);
					noResultsTv.setVisibility(View.GONE);

					firstInit = false;
				}
				else
				{
					progressBar.setVisibility(View.GONE);
					firstInit = true;
				}
			}
		}
		else
		{
			// A failed search hides the spinner and reopens the gate, so the next text change
			// retries.
			progressBar.setVisibility(View.GONE);
			firstInit = true;
		}
	}

	@Override
	public void onFinishHttpTask(String response)
	{
		if (response == null)
		{
			// toast generic error message
			ToastUtils.toastDefaultErrorMsg();
		}
		else
		{
			// check if Json is an array or object
			if (response.charAt(0) == '[')
			{
				// finished downloading set of cards

				// reset default mode
				ModePrefs.getInstance().setDefault();

				// go to login house of cards activity
				Intent i = new Intent(LoginSearchSetActivity.this,
						LoginHouseOfCardsActivity.class);
				startActivity(i);
				// Closing this screen keeps the search from staying on the back stack behind the
				// opened set.
				finish();
			}
			else
			{
				// error response
				ErrorResponse res = gSon.fromJson(response, ErrorResponse.class);
				ToastUtils.toastMsg(res.error_description);
			}
		}
	}

	@Override
	public void onTextChanged(String searchTerm)
	{
		// reset pagination controls
		currentPage = 1;
		previousTotal = 0;
		isLoading = true;

		// search
		int lastCharIndex = searchTerm.length()-1;
		// A term that ends with a space starts no search and leaves currentQuery unchanged. For
		// example, "bio " waits for the next word, while "bio" is searched.
		if (lastCharIndex>-1 && searchTerm.charAt(lastCharIndex) != ' ')
		{
			currentQuery = searchTerm;

			// If a search is already running, only currentQuery is updated here, and
			// onFinishSearchTask sends the newer query when that reply arrives.
			if (firstInit)
			{
				String url = UrlBuilder.getSearchForSetByTermUrl(searchTerm, 1);
				url = StrUtils.escapeUnsafeString(url);

				// Without a network a dialog is shown and firstInit stays true, so the next
				// keystroke tries again.
				if (HttpTask.isNetworkAvailableWithDialog(LoginSearchSetActivity.this))
				{
					// perform flashcard search
					HttpSearchNoTokenTask taskRetrieveSearchResults = new HttpSearchNoTokenTask(LoginSearchSetActivity.this,
							12, currentQuery);
					taskRetrieveSearchResults.execute(url);
					progressBar.setVisibility(View.VISIBLE);

					// update ui
					listView.setVisibility(View.GONE);
					noResultsTv.setVisibility(View.GONE);

					firstInit = false;
				}
			}
		}
		else if (searchTerm.isEmpty())
		{
			// Clearing the box sends no request; it only hides the list and the no-results text.
			currentQuery = searchTerm;

			listView.setVisibility(View.GONE);
			noResultsTv.setVisibility(View.GONE);
		}
	}
}
