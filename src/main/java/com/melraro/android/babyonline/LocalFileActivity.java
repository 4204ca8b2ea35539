/*
 * Shows locally stored snapshots and recordings on two swipeable list pages, and lets the user
 * open, share or delete them. The activity gives a ViewPager an adapter that builds one
 * FileListFragment per page. Each fragment receives a boolean argument that picks its directory
 * and suffix, and lists the matching files through its inner FileAdapter. A long press puts the
 * list into multiple choice and starts a contextual action mode. The share intent is rebuilt on
 * every check change, and the delete action removes files from disk and from the adapter. Ending
 * the mode clears the choices, so the next long press starts fresh.
 */
package com.melraro.android.babyonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class LocalFileActivity extends AppCompatActivity {

    ViewPager viewPager;
    FilePagerAdapter pagerAdapter;

    /**
     * Supplies exactly two pages. The state adapter creates fragments on demand and may destroy
     * and recreate them, so each page's choice travels in its argument bundle rather than in a
     * field.
     */
    public static class FilePagerAdapter extends FragmentStatePagerAdapter {
        private final Context context;
        public FilePagerAdapter(AppCompatActivity appCompatActivity, ViewPager viewPager) {
            super(appCompatActivity.getSupportFragmentManager());
            this.context = appCompatActivity;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Page 1 gets true and page 0 gets false. The fragment negates this before calling
            // showFiles, so page 0 lists .jpg files from Snap and page 1 lists .mp4 files from
            // Record, matching the titles below.
            args.putBoolean("key_last_selection", position == 1);
            return Fragment.instantiate(context, FileListFragment.class.getName(), args);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?
                    context.getString(R.string.file_type_picture):
                    context.getString(R.string.file_type_record);
        }
    }

    public static class FileListFragment extends ListFragment {

        /**
         * Inner rather than static so it can reach the fragment's resources, activity and list
         * view. It must only be built while the fragment is attached.
         */
        public class FileAdapter extends BaseAdapter {
            File directory = null;
            /**
             * Null when listFiles fails, for example when the directory does not exist. getCount
             * treats that as an empty list, so the empty view appears.
             */
            File[] files;
            /**
             * Pixel height passed to the asynchronous video thumbnail loader.
             */
            int thumbHeight;
            private final String suffix;


            /**
             * Rebuilds the array without the entry at position, shifting later entries down by
             * one. Callers removing several positions must go from highest to lowest so the
             * remaining positions stay valid. An out-of-range position throws from
             * ArrayList.remove. The caller must call notifyDataSetChanged afterwards.
             */
            public void removeItem(int position){
                List<File> newFiles = new ArrayList<>();
                for (File file: files) {
                    newFiles.add(file);
                }
                newFiles.remove(position);
                files = new File[newFiles.size()];
                newFiles.toArray(files);
            }

            /**
             * 从指定路径创建一个 Adapter
             * @param path 要读取的路径
             * @param suffix 要读取文件名后缀
             */
            public FileAdapter(String path, final String suffix) {
                directory = new File(path);
                // Keeps only names ending in the suffix; the order is whatever listFiles returns,
                // which is not sorted.
                files = directory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(suffix);
                    }
                });

                thumbHeight = FileListFragment.this.getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height);
                this.suffix = suffix;
            }

            /**
             * A recycled view may still carry a thumbnail task from the item it showed before.
             * Cancelling that task stops a late result from landing on this row.
             */
            private void bindItem(final File file, View view, boolean newView){
                if (!newView){
                    AsyncTask task = (AsyncTask) view.getTag();
                    if (task != null)
                        task.cancel(true);
                }
                ImageView imageView = view.findViewById(R.id.item_thumb);

                // 图片直接加载缩略图；视频异步生成缩略图，任务存入 tag 以便复用时取消
                if (".jpg".equals(suffix)){

                    DrawableRequestBuilder request = Glide.with(view.getContext())
                            .load(file);
                    request.crossFade();
                    request.into(imageView);

                } else {
                    // The task returned by loadImageAsync is kept in the view's tag, which is
                    // where the cancel step above reads it back from.
                    view.setTag(TheAppLike.loadImageAsync(imageView, file.getPath(), thumbHeight));
                }

                TextView fileNameView = view.findViewById(R.id.item_name);
                String path = file.getPath();
                // Strips the directory and the last four characters, which are the suffix, since
                // .jpg and .mp4 are both four long: /x/Snap/a1.jpg gives a1.
                fileNameView.setText(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            }

            @Override
            public int getCount() {
                return files == null? 0 : files.length;
            }

            @Override
            public Object getItem(int position) {
                return files[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                boolean newView = false;
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.local_file_item, parent, false);
                    newView = true;
                }

                bindItem((File) getItem(position), view, newView);

                // The divider colour is reset on every bind, because a recycled view keeps the
                // background of the row it showed before.
                View itemDivider = view.findViewById(R.id.item_divider);
                itemDivider.setBackgroundResource(getListView().isItemChecked(position) ? R.drawable.file_list_item_divider_bg_checked : R.drawable.file_list_item_divider_bg);


                return view;
            }
        }

        /**
         * Set when the action mode starts and cleared in onDestroyActionMode. The click listeners
         * use it to tell selection mode from normal mode.
         */
        private ActionMode actionMode;
        /**
         * True for the recordings page; it chooses the mp4 or jpg MIME type when sharing.
         */
        private boolean lastSelection;
        /**
         * Captured from the action mode menu so that item clicks can refresh the share intent
         * while the mode is open.
         */
        ShareActionProvider shareActionProvider = null;
        /**
         * 绑定 listView 内容
         *
         * @param snap  查找 snap 还是 record
         */
        private void showFiles(boolean snap){
            // Example: snap true reads storageDir/Snap and keeps .jpg files; false reads
            // storageDir/Record and keeps .mp4 files.
            FileAdapter adapter = new FileAdapter(AppHelper.storageDir + "/" + (snap ? "Snap" : "Record"), snap? ".jpg" : ".mp4");
            // Relies on the layout from onCreateView containing the empty view, so this may only
            // run once the fragment's view exists.
            TextView emptyView = getView().findViewById(android.R.id.empty);

            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_nomail, 0, 0);
            getListView().setEmptyView(emptyView);
            emptyView.setText(getString(snap ? R.string.no_snap_file : R.string.no_record_file));

            setListAdapter(adapter);

        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getListView().setSelector(R.drawable.my_list_selector);
            getListView().setDividerHeight(0);

            boolean lastSelection = getArguments().getBoolean("key_last_selection");
            this.lastSelection = lastSelection;
            // The argument is negated, so false (page 0) shows snapshots.
            showFiles(!lastSelection);
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press during an active selection is consumed without changing
                    // anything.
                    if (actionMode != null){
                        return true;
                    }
                    // Multiple choice must be on before setItemChecked, otherwise the list keeps
                    // no checked state.
                    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    getListView().setItemChecked(position, true);
                    View itemDivider = view.findViewById(R.id.item_divider);
                    itemDivider.setBackgroundResource(getListView().isItemChecked(position) ? R.drawable.file_list_item_divider_bg_checked : R.drawable.file_list_item_divider_bg);

                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.local_files_fragment_item_cab, menu);

                            MenuItem item = menu.findItem(R.id.menu_item_share);
                            // The share provider comes from the inflated menu item. The intent set
                            // here covers the single item checked so far.
                            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                            FileListFragment.this.shareActionProvider = shareActionProvider;

                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastSelection? "mp4" : "jpg");
                            intent.setType(mime);

                            SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
                            ArrayList<Uri> uris = new ArrayList<>();
                            // Walks the sparse array backwards and skips entries whose value is
                            // false, since those are positions that were unchecked. Only checked
                            // files are shared, in descending position order.
                            for (int i = checkedItemPositions.size() - 1; i > -1; i--){
                                if (checkedItemPositions.valueAt(i)){
                                    int key = checkedItemPositions.keyAt(i);
                                    File file = (File) getListView().getItemAtPosition(key);
                                    uris.add(Uri.fromFile(file));
                                }
                            }
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            shareActionProvider.setShareIntent(intent);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.action_delete_items){
                                deleteSelectedFiles();
                                // Finishing the mode triggers onDestroyActionMode, which clears
                                // the choices and resets the list.
                                mode.finish();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Turning off choice mode, clearing the choices and then notifying
                            // redraws every divider in its unchecked colour. Nulling actionMode
                            // lets the next long press start a new mode.
                            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                            getListView().clearChoices();
                            FileAdapter adapter = (FileAdapter) getListAdapter();
                            adapter.notifyDataSetChanged();
                            actionMode = null;
                        }
                    });
                    // The title shows the count of checked items, here just the one that was
                    // pressed.
                    actionMode.setTitle(String.valueOf(1));
                    return true;
                }
            });

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In multiple-choice mode the list toggles this row's checked state before
                    // calling the listener, so isItemChecked reads the new state.
                    if (actionMode != null){
                        View itemDivider = view.findViewById(R.id.item_divider);
                        itemDivider.setBackgroundResource(getListView().isItemChecked(position) ? R.drawable.file_list_item_divider_bg_checked : R.drawable.file_list_item_divider_bg);
                        int checkedItemCount = getListView().getCheckedItemCount();
                        // Unchecking the last item ends the mode, which also runs the cleanup in
                        // onDestroyActionMode.
                        if (checkedItemCount == 0){
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));

                            FileAdapter adapter = (FileAdapter) getListView().getAdapter();
                            // Notifying rebinds the visible rows so their dividers match the new
                            // selection.
                            adapter.notifyDataSetChanged();

                            if (shareActionProvider != null){
                                // Same construction as in onCreateActionMode, rebuilt so that
                                // sharing follows the current selection.
                                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastSelection? "mp4" : "jpg");
                                intent.setType(mime);

                                SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
                                ArrayList<Uri> uris = new ArrayList<>();
                                for (int i = checkedItemPositions.size() - 1; i > -1; i--){
                                    if (checkedItemPositions.valueAt(i)){
                                        int key = checkedItemPositions.keyAt(i);
                                        File file = (File) getListView().getItemAtPosition(key);
                                        uris.add(Uri.fromFile(file));
                                    }
                                }
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                shareActionProvider.setShareIntent(intent);
                            }
                        }

                        return;
                    }

                    File file = (File) parent.getItemAtPosition(position);
                    if (file.getPath().endsWith(".jpg")){
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Pictures are passed as a content URI from the FileProvider with the
                            // authority shown; the read grant flag lets the viewer app open it.
                            Uri contentUri = FileProvider.getUriForFile(getContext(),
                                    "com.melraro.android.kfkt.fileProvider", file);
                            intent.setDataAndType(contentUri, "image/*");
                            //授权
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                    } else if (file.getPath().endsWith(".mp4")){
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Videos are passed as a plain file URI, without a permission grant.
                            intent.setDataAndType(Uri.fromFile(file), "video/*" );
                            startActivity(intent);
                        } catch (ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(false);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            menu.clear();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_local_file, container, false);
        }

        /**
         * Deletes every checked file from storage and from the adapter. Positions are visited from
         * highest to lowest, so each removeItem call leaves smaller positions pointing at the same
         * files. For example, with a,b,c,d and positions 1 and 3 checked, removing 3 gives a,b,c,
         * then removing 1 gives a,c.
         */
        protected void deleteSelectedFiles(){
            SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
            FileAdapter adapter = (FileAdapter) getListView().getAdapter();
            for (int i = checkedItemPositions.size() - 1; i > -1; i--){
                if (checkedItemPositions.valueAt(i)){
                    int key = checkedItemPositions.keyAt(i);
                    File file = (File) getListView().getItemAtPosition(key);
                    file.delete();
                    adapter.removeItem(key);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        viewPager = (ViewPager) findViewById(R.id.pager);
        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip)findViewById(R.id.pager_title_strip);
        pagerAdapter = new FilePagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected handles by closing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Also pushes the title to the support action bar once it exists. Before setSupportActionBar
     * runs, that bar is null and only the window title changes.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(title);
        }
    }
}
