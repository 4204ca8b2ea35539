/*
 * A fragment that shows items in a vertical RecyclerView; subclasses fill it by overriding
 * getItemCount, getItemViewType, createItemViewHolder and onBindItem, and supply data from
 * loadInBackground. onCreateView inflates the layout, then onViewCreated wires the list, the
 * optional paging listener, the adapter and the floating button. onStart calls loadData and shows
 * the waiting text whenever autoLoad is set, so the data reloads on every start. onStop removes
 * every scroll listener and cancels the current task. Results reach onDataLoaded only while the
 * fragment is added, and reach onMoreLoaded only while it still has a view.
 */
package com.melraro.android;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melraro.android.kfkt.R;

/**
 * @Package com.melraro.android
 */
public class BaseRecyclerFragment extends Fragment {


  /**
   * Assigned in onViewCreated; null until the view exists.
   */
  protected RecyclerView recyclerView;

  /**
   * Set true after the first completed load; setEmptyText uses it to show or hide the spinner.
   */
  protected boolean loaded = false;
  protected View emptyContainer;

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
   * Shared by the full load and the page loads; onStop cancels whichever one is current.
   */
  private AsyncTask<Object, Object, Object> loadTask;

  /**
   * Read by the adapter and by setEmptyText; it must match the data that onBindItem binds.
   */
  protected int getItemCount() {
    return 0;
  }

  protected long getStableItemId(int position) {
    return RecyclerView.NO_ID;
  }

