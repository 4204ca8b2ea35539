/*
 * A base activity that shows items in a vertical RecyclerView and loads them off the main thread,
 * with subclasses supplying data and views by overriding the empty hook methods. onCreate sets the
 * layout, finds the empty-state container and the list, and builds the adapter. When hasLoadMore
 * is true it also attaches a scroll listener that fetches another page once the last item is fully
 * shown. loadData runs loadInBackground on the thread pool and hands the result to onDataLoaded on
 * the main thread, while setEmptyText shows a waiting message or the empty panel depending on
 * getItemCount. The loadTask field is shared by the first load and every page load, so only the
 * task started last can be cancelled later.
 */
package com.melraro.android;

import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melraro.android.kfkt.R;

import java.util.List;

/**
 * @Package com.melraro.android
 */
public class BaseRecyclerActivity extends AppCompatActivity {


  /**
   * Assigned in onCreate from R.id.recycler_view and null before that, so setupRecyclerView and
   * the scroll listeners must only run after that lookup.
   */
  public RecyclerView recyclerView;



  /**
   * Set true by the first completed load and never reset; setEmptyText uses it to choose whether
   * the progress spinner is shown.
   */
  protected boolean loaded = false;
  /**
   * Found in onCreate; it holds the empty-text view (android.R.id.empty) and a progress view
   * (android.R.id.progress), and the two runnables below show or hide it as a whole.
   */
  protected View emptyContainer;

  /**
   * Kept as fields so setEmptyText can remove a pending show or hide by identity before posting a
   * new one.
   */
  private final Runnable hideEmptyRunnable = new Runnable() {
    @Override
    public void run() {
      emptyContainer.setVisibility(View.GONE);
    }
  };
  private final Runnable showEmptyRunnable = new Runnable() {
    @Override
    public void run() {
      emptyContainer.setVisibility(View.VISIBLE);
    }
  };

  /**
   * The current first load or page load; cleared by the first load's onCancelled and
   * onPostExecute, and cancelled by loadData and onDestroy.
   */
  private AsyncTask<Object, Object, Object> loadTask;

  /**
   * Installs a divider, a vertical linear layout manager, an animator and a forwarding adapter;
   * the paging listener casts the layout manager to LinearLayoutManager, so an override that
   * replaces it must keep that type.
   */
  protected void setupRecyclerView(Bundle savedInstanceState) {

    decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
    recyclerView.addItemDecoration(decoration);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    recyclerView.setLayoutManager(layoutManager);

    // Passes each finished change animation to onItemChangeFinished after the default handling.
    recyclerView.setItemAnimator(new DefaultItemAnimator() {
      @Override
      public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
        super.onChangeFinished(item, oldItem);
        BaseRecyclerActivity.this.onItemChangeFinished(item,oldItem);
      }
    });

    // Holds no data itself: count, ids, view types, holder creation and binding all come from the
    // activity's hooks, so a subclass that changes its data must notify recyclerView.getAdapter().
    final RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
      @Override
      public int getItemCount() {
        return BaseRecyclerActivity.this.getItemCount();
      }

      @Override
      public long getItemId(int position) {
        return getStableItemId(position);
      }

