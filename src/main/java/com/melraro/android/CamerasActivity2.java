/*
 * Shows a two-tab pager: a camera thumbnail list and a list of recorded fragments fetched as JSON.
 * On creation it also fetches a package deadline in the background and stores it in the default
 * shared preferences. onCreate builds both fragments once, gives them the same index arguments
 * from the launching intent, and the pager adapter returns those stored instances by position.
 * Click handlers declared on views are routed to whichever fragment the pager currently shows. The
 * record fragment loads its list, binds rows with clamped durations, confirms deletions, and opens
 * HistoryVideoActivity with a TimeSlot built from the chosen row.
 */
package com.melraro.android;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.log.WebHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.HomePagerBinding;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import app.model.TimeSlot;

import io.reactivex.disposables.Disposable;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasActivity2 extends AppCompatActivity {
    /**
     * Set in onCreate; every click handler reads the current pager position through it.
     */
    HomePagerBinding binding;
    /**
     * Gives both the page count and the tab labels, so titles[i] labels fragments[i] and the two
     * arrays must stay the same length.
     */
    CharSequence[] titles;
    /**
     * Filled in onCreate; the adapter replaces each with the instance that the pager shows (the
     * restored one after a recreation).
     */
    Fragment[] fragments = new Fragment[2];

    /**
     * Runs on an AsyncTask worker thread. It requests the package deadline path under the stored
     * base URL and saves "expiretime" and "servertime" into the default shared preferences.
     */
    private void loadPackageDeadline() {
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    Response response;
                    Request request;
                    Request.Builder builder;
                    // The base URL is read from the "key-nodejs-url" preference each time the task
                    // runs.
                    String nodeJsUrl = PreferenceManager.getDefaultSharedPreferences(CamerasActivity2.this).getString("key-nodejs-url", null);
                    nodeJsUrl += "/package_deadline/";
                    builder= new Request.Builder();
                    builder.url(nodeJsUrl);
                    request=builder.build();
                    response=TheAppLike.httpClient.newCall(request).execute();
                    // Only a 200 response is parsed; any other status leaves the previously stored
                    // values in place.
                    if (response.code() == 200) {
                        JSONObject object= new JSONObject(response.body().string());
                        String expiretime=object.getString("expiretime");
                        String servertime=object.getString("servertime");
                        // commit writes synchronously, which is acceptable here because this runs
                        // off the main thread.
                        PreferenceManager.getDefaultSharedPreferences(CamerasActivity2.this).edit().putString("expiretime", expiretime).putString("servertime", servertime).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }
                // Every path returns 0 and nothing reads the result, so the caller never learns
                // whether the fetch succeeded; JSON and IO failures are only printed.
                return 0;
            }
        }.execute();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before the toolbar and pager below are set up.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera_viewpager);

        titles = new CharSequence[]{getString(R.string.title_video_list), getString(R.string.title_wklz)};

        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragments[0] = new MasterCamerasActivity.ThumbnailCamerasFragment();
        fragments[1] = new RecordFragmentFragment();

        // One Bundle is shared by both fragments; a missing intent extra becomes 0.
        Bundle extras = new Bundle();
        extras.putInt("extra_user_index", getIntent().getIntExtra("extra_user_index", 0));
        extras.putInt("extra-school-idx", getIntent().getIntExtra("extra-school-idx", 0));
        extras.putInt("extra-class-idx", getIntent().getIntExtra("extra-class-idx", 0));
        fragments[0].setArguments(extras);
        fragments[1].setArguments(extras);

        // getItem returns the prebuilt instance for the position, so position 0 is the thumbnails
        // and position 1 is the records.
        binding.viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments[position] = fragment;
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // The tab strip is attached after the adapter is set, so it can read the count and titles.
        binding.tabStrip.setViewPager(binding.viewPager);

        // Started last and not awaited; the pages show without the deadline values.
        loadPackageDeadline();
    }


    /**
     * Forwards the click to the page currently shown, cast to ThumbnailCamerasFragment.
     */
    public void onOpenTimeClicked(View view) {
        ((MasterCamerasActivity.ThumbnailCamerasFragment) fragments[binding.viewPager.getCurrentItem()]).onOpenTimeClicked(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards only when the current page is a CameraCursorFragment; other pages ignore the click,
     * and any exception is printed.
     */
    public void onPlayHistoryVideo(View view) {
        try {
            Fragment fragment = fragments[binding.viewPager.getCurrentItem()];

            if (fragment instanceof MasterCamerasActivity.CameraCursorFragment)
                ((MasterCamerasActivity.CameraCursorFragment) fragment).onPlayHistoryVideo(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by the current page's type, so the record list's play buttons reach
     * RecordFragmentFragment.onPlayVideo.
     */
    public void onPlayVideo(View view) {
        Fragment fragment = fragments[binding.viewPager.getCurrentItem()];

        if (fragment instanceof MasterCamerasActivity.CameraCursorFragment)
            ((MasterCamerasActivity.CameraCursorFragment) fragment).onPlayVideo(view);
        else if (fragment instanceof RecordFragmentFragment)
            ((RecordFragmentFragment) fragment).onPlayVideo(view);
    }

    /**
     * Lists recorded camera fragments from "/icvs/camera/record_fragment", using CameraViewHolder
     * rows with a thumbnail, a start time and a duration.
     */
    public static class RecordFragmentFragment extends BaseRecyclerFragment {
        private int userIndex;
        private int schoolIndex;
        /**
         * Null until the first load completes, so getItemCount treats it as empty; each load
         * replaces it whole.
         */
        private JSONArray records;
        private String nodeJsUrl;

        private void loadRecords() {
            // On success it replaces records, redraws the whole list, and sets the empty text only
            // when the array is empty; on failure it shows the same empty text.
            Disposable subscription = WebHelper.requestJsonArray("/icvs/camera/record_fragment")
                    .subscribe(jsonArray -> {
                        records = jsonArray;
                        recyclerView.getAdapter().notifyDataSetChanged();

                        setEmptyText(jsonArray.length()>0?null:getString(R.string.no_wklz));
                    }, throwable -> {
                        throwable.printStackTrace();

                        setEmptyText(getString(R.string.no_wklz));
                    });

            // The handle from the request is kept, and f is called on it when this fragment
            // reaches ON_DESTROY.
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void destory() {
                    subscription.dispose();
                }
            });
        }

        @Override
        protected int getItemCount() {
            return records != null ? records.length() : 0;
        }

        /**
         * Not used for this list; records are set directly in loadRecords.
         */
        @Override
        protected void onDataLoaded(Object data) {

        }

        @Override
        protected void onProgress(Object progressData) {

        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder always builds CameraViewHolder.
            CamerasActivity.CameraViewHolder cvHolder = (CamerasActivity.CameraViewHolder) holder;
            JSONObject record = records.optJSONObject(position);

            cvHolder.nameView.setText(record.optString("camera_name"));

            // The fragment bounds are clamped into the recording's Begin..End range. For example,
            // FragmentBegin 100 with Begin 120 gives b = 120.
            long b = record.optInt("FragmentBegin"), e = record.optInt("FragmentEnd");
            if (b < record.optInt("Begin"))
                b = record.optInt("Begin");

            if (e > record.optInt("End"))
                e = record.optInt("End");

            long et = e - b;

            // A fragment that ends before it starts shows a duration of zero rather than a
            // negative one.
            if (et < 0L)
                et = 0L;

            String timeText;

            // For example, et = 125 gives "2分5秒", and et = 3725 gives 3725/3600 = 1 and
            // (3725%3600)/60 = 2, so "1时2分".
            if (et < 60L) {
                timeText = et + "秒";
            } else if (et < 3600L) {
                timeText = (et / 60L) + "分" + (et % 60) + "秒";
            } else {
                timeText = (et / 3600L) + "时" + ((et % 3600L) / 60L) + "分";
            }

            // b is in seconds, so it is scaled to milliseconds for Date.
            Date date = new Date(b * 1000L);
            cvHolder.subtitleView.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(date) + "  时长:" + timeText);

            cvHolder.playedTimesView.setVisibility(View.GONE);
            // A recorded fragment has no open times; the activity would hand that button to the
            // thumbnail page.
            cvHolder.openTimeButton.setVisibility(View.GONE);

            // The thumbnail address combines the stored base URL with the row's "index";
            // camera_thumb_default is the placeholder image.
            String url = nodeJsUrl + "/icvs/camera/record_fragment/" + record.optInt("index") + "/thumbnail";
            DrawableRequestBuilder btb = Glide.with(this).load(url);

            btb.placeholder(R.drawable.camera_thumb_default);
            btb.into(cvHolder.thumbnailView);

            // Only type-two clients get a delete button; its tag holds the holder so confirmDelete
            // can read the adapter position.
            if (TheAppLike.isTypeTwo(getContext())) {
                cvHolder.deleteButton.setVisibility(View.VISIBLE);
                cvHolder.deleteButton.setOnClickListener(itemClickListener);
                cvHolder.deleteButton.setTag(cvHolder);
            } else
                cvHolder.deleteButton.setVisibility(View.GONE);
        }

        /**
         * Ignores views other than the delete button.
         */
        private final View.OnClickListener itemClickListener = view -> {
            if (view.getId() == R.id.delete_camera) {
                confirmDelete(view);
            }
        };

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new CamerasActivity.CameraViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.camera_item, parent, false));
        }

        public void confirmDelete(View view) {
            // Uses the adapter position at click time, which is -1 for a row already removed from
            // the adapter.
            int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();

            if (position < 0) { // maybe deleted already
                return;
            }

            // The record captured here is used for the request path, and is looked up again by
            // its index for the local removal after the request completes.
            JSONObject record = records.optJSONObject(position);
            new AlertDialog.Builder(getContext()).setMessage(R.string.sure_to_delete_camera_record_fragment).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Disposable deleteSubscription = WebHelper.requestCompletable("/icvs/camera/record_fragment/" + record.optInt("index"))
                            .subscribe(() -> {
                                // The row is removed locally only after the delete request
                                // completes, so a failed request leaves the list unchanged.
                                for (int i = 0; i < records.length(); i++) {
                                    if (records.optJSONObject(i).optInt("index") == record.optInt("index")) {
                                        records.remove(i);
                                        recyclerView.getAdapter().notifyItemRemoved(i);
                                        break;
                                    }
                                }
                            }, throwable -> throwable.printStackTrace());

                    getLifecycle().addObserver(new LifecycleObserver() {
                        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                        public void onDestroy() {
                            deleteSubscription.dispose();
                        }
                    });
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Reads the arguments set by the activity; the class index is passed in but not read
            // here.
            userIndex = getArguments().getInt("extra_user_index");
            schoolIndex = getArguments().getInt("extra-school-idx");
            nodeJsUrl=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key-nodejs-url", null);
        }

        public void onPlayVideo(View view) {
            int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();

            // A negative position means the row is no longer in the adapter, so there is nothing
            // to play.
            if (position < 0)
                return;

            JSONObject cameraItem = records.optJSONObject(position);

            // Copies the row's recording fields into a TimeSlot, which is passed to
            // HistoryVideoActivity.
            TimeSlot timeSlot = new TimeSlot();
            timeSlot.startTime =cameraItem.optInt("Begin");
            timeSlot.label =cameraItem.optString("Name");
            timeSlot.description = cameraItem.optString("Path");
            timeSlot.createdAt =cameraItem.optLong("Size");
            timeSlot.startTime =cameraItem.optLong("Begin");
            timeSlot.endTime =cameraItem.optLong("End");
            timeSlot.active = true;
            timeSlot.tags.add(cameraItem.optString("Reason"));
            timeSlot.owner = cameraItem.optString("PUID");
            timeSlot.source = "IV";
            timeSlot.category =cameraItem.optInt("ResIdx");
            timeSlot.host = cameraItem.optString("ID");
            // The fragment bounds travel in the TimeSlot bundle alongside the full recording's
            // start and end times.
            timeSlot.getBundle().putInt("FragmentBegin", cameraItem.optInt("FragmentBegin"));
            timeSlot.getBundle().putInt("FragmentEnd", cameraItem.optInt("FragmentEnd"));

            Intent intent = new Intent(getContext(), HistoryVideoActivity.class);
            intent.putExtra("extra-school-idx", schoolIndex);
            intent.putExtra("extra_user_index", userIndex);
            intent.putExtra("camera-index", cameraItem.optInt("camera_index"));
            intent.putExtra("extra-storage-file-info", timeSlot);

            startActivity(intent);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Type-two clients get their own empty text, set before the first load runs.
            if (TheAppLike.isTypeTwo(getContext())) {
                setEmptyText(getString(R.string.no_record_fragment_text_master));
            }

            this.loadRecords();

            if (TheAppLike.isTypeTwo(getContext())) { // reload when HistoryVideoActivity publishes an event
                // Each event from HistoryVideoActivity.publishSubject triggers a full reload; the
                // handle is released when this fragment reaches ON_DESTROY.
                Disposable subscription = HistoryVideoActivity.publishSubject.subscribe(o -> loadRecords());
                getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    public void destory() {
                        subscription.dispose();
                    }
                });
            }
        }
    }
}
