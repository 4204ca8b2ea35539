/*
 * Shows the live-video discussion for one camera as a chat-style list. onStart reads the stored
 * messages for cameraIndex from SQLite on an IO thread, puts them into discussions on the main
 * thread, then subscribes to a CameraDiscussViewModel whose new messages are appended at the
 * bottom. The adapter picks the incoming or outgoing layout by comparing each sender with
 * userIndex, and on each bind it prefers the name and photo found in the person table. The
 * subscription is disposed on stop, both directly and through CameraDiscussFragment$onStart$1, and
 * is built again on each start.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.Observer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 实时视频评论 fragment
 */
public final class CameraDiscussFragment extends Fragment {
    /**
     * Selects which rows of living_video_discuss are loaded, and is passed to the view model.
     */
    private int cameraIndex;
    /**
     * Index of the viewing user: messages whose sender matches it get the outgoing layout, and it
     * is passed to the view model.
     */
    private int userIndex;


    private RecyclerView recyclerView;

    /**
     * Stays null until the first load finishes; the adapter reports zero items until then.
     */
    private ArrayList<CameraDiscussItem> discussions;

    private RecyclerView.Adapter<CameraDiscussViewHolder> adapter;

    /**
     * Parses the stored sendtime text, which must match this pattern for the time column to be
     * shortened.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static final Companion Companion = new Companion();

    private HashMap viewCache;

    private Disposable loadDisposable;

    private LifecycleObserver disposeObserver;

    /**
     * Puts both indices in the arguments Bundle, so onCreate can read them back after the
     * framework recreates the fragment.
     */
    public static final CameraDiscussFragment newInstance(int cameraIndex, int userIndex) {
        return Companion.create(cameraIndex, userIndex);
    }