      @Override
      public int getItemViewType(int position) {
        return BaseRecyclerActivity.this.getItemViewType(position);
      }


      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        onBindItem(holder,position);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // The base call falls back to the two-argument onBindViewHolder, so onBindItem runs for
        // every bind and bindWithPayloads runs after it with the same payloads.
        super.onBindViewHolder(holder, position, payloads);
        bindWithPayloads(holder,position,payloads);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
          int viewType) {
        return createItemViewHolder(parent,viewType);
      }
    };
    // Set before setAdapter, because RecyclerView rejects a change to stable ids once the adapter
    // has observers.
    adapter.setHasStableIds(hasStableIds());
    recyclerView.setAdapter(adapter);
  }

  protected void onItemChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {

  }
  private void bindWithPayloads(RecyclerView.ViewHolder holder, int position,
      List payloads) {

  }
  protected void onBindItem(RecyclerView.ViewHolder holder, int position) {

  }

  /**
   * Null by default; a subclass must override this whenever getItemCount can exceed zero, since
   * RecyclerView needs a holder for every position it lays out.
   */
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent,
      int viewType) {
    return null;
  }


  /**
   * Runs on the main thread from the load task's onPreExecute, before any background work starts.
   */
  protected void onLoadStart() {

  }

  protected void setContentLayout() {
    setContentView(R.layout.recycler_activity);
  }
  /**
   * The latest call wins, because pending show and hide posts are removed first; with non-empty
   * text and no items the panel appears after 500 ms, otherwise a hide is posted for the next
   * message loop pass. For example, the waiting string with getItemCount() == 0 gives empty =
   * true and a delayed show, while null text from onDataLoaded only queues a hide.
   */
  protected void setEmptyText(CharSequence text) {

    boolean empty = !TextUtils.isEmpty(text) && getItemCount() <= 0;
    emptyContainer.removeCallbacks(this.hideEmptyRunnable);
    emptyContainer.removeCallbacks(this.showEmptyRunnable);
    if (empty)
      emptyContainer.postDelayed(showEmptyRunnable, 500);
    else
      emptyContainer.post(hideEmptyRunnable);
    // With null or empty text, the text and progress views keep their last state.
    if (TextUtils.isEmpty(text))return;
    TextView tv = (TextView) emptyContainer.findViewById(android.R.id.empty);
    tv.setVisibility(View.VISIBLE);
    tv.setText(text);
    // Although the text was set, the text view stays visible only when the list is empty.
    tv.setVisibility(empty?View.VISIBLE:View.GONE);
    // Before the first load completes, the spinner shows beside the text; afterwards it is
    // INVISIBLE, so it still keeps its layout space.
    if (loaded) {
      emptyContainer.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
    } else {
      emptyContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Read once in onCreate, so a subclass must set it false before onCreate reaches the check, for
   * instance in a field initializer.
   */
  protected boolean autoLoad = true;

  /**
   * Cancels any running task, then starts a new one with onLoadStart on the main thread and
   * onPrepareLoad and getLoadingProgress in the background, the latter delivered to onProgress.
   * loadInBackground runs only if a network is connected and the activity is not finishing, and
   * its result, or null, goes to onDataLoaded.
   */
  protected void loadData() {

    // A cancelled task reports through onCancelled instead of onPostExecute, so its result never
    // reaches onDataLoaded.
    if (loadTask != null)
      loadTask.cancel(true);
    loadTask = new AsyncTask<Object, Object, Object>() {
      @Override
      protected Object doInBackground(Object... params) {
        if (!isFinishing())
        {
          onPrepareLoad();
          publishProgress(getLoadingProgress());
        }
        // Checked on the worker thread; with no active or connected network the task returns null,
        // and onDataLoaded still runs with null.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()){
          // network not connected
          return null;
        }

        if (!isFinishing()) {
          return loadInBackground(params);
        }else{
          return null;
        }

      }

      @Override
      protected void onCancelled() {
        super.onCancelled();
        if (loadTask == this)
          loadTask = null;
      }

      @Override
      protected void onPostExecute(Object o) {

        // Set even for a null result, so any completed load hides the spinner in later
        // setEmptyText calls.
        loaded = true;
        // Skipped when the activity is finishing, but loadTask is still cleared below if it still
        // refers to this task.
        if (!isFinishing()) {

          onDataLoaded(o);
        }
        if (loadTask == this)
          loadTask = null;
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        onLoadStart();
      }

      @Override
      protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (!isFinishing()) {

          // values[0] is whatever getLoadingProgress returned, possibly null.
          onProgress(values[0]);
        }
      }
    };
    // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of queuing
    // behind them on the serial default.
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // Called right after the start; with no items yet, the waiting text appears after 500 ms
    // unless onDataLoaded hides it first.
    setEmptyText(getString(R.string.please_waiting));
  }

  protected void onPrepareLoad() {
  }

  protected Object getLoadingProgress() {
    return null;
  }
  /**
   * Called on a worker thread; oldSize receives itemCount - 1 from the scroll listener (19 when 20
   * items are listed), and manual is always true there.
   */
  protected Object loadMoreData(int oldSize, boolean manual) {
    return null;
  }
  protected Object loadInBackground(Object[] params) {
    return null;
  }


  protected DividerItemDecoration decoration;
  private RecyclerView.OnScrollListener scrollLoader;
  /**
   * Optional hook that onDestroy cancels before it cancels loadTask.
   */
  protected Cancellable canceller;

  /**
   * Order matters: the layout must be set before the views are found, and setupRecyclerView needs
   * recyclerView, so paging and the autoload come after it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    emptyContainer = findViewById(R.id.desc_empty_container);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    setupRecyclerView(savedInstanceState);

    if (hasLoadMore()) {
      // Also stored in a field so the page task's onPostExecute can add this same listener back
      // after it removes itself.
      final RecyclerView.OnScrollListener scrollLoader = this.scrollLoader = new RecyclerView.OnScrollListener() {
        Rect visibleRect = new Rect();
        @Override
        public void onScrolled(RecyclerView recyclerView, int l, int t) {
          LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

          int itemCount = layoutManager.getItemCount();
          int lastPosition = layoutManager.findLastVisibleItemPosition();
          // Proceeds only when the adapter's last position is on screen; with 20 items,
          // lastPosition must be 19.
          if (lastPosition == itemCount - 1) {
            View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if (last == null) {
              return;
            }

            ViewConfiguration vc = ViewConfiguration.get(BaseRecyclerActivity.this);
            // When the last item ends above the bottom edge by more than the touch slop, the list
            // is too short to have been scrolled to its end, so nothing is loaded.
            if (last.getBottom() + vc.getScaledTouchSlop() < recyclerView.getHeight())
            {
              // the items do not reach the bottom of the list
              return;
            }
            if (!last.getLocalVisibleRect(visibleRect)) {
              // the last item is not visible at all
              return;
            }
            if (visibleRect.bottom < last.getHeight()) {
              // the last item is still clipped at the bottom
              return;
            }
            // Read on the main thread before the task starts, so onMoreLoaded learns which item
            // was last when paging began, even if the list changes meanwhile.
            final long stableItemId = BaseRecyclerActivity.this.recyclerView.getAdapter().getItemId(layoutManager.getItemCount()-1);

            // Stored in loadTask so onDestroy can cancel it.
            loadTask = new AsyncTask<Object, Object, Object>() {
              @Override
              protected Object doInBackground(Object... params) {
                return loadMoreData(itemCount - 1, true);
              }

              @Override
              protected void onCancelled() {
                super.onCancelled();
                // On cancel, the spinner is hidden; the scroll listener is added back unless this
                // task is still the stored one, as when onDestroy cancelled it.
                findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                if (loadTask != this)
                  BaseRecyclerActivity.this.recyclerView.addOnScrollListener(BaseRecyclerActivity.this.scrollLoader);
              }

              @Override
              protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                onMoreLoaded(stableItemId,o);
                findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                // Paging is armed again only after the result has been handed over, so at most one
                // page load runs at a time.
                BaseRecyclerActivity.this.recyclerView.addOnScrollListener(BaseRecyclerActivity.this.scrollLoader);

              }

              @Override
              protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
              }
            };

            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Removing the listener while a page loads stops further scroll events from starting
            // more tasks.
            BaseRecyclerActivity.this.recyclerView.removeOnScrollListener(this);
          }
        }
      };
      recyclerView.addOnScrollListener(scrollLoader);
    }
    if (autoLoad)
      loadData();


    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    if (fab != null)
    {
      // The button is hidden without animation, then shown with one after 300 ms; the custom show
      // and hide animations are set only at that first show.
      fab.hide(false);
      new Handler().postDelayed(() -> {

        fab.show(true);
        fab.setShowAnimation(AnimationUtils.loadAnimation(this,R.anim.show_from_bottom));
        fab.setHideAnimation(AnimationUtils.loadAnimation(this,R.anim.hide_to_bottom));
      },300);

      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);

          // Steps of 6 pixels or less are ignored; scrolling down (dy > 0) hides the button and
          // scrolling up shows it.
          if(Math.abs(dy)>6)
          {
            if(dy>0)
              fab.hide(true);
            else
              fab.show(true);
          }
        }
      });
    }


  }

  /**
   * Work is cancelled before the listeners are cleared, so a pending page task reaches onCancelled
   * rather than onPostExecute and cannot add a listener back.
   */
  @Override
  protected void onDestroy() {
    if (canceller != null) {
      canceller.cancel();
    }
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    recyclerView.clearOnScrollListeners();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Finishes the activity, running any shared-element return transition first.
        ActivityCompat.finishAfterTransition(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onProgress(Object progress) {

  }

  protected void onMoreLoaded(long stableItemId,Object result) {

  }

  /**
   * setEmptyText(null) drops any pending show of the empty panel and queues a hide.
   */
  protected void onDataLoaded(Object result) {

    setEmptyText(null);
  }


  /**
   * Feeds both the adapter and setEmptyText; 0 by default, so the list starts empty.
   */
  protected int getItemCount() {
    return 0;
  }

  /**
   * Also read by the paging listener for the last item, where it yields NO_ID unless overridden.
   */
  protected long getStableItemId(int position) {
    return RecyclerView.NO_ID;
  }

  protected int getItemViewType(int position) {
    return 0;
  }

  protected boolean hasStableIds() {
    return false;
  }

  /**
   * Read once in onCreate; returning true installs the paging scroll listener.
   */
  protected boolean hasLoadMore() {
    return false;
  }

  /**
   * Single-method hook held in canceller and called from onDestroy.
   */
  interface Cancellable {
    void cancel();
  }
}
