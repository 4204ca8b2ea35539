/*
 * The static start methods and ImageGalleryBuilder put the image source, start page and flags into
 * an intent. They launch the gallery with a scale-up animation from the anchor view when one is
 * given. onCreate turns that source into the uris list through loadUris, and a ViewPager shows one
 * ImageView per entry. That single list feeds the adapter, the page counter and the delete action.
 * A deletion marks the set as changed, so finish returns what is left.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Full screen pager over a set of images. The images come as Uris, or as a query that is run
 * here: an SQL query on the app database with a "url" column (the page of row "_id" opens first),
 * or a MediaStore images query. A deletable gallery answers result code 2 with the remaining
 * Uris in "resultUris".
 */
public class ImageGalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Set only when an image was deleted; otherwise finish sets no result.
     */
    public static final int RESULT_IMAGES_CHANGED = 2;

    /**
     * Pages in order. The delete action edits this list, so it is the set returned to the caller.
     */
    private final ArrayList<Uri> uris = new ArrayList<>();
    private String[] titles, descs;
    /**
     * changed is set by the first deletion and makes finish return the remaining uris.
     */
    private boolean deletable, multiple, changed;
    private ViewPager pager;

    /**
     * One image, with no page counter.
     */
    public static void start(Activity activity, View anchor, Uri uri) {
        new ImageGalleryBuilder(activity).setAnchor(anchor).setUri(uri).show();
    }

    /**
     * titles and descs are matched to pages by index, so shorter arrays leave later pages without
     * text.
     */
    public static void start(Activity activity, View anchor, Uri[] uris, String[] titles, String[] descs, int position) {
        ImageGalleryBuilder builder = new ImageGalleryBuilder(activity).setAnchor(anchor).setUris(uris).setStartIndex(position);
        builder.intent.putExtra("titles", titles);
        builder.intent.putExtra("descs", descs);
        builder.show();
    }

    public static void open(Activity activity, ImageView anchor, Uri[] uris, String[] titles, String[] descs, int position) {
        start(activity, anchor, uris, titles, descs, position);
    }

    /**
     * Shows the page counter but no titles.
     */
    public static void launch(Activity activity, View anchor, Uri[] uris, int position) {
        new ImageGalleryBuilder(activity).setAnchor(anchor).setUris(uris).setMultiple(true).setStartIndex(position).show();
    }

    /**
     * sql selects "_id" and "url" from the app database; the gallery opens at the row whose _id is
     * id.
     */
    public static void start(Activity activity, View anchor, String sql, long id) {
        // No start index is passed; loadUris takes the position of the row whose _id equals id.
        ImageGalleryBuilder builder = new ImageGalleryBuilder(activity).setAnchor(anchor).setMultiple(true);
        builder.intent.putExtra("sql", sql);
        builder.intent.putExtra("row-id", id);
        builder.show();
    }

    /**
     * Pages over the external MediaStore images matching where/whereArgs in orderBy order, each
     * read from column (a file path), and opens at position.
     */
    public static void start(Activity activity, View anchor, String column, String where, String[] whereArgs, String orderBy, int position) {
        ImageGalleryBuilder builder = new ImageGalleryBuilder(activity).setAnchor(anchor).setMultiple(true).setStartIndex(position);
        builder.intent.putExtra("column", column);
        builder.intent.putExtra("where", where);
        builder.intent.putExtra("where-args", whereArgs);
        builder.intent.putExtra("order-by", orderBy);
        builder.show();
    }

    public static class ImageGalleryBuilder {
        private final Activity activity;
        /**
         * Package-visible so that the static start methods can add extras directly.
         */
        final Intent intent;
        private View anchor;
        /**
         * -1 launches without expecting a result. Any value of 0 or more uses
         * startActivityForResult, which the caller needs in order to receive
         * RESULT_IMAGES_CHANGED.
         */
        private int requestCode = -1;

        public ImageGalleryBuilder(Activity activity) {
            this.activity = activity;
            this.intent = new Intent(activity, ImageGalleryActivity.class);
        }

        public ImageGalleryBuilder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public ImageGalleryBuilder setAnchorView(View anchor) {
            return setAnchor(anchor);
        }

        public ImageGalleryBuilder setSourceView(View anchor) {
            return setAnchor(anchor);
        }

        public ImageGalleryBuilder setUris(Uri[] uris) {
            intent.putExtra("uris", uris);
            return this;
        }

        public ImageGalleryBuilder setImages(Uri[] uris) {
            return setUris(uris);
        }

        public ImageGalleryBuilder setUri(Uri uri) {
            return setUris(new Uri[]{uri});
        }

        /** Several images: the title counts the pages. */
        public ImageGalleryBuilder setMultiple(boolean multiple) {
            intent.putExtra("multiple", multiple);
            return this;
        }

        public ImageGalleryBuilder setStartIndex(int index) {
            intent.putExtra("position", index);
            return this;
        }

        public ImageGalleryBuilder setPosition(int index) {
            return setStartIndex(index);
        }

        public ImageGalleryBuilder setDeletable(boolean deletable) {
            intent.putExtra("deletable", deletable);
            return this;
        }

        public ImageGalleryBuilder setEditable(boolean editable) {
            return setDeletable(editable);
        }

        public ImageGalleryBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public void show() {
            Bundle options = null;
            if (anchor != null) {
                // The animation grows from the anchor's full bounds.
                options = ActivityOptionsCompat.makeScaleUpAnimation(anchor, 0, 0, anchor.getWidth(), anchor.getHeight()).toBundle();
            }
            if (requestCode >= 0) {
                ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
            } else {
                ActivityCompat.startActivity(activity, intent, options);
            }
        }

        public void start() {
            show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        Intent intent = getIntent();
        titles = intent.getStringArrayExtra("titles");
        descs = intent.getStringArrayExtra("descs");
        deletable = intent.getBooleanExtra("deletable", false);
        multiple = intent.getBooleanExtra("multiple", false);
        // Filled before the adapter is set, so getCount is already right on the first layout.
        int position = loadUris(intent);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(position);
        // Called directly so that the texts and counter are set for the opening page.
        // getCurrentItem returns the page the pager actually chose.
        onPageSelected(pager.getCurrentItem());
    }

    /** Fills uris from the intent and answers the page to open. */
    private int loadUris(Intent intent) {
        // Start page from the extra, or 0 when it is absent; the sql case may replace it.
        int position = intent.getIntExtra("position", 0);
        Parcelable[] given = intent.getParcelableArrayExtra("uris");
        // Sources are tried in this order: given uris, then sql, then a MediaStore column. With
        // none of them the pager is empty.
        if (given != null) {
            for (Parcelable p : given) {
                uris.add((Uri) p);
            }
        } else if (intent.hasExtra("sql")) {
            long rowId = intent.getLongExtra("row-id", -1);
            // No selection args are used; the whole query text comes from the caller.
            Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(intent.getStringExtra("sql"), null);
            while (c.moveToNext()) {
                // position becomes the index that this row is about to take. For example, a match
                // on the third row gives 2. With no match, the extra's value remains.
                if (c.getLong(c.getColumnIndex("_id")) == rowId) {
                    position = uris.size();
                }
                uris.add(toUri(c.getString(c.getColumnIndex("url"))));
            }
            c.close();
        } else if (intent.hasExtra("column")) {
            String column = intent.getStringExtra("column");
            Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{column},
                    intent.getStringExtra("where"), intent.getStringArrayExtra("where-args"), intent.getStringExtra("order-by"));
            // query may return null, in which case no images are added.
            if (c != null) {
                while (c.moveToNext()) {
                    uris.add(toUri(c.getString(0)));
                }
                c.close();
            }
        }
        return position;
    }

    /** A local path (no scheme) becomes a file Uri; anything else is parsed as it is. */
    private static Uri toUri(String value) {
        if (value == null) {
            // Uri.EMPTY keeps one entry per row, so the page indexes still line up with the rows.
            return Uri.EMPTY;
        }
        return value.startsWith("/") ? Uri.fromFile(new File(value)) : Uri.parse(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (deletable) {
            getMenuInflater().inflate(R.menu.menu_delete_ok, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete && !uris.isEmpty()) {
            // Removes the current page. POSITION_NONE in the adapter makes the pager rebuild every
            // page.
            uris.remove(pager.getCurrentItem());
            changed = true;
            pager.getAdapter().notifyDataSetChanged();
            // Deleting the last image closes the screen, and finish then returns an empty array.
            if (uris.isEmpty()) {
                finish();
            } else {
                // The current index may stay the same after a removal. For example, deleting page
                // 2 of 5 shows the old page 3 at the same index, so the texts and counter are
                // refreshed by hand.
                onPageSelected(pager.getCurrentItem());
            }
            return true;
        } else if (item.getItemId() == R.id.action_ok || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Also reached by the image tap and by the up and OK items, so any deletion is reported
        // however the screen closes.
        if (changed) {
            Intent data = new Intent();
            data.putExtra("resultUris", uris.toArray(new Uri[0]));
            setResult(RESULT_IMAGES_CHANGED, data);
        }
        super.finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        TextView title = findViewById(android.R.id.text1);
        TextView desc = findViewById(android.R.id.text2);
        title.setText(titles != null && position < titles.length ? titles[position] : null);
        desc.setText(descs != null && position < descs.length ? descs[position] : null);
        desc.setVisibility(TextUtils.isEmpty(desc.getText()) ? View.GONE : View.VISIBLE);
        if (multiple || deletable) {
            // The counter is 1-based; min caps the page number at the list size.
            setTitle(String.format("%d/%d", Math.min(position + 1, uris.size()), uris.size()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged destroy and recreate every page, so a deleted image
            // disappears at once.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Tapping the image closes the gallery.
            imageView.setOnClickListener(v -> finish());
            // The placeholder shows while Glide loads each page's image into its ImageView.
            Glide.with(ImageGalleryActivity.this).load(uris.get(position)).placeholder(R.drawable.image_loadding).fitCenter().into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
