/*
 * Shows one of four attendance lists from a JSON string passed in the intent, in a four-column
 * grid with teachers before babies. The type extra, 0 to 3, picks which pair of arrays
 * getLoadingProgress reads, the background color and the title. Each cell loads the person's photo
 * through Glide into an AvatarImageTarget, which shows a round letter avatar until a bitmap
 * arrives. Tapping a cell opens the punch snapshot in ImageGalleryActivity when there is one;
 * otherwise it toasts the punch time or a no-record message.
 */
package com.melraro.android;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.AvatarNameBinding;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceStatActivity extends BaseRecyclerActivity implements View.OnClickListener {

    /**
     * Keeps the generated binding so onBindItem can reach the avatar image and the name text.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final AvatarNameBinding binding;

        public ItemViewHolder(AvatarNameBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Glide target that shows a circular bitmap, using a round letter drawable of the name as
     * placeholder and on failure.
     */
    public static class AvatarImageTarget extends BitmapImageViewTarget {
        private final String name;
        Drawable letterAvatar;
        private Bitmap loadedBitmap;

        public AvatarImageTarget(ImageView view, String name) {
            super(view);
            this.name = name;

            // Asks for the view size at construction, since the letter drawable is built to match
            // the view's width and height.
            getSize(sizeReadyCallback);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // The letter avatar replaces whatever error drawable Glide supplies.
            super.onLoadFailed(e, letterAvatar);
        }

        @Override
        protected void setResource(Bitmap resource) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getView().getResources(), resource);
            drawable.setCircular(true);

            view.setImageDrawable(drawable);

            // Recorded so that a size callback arriving after the bitmap does not overwrite it
            // with the letter avatar.
            loadedBitmap = resource;
        }

        private final SizeReadyCallback sizeReadyCallback = new SizeReadyCallback() {
            @Override
            public void onSizeReady(int width, int height) {

                Log.d("TAG", String.format("onSizeReady:%d,%d", width, height));

                // Converts 16 density-independent pixels to pixels, truncated: density 1.5 gives
                // 24 and density 3 gives 48.
                int fontSize = (int) (getView().getResources().getDisplayMetrics().density * 16);
                letterAvatar = TextDrawable.builder().beginConfig()
                        .useFont(Typeface.SANS_SERIF)
                        .fontSize(fontSize)
                        .width(width)
                        .height(height).endConfig()
                        .buildRound(name, Color.parseColor("#2196F3"));

                // Shows the letter avatar only while no bitmap has been set.
                if (loadedBitmap == null) {
                    view.setImageDrawable(letterAvatar);
                }
            }
        };
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.attendance_item_user_profile, parent, false);

        // The activity handles every cell click, and onClick maps the clicked view back to its
        // adapter position.
        binding.getRoot().setOnClickListener(this);

        // The cast requires attendance_item_user_profile to generate AvatarNameBinding.
        return new ItemViewHolder((AvatarNameBinding) binding);
    }

    @Override
    protected void setupRecyclerView(Bundle savedInstanceState) {
        super.setupRecyclerView(savedInstanceState);

        // Four cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.removeItemDecoration(decoration);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_attendance_stat);
        View view = findViewById(R.id.root_layout);
        ViewCompat.setTransitionName(view, "decorView");

        int[] colors = new int[]{
                Color.parseColor("#607D8B"),
                Color.parseColor("#8BC34A"),
                Color.parseColor("#D500F9"),
                Color.parseColor("#FFEA00")
        };

        // type indexes this four-entry array, so only values 0 to 3 are valid and any other value
        // throws.
        view.setBackgroundColor(colors[type]);
    }

    @Override
    protected void setEmptyText(CharSequence text) {
        // Hides the empty container whatever text is passed.
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * items is the flattened list shown in the grid, indexed by adapter position. type selects the
     * list, and dataJson holds the parsed intent JSON.
     */
    private JSONObject[] items;
    private int type;
    private JSONObject dataJson;

    @Override
    protected Object getLoadingProgress() {

        try {
            // Each branch reads a teacher array and a baby array, treating a missing one as empty,
            // and joins them with teachers first. For example, 2 teachers and 3 babies give 5
            // items, with the babies at positions 2 to 4. Type 0 reads arrived, 1 not arrived, 2
            // left and 3 not left.
            if (type == 0) {
                JSONArray t = dataJson.optJSONArray("arrivedTeachers");
                if (t == null) {
                    t = new JSONArray();
                }

                JSONArray b = dataJson.optJSONArray("arrivedBabies");
                if (b == null) {
                    b = new JSONArray();
                }
                items = new JSONObject[t.length() + b.length()];
                for (int i = 0; i < t.length(); i++) {
                    items[i] = t.getJSONObject(i);
                }

                for (int i = 0; i < b.length(); i++) {
                    items[i + t.length()] = b.getJSONObject(i);
                }

                return items;
            } else if (type == 1) {
                JSONArray t = dataJson.optJSONArray("notArrivedTeachers");
                if (t == null) {
                    t = new JSONArray();
                }

                JSONArray b = dataJson.optJSONArray("notArrivedBabies");
                if (b == null) {
                    b = new JSONArray();
                }
                items = new JSONObject[t.length() + b.length()];
                for (int i = 0; i < t.length(); i++) {
                    items[i] = t.getJSONObject(i);
                }

                for (int i = 0; i < b.length(); i++) {
                    items[i + t.length()] = b.getJSONObject(i);
                }

                return items;
            } else if (type == 2) {
                JSONArray t = dataJson.optJSONArray("leftTeachers");
                if (t == null) {
                    t = new JSONArray();
                }

                JSONArray b = dataJson.optJSONArray("leftBabies");
                if (b == null) {
                    b = new JSONArray();
                }
                items = new JSONObject[t.length() + b.length()];
                for (int i = 0; i < t.length(); i++) {
                    items[i] = t.getJSONObject(i);
                }

                for (int i = 0; i < b.length(); i++) {
                    items[i + t.length()] = b.getJSONObject(i);
                }

                return items;
            } else if (type == 3) {
                JSONArray t = dataJson.optJSONArray("notLeftTeachers");
                if (t == null) {
                    t = new JSONArray();
                }

                JSONArray b = dataJson.optJSONArray("notLeftBabies");
                if (b == null) {
                    b = new JSONArray();
                }
                items = new JSONObject[t.length() + b.length()];
                for (int i = 0; i < t.length(); i++) {
                    items[i] = t.getJSONObject(i);
                }

                for (int i = 0; i < b.length(); i++) {
                    items[i + t.length()] = b.getJSONObject(i);
                }

                return items;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached for a type outside 0 to 3, or when an array element is not a JSON object.
        return null;
    }

    @Override
    public void onClick(View v) {
        int childAdapterPosition = recyclerView.getChildAdapterPosition(v);

        // View.NO_ID is -1, the value getChildAdapterPosition returns for a view without an
        // adapter position.
        if (childAdapterPosition == View.NO_ID) {
            return;
        }

        try {
            JSONObject jsonObject = items[childAdapterPosition];
            // optString gives an empty string for a missing key, so missing and empty times are
            // handled alike.
            String punchTime = jsonObject.optString("punchedtime");

            Toast toast;
            if (!TextUtils.isEmpty(punchTime)) {
                String snap = jsonObject.optString("snap");
                if (!TextUtils.isEmpty(snap)) {
                    // A snapshot URL takes precedence: it opens as a single gallery image
                    // captioned with the raw punch time, and no toast is shown.
                    ImageGalleryActivity.start(this,
                            null,
                            new Uri[]{Uri.parse(snap)},
                            new String[]{getString(R.string.punch_detail)},
                            new String[]{punchTime},
                            0);
                    return;
                }

                // Only the time of day is shown, so a time part of 07:45:00 becomes 07:45. A value
                // that does not parse is caught below, and nothing is shown.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(punchTime);
                toast = Toast.makeText(this, getString(R.string.punch_card_time, new SimpleDateFormat("HH:mm").format(date)), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(this, R.string.no_punchcard_record, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getItemCount() {
        // Zero until getLoadingProgress has built items.
        return items != null ? items.length : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // type and dataJson are read before super.onCreate, so base setup run there, such as
            // setContentLayout indexing colors by type, already sees them. Any failure, including
            // a missing or malformed jsonStr, turns autoLoad off.
            type = getIntent().getIntExtra("type", 0);
            dataJson = new JSONObject(getIntent().getStringExtra("jsonStr"));

            autoLoad = true;
        } catch (Exception e) {
            e.printStackTrace();
            autoLoad = false;
        }

        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        // This second call replaces the EXTRA_TITLE set above, so the title always comes from
        // type. It also throws for a type outside 0 to 3.
        setTitle(new int[]{
                R.string.punch_in,
                R.string.not_punch_in,
                R.string.punch_out,
                R.string.not_punch_out
        }[type]);

        // Without parsed data the activity closes once base setup has run.
        if (!autoLoad) {
            finish();
        }
    }

    @Override
    protected void onProgress(Object data) {
        loaded = true;

        super.onProgress(data);

        // Redraws the grid from items, then hides the empty container.
        recyclerView.getAdapter().notifyDataSetChanged();
        setEmptyText(null);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);

        AvatarNameBinding binding = ((ItemViewHolder) holder).binding;
        JSONObject item = items[position];

        String name = item.optString("name");
        if (name == null) {
            name = "";
        }
        // A new target is made on each bind. Because it is a view target, Glide clears the earlier
        // request on the same ImageView when the holder is rebound.
        AvatarImageTarget target = new AvatarImageTarget(binding.avatarImage, name);

        BitmapTypeRequest<String> bitmapRequestBuilder = Glide.with(this).load(item.optString("photourl")).asBitmap();
        bitmapRequestBuilder.centerCrop();
        bitmapRequestBuilder.into(target);
        binding.nameText.setText(name);
    }
}