  protected int getItemViewType(int position) {
    return 0;
  }
  /**
   * Sets no adapter; onViewCreated attaches one after the paging listener.
   */
  protected void setupRecyclerView() {

    decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
    recyclerView.addItemDecoration(decoration);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setItemAnimator(new DefaultItemAnimator() {
      @Override
      public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
        super.onChangeFinished(item, oldItem);
        BaseRecyclerFragment.this.onItemChangeFinished(item,oldItem);
      }
    });

  }

  protected boolean autoLoad = true;
  /**
   * Checked once in onViewCreated.
   */
  protected boolean hasLoadMore() {
    return false;
  }

  protected void onBindItem(RecyclerView.ViewHolder holder, int position) {

  }

  protected void onItemChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {

  }

  /**
   * Null by default, so a subclass must override this whenever getItemCount can exceed zero.
   */
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent,
      int viewType) {
    return null;
  }

  /**
   * The ConnectivityManager is captured on the main thread, because getContext() returns null once
   * the fragment is detached and the worker reads the network state later. There is no
   * onPreExecute hook here, and the skip check uses isCancelled.
   */
  protected void loadData() {

    if (loadTask != null)
      loadTask.cancel(true);
    final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    loadTask = new AsyncTask<Object, Object, Object>() {
      @Override
      protected Object doInBackground(Object... params) {
        // Runs on the worker thread even if the fragment has been removed in the meantime.
        onPrepareLoad();
        publishProgress(getLoadingProgress());
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()){
          return null;
        }

        // If loadData or onStop cancelled this task during onPrepareLoad, the load itself is
        // skipped.
        if (!isCancelled()) {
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

        // Set even when the result is dropped, so later setEmptyText calls hide the spinner.
        loaded = true;

        // isAdded keeps results away from a fragment that was detached while the task ran.
        if (BaseRecyclerFragment.this.isAdded()) {

          onDataLoaded(o);
        }
        loadTask = null;
      }

      @Override
      protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (BaseRecyclerFragment.this.isAdded()) {

          onProgress(values[0]);
        }
      }
    };
    // The waiting text is not shown here; onStart sets it after calling this.
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Called with the clicked view when the floating button is tapped; empty by default.
   */
  protected void onAdd(View v) {

  }

  /**
   * Both the show and the hide wait 500 ms here. For example, onStart with no items posts a
   * delayed show; if onDataLoaded runs 200 ms later, its setEmptyText(null) cancels that post and
   * schedules a hide 500 ms after that.
   */
  protected void setEmptyText(CharSequence text) {

    // A message must be given and getItemCount must report 0 or less for the panel to count as
    // empty.
    final boolean empty = !TextUtils.isEmpty(text) && getItemCount() <= 0;
    emptyContainer.removeCallbacks(this.hideEmptyRunnable);
    emptyContainer.removeCallbacks(this.showEmptyRunnable);
    emptyContainer.postDelayed(empty?showEmptyRunnable:hideEmptyRunnable,500);
    if (TextUtils.isEmpty(text))return;
    TextView tv = (TextView) emptyContainer.findViewById(android.R.id.empty);
    tv.setVisibility(View.VISIBLE);
    tv.setText(text);
    tv.setVisibility(empty?View.VISIBLE:View.GONE);
    // Before the first result the spinner shows under the message; after it, the spinner turns
    // INVISIBLE.
    if (loaded) {
      emptyContainer.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
    } else {
      emptyContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
    }
  }

  protected void onPrepareLoad() {
  }

  protected Object getLoadingProgress() {
    return null;
  }
  /**
   * Runs on a worker thread; oldSize receives the last index, itemCount - 1, and manual is always
   * true from the scroll listener.
   */
  protected Object loadMoreData(int oldSize, boolean manual) {
    return null;
  }
  protected Object loadInBackground(Object[] params) {
    return null;
  }


  protected DividerItemDecoration decoration;
  /**
   * Kept so the page task can add this listener back after removing it.
   */
  private RecyclerView.OnScrollListener scrollListener;
  private RecyclerView.OnScrollListener fabScrollListener;

  @Nullable @Override public View onCreateView(LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // The layout must hold R.id.recycler_view and R.id.desc_empty_container, which onViewCreated
    // looks up.
    return inflater.inflate(R.layout.recycler_with_empty_progress,container,false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Reports home as handled without acting on it.
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs on every start, so returning to the fragment reloads the data.
   */
  @Override public void onStart() {
    super.onStart();

    if (scrollListener != null) {
      recyclerView.removeOnScrollListener(scrollListener);
      recyclerView.addOnScrollListener(scrollListener);
    }
    if (fabScrollListener != null) {
      recyclerView.removeOnScrollListener(fabScrollListener);
      recyclerView.addOnScrollListener(fabScrollListener);
    }
    if (autoLoad) {
      loadData();
      setEmptyText(getString(R.string.please_waiting));
    }
  }

  /**
   * Clears every scroll listener, including the paging and button listeners, and cancels the
   * running task.
   */
  @Override public void onStop() {
    recyclerView.clearOnScrollListeners();
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    super.onStop();
  }

  @Override
  public void onViewCreated(View view,
      @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    emptyContainer = view.findViewById(R.id.desc_empty_container);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    setupRecyclerView();
    if (hasLoadMore()) {
      final RecyclerView.OnScrollListener scrollLoader = this.scrollListener = new RecyclerView.OnScrollListener() {
        Rect visibleRect = new Rect();
        @Override
        public void onScrolled(RecyclerView recyclerView, int l, int t) {
          LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
          int itemCount = layoutManager.getItemCount();
          int lastPosition = layoutManager.findLastVisibleItemPosition();
          // Triggers when the adapter's last position is visible; there is no touch-slop check, so
          // a list that fits on screen can start paging on any scroll.
          if (lastPosition == itemCount - 1) {

            View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if (last == null) {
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
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
              // another load is still running
              return;
            }
            // Read on the main thread when paging triggers and passed to onMoreLoaded; with 20
            // items this is the id of item 19.
            final long stableItemId = BaseRecyclerFragment.this.recyclerView.getAdapter().getItemId(layoutManager.getItemCount()-1);

            loadTask = new AsyncTask<Object, Object, Object>() {
              @Override
              protected Object doInBackground(Object... params) {
                return loadMoreData(itemCount - 1, true);
              }

              @Override
              protected void onCancelled() {
                super.onCancelled();
                // On cancel, the spinner is hidden; the scroll listener is added back unless this
                // task is still the stored one, as when onStop cancelled it.
                View v = getView();
                if (v != null)
                  v.findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                if (loadTask != this)
                  BaseRecyclerFragment.this.recyclerView.addOnScrollListener(scrollListener);
              }

              @Override
              protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // A null view means the fragment's view is gone, so the result is dropped and
                // paging is not armed again.
                View v = getView();

                if (v != null) {

                  onMoreLoaded(stableItemId,o);
                  v.findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                  BaseRecyclerFragment.this.recyclerView.addOnScrollListener(scrollListener);
                }
              }

              @Override
              protected void onPreExecute() {
                super.onPreExecute();
                View v = getView();
                if (v != null)
                  v.findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
              }
            };

            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Paging stays off until this task's onPostExecute adds the listener back.
            BaseRecyclerFragment.this.recyclerView.removeOnScrollListener(BaseRecyclerFragment.this.scrollListener);
          }
        }
      };
      recyclerView.addOnScrollListener(scrollLoader);
    }

    // Forwards count, ids, view types, creation and binding to the hooks; stable ids are never
    // enabled here, so getStableItemId only feeds the page loader.
    recyclerView.setAdapter(new RecyclerView.Adapter() {

      @Override
      public int getItemCount() {
        return BaseRecyclerFragment.this.getItemCount();
      }

      @Override
      public long getItemId(int position) {
        return BaseRecyclerFragment.this.getStableItemId(position);
      }

      @Override
      public int getItemViewType(int position) {
        return BaseRecyclerFragment.this.getItemViewType(position);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseRecyclerFragment.this.onBindItem(holder,position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
          int viewType) {
        return createItemViewHolder(parent,viewType);
      }
    });


    FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
    if (fab != null)
    {
      // Hidden at once, then animated in after 300 ms, when the slide animations are installed.
      fab.hide(false);
      new Handler().postDelayed(() -> {

        fab.show(true);
        fab.setShowAnimation(AnimationUtils.loadAnimation(fab.getContext(),R.anim.show_from_bottom));
        fab.setHideAnimation(AnimationUtils.loadAnimation(fab.getContext(),R.anim.hide_to_bottom));
      },300);

      recyclerView.addOnScrollListener(fabScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);

          // Moves of 6 pixels or less are ignored; scrolling down hides the button and scrolling
          // up shows it.
          if(Math.abs(dy)>6)
          {
            if(dy>0)
              fab.hide(true);
            else
              fab.show(true);
          }
        }
      });


      // Taps on the button are routed to onAdd.
      fab.setOnClickListener(v -> onAdd(v));
    }


  }

  protected void onProgress(Object progress) {
  }

  /**
   * Called on the main thread with the id of the item that was last when paging started.
   */
  protected void onMoreLoaded(long stableItemId,Object result) {

  }

  /**
   * The default only clears the empty panel through setEmptyText(null).
   */
  protected void onDataLoaded(Object result) {

    setEmptyText(null);
  }
}
