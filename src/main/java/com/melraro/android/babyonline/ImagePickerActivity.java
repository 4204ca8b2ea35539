/*
 * Shows the device's MediaStore images in a three-column grid and returns the user's choice to the
 * caller as file Uris. Intent extras set the query's filter and sort order, single or multiple
 * selection, and a cap on how many images can be checked. loadData waits for
 * READ_EXTERNAL_STORAGE; once it is granted, getLoadingProgress supplies the cursor that the
 * adapter built in setupRecyclerView reads through onBindItem and getStableItemId. Checked rows
 * are kept in checkedItems by adapter position, which drives the action mode's title and its OK
 * and delete items, is saved across recreation by onSaveInstanceState, and is cleared whenever the
 * action mode ends.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.CursorListFragment;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for every checkbox and thumbnail; each of those views carries its
 * ImageViewHolder under R.id.click_tag, so one callback can find which row was touched.
 */
public class ImagePickerActivity extends CursorListFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Non-null only while the selection action mode is shown; it is set back to null in
     * onDestroyActionMode and when the last item is unchecked.
     */
    private ActionMode actionMode;
    private Toolbar toolbar;
    /**
     * Read from EXTRA_SELECT_LIMIT, default 100; a check that would go past it is reverted in
     * onCheckedChanged.
     */
    private int selectLimit;
    boolean selectMultiple;
    /**
     * Keys are the adapter positions of checked rows; the value is always true and only the keys
     * are read.
     */
    SparseArray<Boolean> checkedItems;//存放选中的状态
    private ActionMode.Callback actionModeCallback;

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the image_picker_item layout; viewType is ignored.
        return new ImageViewHolder(getLayoutInflater().inflate(R.layout.image_picker_item, parent, false));
    }

    @Override
    protected void setupRecyclerView(Bundle savedInstanceState) {
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter's
        // contents.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds no data of its own: each callback forwards to the activity, which
        // reads the shared cursor field.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return ImagePickerActivity.this.getItemCount();
            }

            @Override
            public long getItemId(int position) {
                return ImagePickerActivity.this.getStableItemId(position);
            }

            @Override
            public int getItemViewType(int position) {
                return ImagePickerActivity.this.getItemViewType(position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImagePickerActivity.this.onBindItem(holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return ImagePickerActivity.this.createItemViewHolder(parent, viewType);
            }
        };
        // Stable ids come from the image _ID column through getStableItemId.
        adapter.setHasStableIds(this.hasStableIds());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setContentLayout() {
        super.setContentLayout();
    }

    @Override
    protected void loadData() {
        // The dialog appears only when the rationale check says to show one.
        // Both paths request READ_EXTERNAL_STORAGE with code 100, which onRequestPermissionsResult
        // matches.
        if (ContextCompat.checkSelfPermission(ImagePickerActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //先判断有没有权限
            // 申请授权。
            if (ActivityCompat.shouldShowRequestPermissionRationale(ImagePickerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(ImagePickerActivity.this)
                        .setMessage(getString(R.string.the_app_need_pick_photo_permission))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                // 不需要解释为何需要该权限，直接请求授权
                ActivityCompat.requestPermissions(ImagePickerActivity.this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        } else {
            // The permission is already held, so loading starts at once.
            super.loadData();
        }
    }

    @Override
    protected Object getLoadingProgress() {
        // Queries the file path, _ID, orientation and bucket name of external images; the delete
        // task repeats this same query so that the refreshed cursor has the same columns.
        String[] cols;
        String sortOrder, where;
        cols = new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };
        sortOrder = getIntent().getStringExtra("EXTRA_ORDER_BY");

        // A missing or empty EXTRA_ORDER_BY falls back to newest first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        }
        where = getIntent().getStringExtra("EXTRA_WHERE");
        String[] whereArgs = getIntent().getStringArrayExtra("EXTRA_WHERE_ARGS");

        // A null where and null args select every external image; the Cursor is returned to the
        // caller as the loading result.
        return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, whereArgs, sortOrder);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in onBindItem links the checkbox back to its holder.
        ImageViewHolder holder = (ImageViewHolder) buttonView.getTag(R.id.click_tag);
        int pos = holder.getAdapterPosition();
        if (isChecked) { //选中
            // At the cap the tick is undone. setChecked(false) re-enters this method with
            // isChecked false, where removing the absent key leaves the selection unchanged. With
            // a limit of 9 and 9 items already checked, a tenth tick is reverted.
            if (checkedItems.size() == selectLimit) {//选中条数达到上限
                buttonView.setChecked(false);//取消选中状态
                return;
            }
            checkedItems.put(pos, true);
            // The first check opens the action mode, and its onCreateActionMode sets the title;
            // later checks only update the title, e.g. a third check with a limit of 9 shows 3/9.
            if (actionMode != null)
                actionMode.setTitle(String.format("%d/%d", checkedItems.size(), selectLimit));
            else
                actionMode = toolbar.startActionMode(actionModeCallback);

        } else { //取消选中
            checkedItems.remove(pos);

            if (actionMode != null) {
                // Unchecking the last item closes the action mode.
                if (checkedItems.size() == 0) {
                    actionMode.finish();
                    actionMode = null;
                } else {
                    actionMode.setTitle(String.format("%d/%d", checkedItems.size(), selectLimit));
                }
            }
        }
        // Re-runs onPrepareActionMode so that OK and delete are enabled only while something is
        // checked.
        if (actionMode != null) actionMode.invalidate();
    }

    @Override
    public void onClick(View v) {
        ImageViewHolder holder = (ImageViewHolder) v.getTag(R.id.click_tag);
        int pos = holder.getAdapterPosition();
        // A holder that is being removed has no adapter position, so its clicks are ignored.
        if (pos == RecyclerView.NO_POSITION) return;
        cursor.moveToPosition(pos);
        //如果是单选模式不需要预览讲原始图片返回
        if (!selectMultiple) {
            // Single-select mode returns at once with the tapped image's file Uri under
            // EXTRA_IMAGE_URL.
            Intent ret = new Intent();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // An empty path shows a toast and keeps the picker open.
            if (TextUtils.isEmpty(path)) {//文件不存在
                Toast.makeText(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = Uri.fromFile(new File(path));

            ret.putExtra("EXTRA_IMAGE_URL", uri);

            setResult(Activity.RESULT_OK, ret);
            finish();
            return;
        }

        // Multi-select mode opens the gallery at the tapped position and passes the same filter,
        // arguments and sort order, so the gallery's rows line up with this grid.
        ImageGalleryActivity.start(this, v, MediaStore.Images.Media.DATA,
                getIntent().getStringExtra("EXTRA_WHERE"),
                getIntent().getStringArrayExtra("EXTRA_WHERE_ARGS"),
                getIntent().getStringExtra("EXTRA_ORDER_BY"), pos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extras are absent, multiple selection is on and the cap is 100.
        selectMultiple = getIntent().getBooleanExtra("select_multiple_imgs", true);
        selectLimit = getIntent().getIntExtra("EXTRA_SELECT_LIMIT", 100);
        checkedItems = new SparseArray<>();
        // The callback builds the OK and delete menu, and when it ends it clears the selection; it
        // is started from onCheckedChanged and when checked state is restored.
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(R.menu.menu_delete_ok, menu);
                mode.setTitle(String.format("%d/%d", checkedItems.size(), selectLimit));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.findItem(R.id.action_ok).setEnabled(checkedItems.size() > 0);
                menu.findItem(R.id.action_delete).setEnabled(checkedItems.size() > 0);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_ok) {
                    if (checkedItems.size() == 0) return true;
                    ArrayList<Parcelable> list = new ArrayList<>();

                    // Rows with an empty path are skipped, so the returned list can be shorter
                    // than the selection.
                    for (int i = 0; i < checkedItems.size(); i++) {
                        int key = checkedItems.keyAt(i);
                        cursor.moveToPosition(key);
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (TextUtils.isEmpty(path)) continue;
                        Uri uri = Uri.fromFile(new File(path));
                        list.add(uri);


                    }
                    Intent ret = new Intent();
                    ret.putParcelableArrayListExtra("EXTRA_IMAGE_URLS", list);
                    setResult(Activity.RESULT_OK, ret);
                    // actionMode.finish() runs onDestroyActionMode, which clears checkedItems, so
                    // it has to come after the list is built.
                    actionMode.finish();
                    finish();
                    return true;
                } else if (item.getItemId() == R.id.action_delete) {
                    // The copy is needed because actionMode.finish() below clears checkedItems
                    // before onPostExecute uses the keys.
                    final SparseArray<Boolean> snapshot = checkedItems.clone();
                    final List<Uri> list = new ArrayList<>();
                    for (int i = 0; i < snapshot.size(); i++) {
                        int key = snapshot.keyAt(i);
                        cursor.moveToPosition(key);
                        // Each checked row is deleted from MediaStore by its _ID, one call per
                        // image, on the calling thread.
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)))});
                    }

                    // Re-runs the getLoadingProgress query on the thread pool; the new cursor no
                    // longer contains the deleted rows.
                    new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... voids) {
                            String[] cols;
                            String sortOrder, where;
                            cols = new String[]{
                                    MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
                            };
                            sortOrder = getIntent().getStringExtra("EXTRA_ORDER_BY");

                            if (TextUtils.isEmpty(sortOrder)) {
                                sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
                            }
                            where = getIntent().getStringExtra("EXTRA_WHERE");
                            String[] whereArgs = getIntent().getStringArrayExtra("EXTRA_WHERE_ARGS");

                            return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, whereArgs, sortOrder);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // The old cursor is closed only once its replacement has arrived.
                            if (cursor != null) cursor.close();
                            cursor = (Cursor) o;
                            // Removals are reported from the highest position down, so each key
                            // is still the row's position when it is reported.
                            for (int i = snapshot.size() - 1; i >= 0; i--) {
                                int key = snapshot.keyAt(i);
                                recyclerView.getAdapter().notifyItemRemoved(key);
                            }

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    actionMode.finish();
                    return true;
                }
                // Any other menu item is left unhandled.
                return false;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Every way the action mode can end, including OK, delete and unchecking the last
                // item, drops the whole selection; rebinding every row then clears the visible
                // checkboxes.
                checkedItems.clear();
                if (!isFinishing())
                    recyclerView.getAdapter().notifyDataSetChanged();
                actionMode = null;
            }
        };
        // The toolbar hosts the action mode. Checked positions saved by onSaveInstanceState are
        // restored below, and in multi-select mode a non-empty set reopens the action mode so that
        // its title and buttons match.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (savedInstanceState != null) {
            int idx[] = savedInstanceState.getIntArray("saved_item_checked_status");
            for (int i : idx)
                checkedItems.put(i, true);
            if (idx.length > 0) { //恢复选中状态
                if (selectMultiple) {
                    actionMode = toolbar.startActionMode(actionModeCallback);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // 如果请求被取消，那么grantResults数组为空
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //申请成功，可以读取图片了
                    super.loadData();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the keys are stored; on restore each one is put back with the value true.
        int idx[] = new int[checkedItems.size()];
        for (int i = 0; i < idx.length; i++)
            idx[i] = checkedItems.keyAt(i);
        outState.putIntArray("saved_item_checked_status", idx);
    }

    @Override
    protected void onProgress(Object progress) {
        super.onProgress(progress);
        // Shows the no_photo text when the query returned no rows.
        if (getItemCount() == 0) setEmptyText(getString(R.string.no_photo));
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    @Override
    protected long getStableItemId(int position) {
        // Returns -1 while there is no open cursor; otherwise it returns the row's MediaStore _ID,
        // read with getInt.
        if (cursor == null || cursor.isClosed()) return -1;

        cursor.moveToPosition(position);

        return cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        // The listener is detached while the recycled checkbox is set from checkedItems, so
        // binding is not counted as a user check or uncheck.
        imageViewHolder.checkBox.setOnCheckedChangeListener(null);
        imageViewHolder.checkBox.setChecked(checkedItems.get(position, false));
        imageViewHolder.checkBox.setOnCheckedChangeListener(this);
        // Both views carry the holder so the shared listeners can look up its current adapter
        // position.
        imageViewHolder.checkBox.setTag(R.id.click_tag, imageViewHolder);
        imageViewHolder.thumbnail.setTag(R.id.click_tag, imageViewHolder);


        // The path is read from the cursor's current row, so the cursor must already be at
        // position when this line runs.
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // Glide loads the file path into the thumbnail and shows image_loadding until the image
        // arrives.
        DrawableTypeRequest<String> request = Glide.with(this).load(path);
        request.placeholder(R.drawable.image_loadding);
        request.into(imageViewHolder.thumbnail);

    }

    /**
     * Views come from android.R ids in image_picker_item; taps on the thumbnail go to the
     * activity's onClick, and the checkbox is hidden in single-select mode.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;
        public final ImageView thumbnail;

        public ImageViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(android.R.id.checkbox);
            thumbnail = (ImageView) v.findViewById(android.R.id.icon);
            thumbnail.setOnClickListener(ImagePickerActivity.this);
            if (!selectMultiple) {
                checkBox.setVisibility(View.GONE);
            }
        }
    }


}