    public final SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public final SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both indices keep their default of 0.
        if (args != null) {
            cameraIndex = args.getInt(KEY_CAMERA_INDEX);
            userIndex = args.getInt(KEY_USER_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_discuss, container, false);
        View view1 = view.findViewById(R.id.recycler_view);

        recyclerView = (RecyclerView) view1;

        adapter = new RecyclerView.Adapter<CameraDiscussViewHolder>() {

            @Override
            public CameraDiscussViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view;
                // View type 0, from getItemViewType, marks another user's message; any other type
                // gets the outgoing layout.
                if (i == 0) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_camera_discuss_item, viewGroup, false);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_camera_discuss_item_send, viewGroup, false);
                }
                return new CameraDiscussViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CameraDiscussViewHolder viewHolder, int position) {
                final CameraDiscussItem item = discussions.get(position);
                String name = item.getUserName();
                String photo = item.getUserPhoto();
                // Looks up the sender's current profile by index, e.g. "select * from (person)
                // where (my_index)=7", so a found row overrides the name and photo stored with the
                // message.
                Cursor userCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("select * from (%s) where (%s)=%d",
                        new Object[]{"person", "my_index", item.getUserIndex()}), null);
                if (userCursor.moveToFirst()) {
                    name = userCursor.getString(userCursor.getColumnIndex("name"));
                    photo = userCursor.getString(userCursor.getColumnIndex("photourl"));
                }
                // Closed right after the single read so that each bind leaves no open cursor.
                userCursor.close();

                viewHolder.getName().setText(name);
                // Empty photos, including those loaded as null and turned into "", fall to the
                // default icon branch.
                if (!TextUtils.isEmpty(photo)) {
                    // The avatar size in pixels, so Glide decodes and crops the image to the icon
                    // size and not to the full picture.
                    final int size = getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                    DrawableRequestBuilder request = Glide.with(CameraDiscussFragment.this)
                            .load(AppHelper.urlDecode(photo));
                    request.placeholder(R.drawable.ic_user);
                    request.override(size, size);
                    request.centerCrop();
                    request.into(viewHolder.getAvatar());
                } else {
                    DrawableRequestBuilder request = Glide.with(CameraDiscussFragment.this)
                            .load(R.drawable.ic_user);
                    request.centerCrop();
                    request.into(viewHolder.getAvatar());
                }
                final String message = item.getContent();
                final ArrayList<CharSequence> messageList = new ArrayList<>();
                // 4 marks an image message: [0] is the image, [1] the caption
                if (TheAppLike.parseMessage(getContext(), message, messageList) == 4) {
                    viewHolder.getContent().setText(messageList.get(1));
                    viewHolder.getContentImage().setVisibility(View.VISIBLE);
                    Glide.with(CameraDiscussFragment.this)
                            .load(String.valueOf(messageList.get(0)))
                            .into(viewHolder.getContentImage());
                    // Hides the caption view for an image sent with no text, so only the picture
                    // shows.
                    if (TextUtils.isEmpty(messageList.get(1))) {
                        viewHolder.getContent().setVisibility(View.GONE);
                    } else {
                        viewHolder.getContent().setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.getContent().setText(TheAppLike.formatMessage(getActivity(), viewHolder.getContent(), message));
                    viewHolder.getContentImage().setVisibility(View.GONE);
                    viewHolder.getContent().setVisibility(View.VISIBLE);
                }
                // Shows only the clock part of sendtime; if parsing throws (unexpected format or
                // null), the raw string is shown instead.
                try {
                    viewHolder.getTime().setText(timeFormat.format(dateTimeFormat.parse(item.getSendTime())));
                } catch (Exception e) {
                    viewHolder.getTime().setText(item.getSendTime());
                }
            }

            @Override
            public int getItemCount() {
                // The null check covers binds and layouts that run before onStart's load arrives.
                return discussions == null ? 0 : discussions.size();
            }

            @Override
            public long getItemId(int position) {
                // Stable ids come from each row's my_index, so items keep their identity when the
                // list is replaced.
                return discussions.get(position).getIndex();
            }

            @Override
            public int getItemViewType(int position) {
                CameraDiscussItem s = discussions.get(position);
                // Returns 1 for the viewer's own messages and 0 for the others, which picks the
                // layout in onCreateViewHolder.
                return s.getUserIndex() == userIndex ? 1 : 0;
            }

        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must run before setAdapter: RecyclerView throws if stable ids are changed once the
        // adapter has observers.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * 加载评论
     */
    private Single<ArrayList<CameraDiscussItem>> loadDiscussions() {
        // The query runs lazily, once per subscription, so each onStart rereads the table.
        final Single<ArrayList<CameraDiscussItem>> arrayListSingle = Single.fromCallable(() -> {
            final ArrayList<CameraDiscussItem> list = new ArrayList<>();
            final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            // Fills SQL_SELECT, e.g. with cameraIndex 3 it gives "select * from
            // (living_video_discuss) where (camera_index)=3 order by my_index ", so rows come
            // oldest index first.
            String format = String.format(SQL_SELECT,
                    new Object[]{"living_video_discuss", "camera_index", cameraIndex, "my_index"});
            Cursor c = db.rawQuery(format, null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                final int index = c.getInt(c.getColumnIndex("my_index"));
                final int userIndex = c.getInt(c.getColumnIndex("user_index"));
                String name = c.getString(c.getColumnIndex("name"));
                String photo = c.getString(c.getColumnIndex("photourl"));
                String content = c.getString(c.getColumnIndex("content"));
                final String sendTime = c.getString(c.getColumnIndex("sendtime"));
                // Null columns become empty strings, so later null checks and isEmpty tests see ""
                // and not null.
                if (name == null) {
                    name = "";
                }
                if (photo == null) {
                    photo = "";
                }
                if (content == null) {
                    content = "";
                }
                list.add(new CameraDiscussItem(content, index, userIndex, sendTime, name, photo));
            }
            c.close();
            return list;
        }).subscribeOn(Schedulers.io());
        return arrayListSingle;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Disposable disposable = loadDiscussions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<CameraDiscussItem>>() {

                    @Override
                    public final void accept(ArrayList<CameraDiscussItem> discusses) {
                        // Replaces the whole list and refreshes the adapter, dropping anything
                        // appended before this load.
                        discussions = discusses;
                        adapter.notifyDataSetChanged();
                        CameraDiscussViewModel.Companion factory = CameraDiscussViewModel.Companion;
                        FragmentActivity activity = getActivity();
                        CameraDiscussViewModel viewModel = factory.create(activity, cameraIndex, userIndex);
                        // Clears the fragment's earlier observer first; without this each start
                        // would register once more and add every message several times.
                        viewModel.getMessages().removeObservers(CameraDiscussFragment.this);
                        viewModel.getMessages().observe(CameraDiscussFragment.this, new Observer<CameraDiscussItem>() {

                            @Override
                            public final void onChanged(CameraDiscussItem discuss) {
                                // Skips a message already in the list, judged by CameraDiscussItem
                                // equality, such as one that came both from the database and from
                                // the view model.
                                if (!discussions.contains(discuss)) {
                                    discussions.add(discuss);
                                    // Inserts at the last position and scrolls there, so the
                                    // newest message stays in view.
                                    adapter.notifyItemInserted(discussions.size() - 1);
                                    recyclerView.scrollToPosition(discussions.size() - 1);
                                }
                            }

                        });
                    }
                });
        loadDisposable = disposable;
        // A second path to dispose the same subscription, tied to the fragment's lifecycle ON_STOP
        // event.
        disposeObserver = new CameraDiscussFragment$onStart$1(disposable);
        getLifecycle().addObserver(disposeObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes directly as well; disposing an RxJava Disposable a second time has no effect.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        if (disposeObserver != null) {
            // Removed here because onStart adds a new observer each time; without this they would
            // pile up across start and stop cycles.
            getLifecycle().removeObserver(disposeObserver);
        }
    }

    private static final String SQL_SELECT = "select * from (%s) where (%s)=%d order by %s ";

    private static final String KEY_CAMERA_INDEX = "CAMERA_INDEX";

    private static final String KEY_USER_INDEX = "USER_INDEX";

    /**
     * Factory holder reached through the static Companion field; its private constructor keeps
     * that the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final CameraDiscussFragment create(int cameraIndex, int userIndex) {
            final CameraDiscussFragment fragment = new CameraDiscussFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_CAMERA_INDEX, cameraIndex);
            bundle.putInt(KEY_USER_INDEX, userIndex);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
