/*
 * Shows one class's teachers and children in two swipeable tabs, each filled by a local SQLite
 * query on the class index passed in the launching intent. The activity builds a teacher fragment
 * and a baby fragment, hands that list to an inner pager adapter and binds the tab strip. Each
 * fragment loads its rows through getLoadingProgress, binds them from a shared cursor, and opens
 * add, profile, chat, call or SMS screens from row taps. Results from the add and profile screens
 * return to the fragments, which requery on a background task, swap the cursor and set the host
 * activity's result to OK. Phone calls go through callOrSms, which requests CALL_PHONE under
 * request code 1004 and keeps the number in pendingPhone until onRequestPermissionsResult places
 * the call.
 */
package com.melraro.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melraro.android.babyonline.AddUserActivity;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.BabyProfileActivity;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.UserProfileActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.view.PagerSlidingTabStrip;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.AddBabyActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class GradeDetailActivity extends AppCompatActivity {

    ViewPager pager = null;
    /**
     * The order of this list is the tab order: index 0 is the teacher list and index 1 is the baby
     * list. GradePagerAdapter keeps this same list, and its two-entry titles array assumes exactly
     * these two fragments.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    PagerAdapter pagerAdapter = null;


    /**
     * Read from "extra-class-idx", defaulting to 0. Both fragments read it through getActivity()
     * each time they query or open an add screen, so it filters both the teacher join and the baby
     * query.
     */
    private int classIndex = 0;
    /**
     * Read from "extra-school-idx". It is only forwarded to AddUserActivity when a teacher is
     * added.
     */
    private int schoolIndex = 0;
    /**
     * Set whenever a CALL_PHONE request is issued, and dialled by onRequestPermissionsResult. It
     * holds only the latest number, so a second request made before the first is answered
     * overwrites it.
     */
    private String pendingPhone;

    /**
     * Must run before setupPager, because the adapter takes this list by reference and reports its
     * size as the page count.
     */
    private void initFragments() {
        fragments.add(new TeacherListFragment());
        fragments.add(new BabyListFragment());
    }

    private void setupPager() {
        //设置Adapter
        pagerAdapter = new GradePagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        //绑定顶部标签
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.home_pager_inicator);
        tabs.setViewPager(pager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grade_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        pager = (ViewPager) findViewById(R.id.pager);

        // The pager must already be found here, since setupPager calls pager.setAdapter and would
        // throw on a null pager.
        initFragments();
        setupPager();

        Intent intent = getIntent();

        // The label is optional. A missing or empty label keeps the activity's default title.
        String label = intent.getStringExtra("label");
        if (!TextUtils.isEmpty(label)) {
            setTitle(label);
        }

        // These are assigned after the pager is set up. That is enough because the fragments read
        // them through the activity when they query or launch, not when they are constructed.
        classIndex = intent.getIntExtra("extra-class-idx", 0);
        schoolIndex = intent.getIntExtra("extra-school-idx", 0);
    }

    /**
     * When ifCall is true, dials the number with an ACTION_CALL tel: URI, at once or after the
     * permission flow. When it is false, opens an ACTION_SENDTO smsto: intent straight away, with
     * no permission check. For example, phone "12345" becomes "tel:12345" or "smsto:12345".
     */
    private void callOrSms(final String phone, boolean ifCall) {
        Intent intent;
        if (ifCall) {
            // There are three outcomes: permission already granted places the call now; a
            // rationale case shows a dialog first; otherwise permission is requested directly.
            // Both request paths use code 1004, which is the only code onRequestPermissionsResult
            // handles.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)){
                    // pendingPhone is stored only if the user presses OK. Cancel closes the dialog
                    // with no request and no call.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.app_need_permission_to_make_phone_call)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(GradeDetailActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            1004);
                                    // Assigning after requestPermissions is safe because the
                                    // result arrives through a later callback, not during this
                                    // call.
                                    pendingPhone = phone;
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1004);
                    pendingPhone = phone;
                }

            }else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s",phone))));
            }

            // the call is either placed above or after the permission request completes
            return;
        } else {
            // The SMS path needs no runtime permission here, so its intent is launched by the
            // shared startActivity below.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("smsto:%s", phone)));
        }

        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1004:{
                // An empty grantResults array, as when the request is interrupted, does nothing. A
                // denial also does nothing and leaves pendingPhone as it was.
                if( grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", pendingPhone)));

                        // ACTION_CALL needs CALL_PHONE, so the permission is checked again right
                        // before startActivity and the method returns quietly if it is missing.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Supplies pages from the shared fragment list and tab titles from a fixed array built in the
     * constructor.
     */
    public class GradePagerAdapter extends FragmentPagerAdapter {
        /**
         * This initial empty list is replaced in the constructor. The adapter then reads the
         * activity's own list, so getItem and getCount always follow it.
         */
        private List<Fragment> fragments = new ArrayList<>();

        public GradePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments2) {
            super(fm);
            fragments = fragments2;

            // The second title depends on TheAppLike.isStudentMode(): it reads teacher then
            // student in student mode, and teacher then baby otherwise. There are always two
            // titles, so a third fragment in the list would make getPageTitle throw for position
            // 2.
            if (TheAppLike.isStudentMode()) {
                titles = new CharSequence[]{getString(R.string.title_teacher), getString(R.string.title_student)};
            }else {
                titles = new CharSequence[]{getString(R.string.title_teacher), getString(R.string.title_baby)};
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        CharSequence[] titles;

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Teacher tab: lists people linked to the class through grade_teacher, and offers profile,
     * call, SMS and chat from each row.
     */
    public static class TeacherListFragment extends CursorAdapter2 implements View.OnClickListener {

        protected BackgroundColorSpan highlightSpan;
        protected String filter;

        public class TeacherViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final TextView subtitleView;
            public final ImageView avatarView;
            public final ImageView moreButton;

            public TeacherViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
                subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
                avatarView = (ImageView) itemView.findViewById(R.id.contact_user_icon);
                moreButton = (ImageView) itemView.findViewById(R.id.camera_item_more);
            }
        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            TeacherViewHolder teacherViewHolder = (TeacherViewHolder) holder;
            // Every row reads from one shared cursor, so it is moved to this row before
            // bindTeacherRow reads its columns.
            cursor.moveToPosition(position);
            bindTeacherRow(cursor, teacherViewHolder);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.contact_list_item, parent, false);
            TeacherViewHolder result = new TeacherViewHolder(view);

            // The holder is stored as the tag of both the row and its more button. onClick gets
            // the holder back from either view and picks the action by the clicked view's id.
            result.itemView.setTag(result);
            result.itemView.setOnClickListener(this);
            result.moreButton.setTag(result);
            result.moreButton.setOnClickListener(this);

            return result;
        }

        /**
         * Shows the name, with any filter match highlighted, the mobile phone number as subtitle,
         * and an avatar from photourl.
         */
        protected void bindTeacherRow(Cursor cursor, TeacherViewHolder viewHolder){
            TextView contactNameView = viewHolder.nameView;

            String name = cursor.getString(cursor.getColumnIndex("name"));

            SpannableString ss = new SpannableString(name);

            if (!TextUtils.isEmpty(filter)) {
                // The match ignores case. For example, name "Wang Li" with filter "li" gives
                // position 5, so the span covers characters 5 to 7.
                int filterPos = name.toLowerCase().indexOf(filter.toLowerCase());

                if (filterPos != -1) {
                    ss.setSpan(highlightSpan, filterPos, filterPos + filter.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }

            contactNameView.setText(ss);

            // The subtitle uses the same mobilephone column that the call and SMS menu items read
            // later.
            viewHolder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("mobilephone")));

            int idxPhotoUrl = cursor.getColumnIndex("photourl");
            String photoUrl = cursor.getString(idxPhotoUrl);

            ImageView photoView = viewHolder.avatarView;
            // A null or empty photourl falls back to the ic_user drawable. Otherwise the
            // URL-decoded address is handed to Glide, with ic_user and the photo view.
            if (TextUtils.isEmpty(photoUrl)) {
                photoView.setImageResource(R.drawable.ic_user);
            } else {
                com.bumptech.glide.DrawableTypeRequest<String> requestBuilder = Glide.with(this).load(AppHelper.urlDecode(photoUrl));
                requestBuilder.placeholder(R.drawable.ic_user);
                requestBuilder.centerCrop();
                requestBuilder.into(photoView);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            return inflater.inflate(R.layout.recycler_with_empty_progress_and_add, container, false);
        }

        /**
         * Joins person with grade_teacher on my_index = user_index and keeps rows whose type is 4
         * and whose class_index is the activity's classIndex.
         */
        @Override
        protected Object getLoadingProgress() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            GradeDetailActivity activity = (GradeDetailActivity) getActivity();
            // For classIndex 7 the query ends with "where p.`type`=4 and cu.`class_index`=7". The
            // values are formatted with %d, so only ints are inserted.
            String sql = String.format("select p.* from %s p inner join %s cu on p.`%s` = cu.`%s` where p.`%s`=%d and cu.`%s`=%d ", "person", "grade_teacher", "my_index", "user_index", "type", 4, "class_index", activity.classIndex);

            Cursor cursor = db.rawQuery(sql, null);

            // Returns a cursor already on its first row, or closes an empty cursor and returns
            // null, so callers treat null as "no teachers".
            if (cursor.moveToFirst()) {
                return cursor;
            } else {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onAdd(View v) {
            Intent intent = new Intent(getActivity(), AddUserActivity.class);

            intent.putExtra("extra-add-teacher", true);

            GradeDetailActivity activity = (GradeDetailActivity) getActivity();

            intent.putExtra("extra-class-idx", activity.classIndex);
            intent.putExtra("extra-school-idx", activity.schoolIndex);

            startActivityForResult(intent, 1002);
        }

        @Override
        public void onClick(View v) {
            // The tag holds the TeacherViewHolder that createItemViewHolder stored on both the row
            // and the more button.
            final TeacherViewHolder holder = (TeacherViewHolder) v.getTag();

            int id = v.getId();
            switch (id) {
                case android.R.id.content: {
                    int adapterPosition = holder.getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION: the holder is no longer bound to a row, so
                    // there is no cursor row to read.
                    if (adapterPosition == -1) {
                        return;
                    }
                    cursor.moveToPosition(adapterPosition);


                    int idxMyIndex = cursor.getColumnIndex("my_index");
                    int myIndex = cursor.getInt(idxMyIndex);
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    // The profile gets the current user as "key-my-index", taken from this
                    // activity's "extra_user_index", and the teacher's my_index as
                    // "extra_user_index". The same key therefore means different people in the two
                    // intents.
                    intent.putExtra("key-my-index", getActivity().getIntent().getIntExtra("extra_user_index", 0));

                    intent.putExtra("extra_user_index", myIndex);


                    // Request code 1003 brings the profile's result back to onActivityResult,
                    // where a delete flag triggers a reload.
                    startActivityForResult(intent, 1003);
                    break;
                }
                case R.id.camera_item_more:{
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    // The row position is read again when a menu item is chosen, because rows may
                    // shift or unbind while the popup is open.
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int adapterPosition = holder.getAdapterPosition();
                            if (adapterPosition == -1) {
                                return true;
                            }
                            cursor.moveToPosition(adapterPosition);
                            switch (item.getItemId()) {
                                case R.id.action_contact_call: {
                                    // Calling goes through the activity's callOrSms, which may
                                    // defer the call until CALL_PHONE is granted. Sending a
                                    // message does not wait for any permission.
                                    String phone = cursor.getString(cursor.getColumnIndex("mobilephone"));
                                    ((GradeDetailActivity) getActivity()).callOrSms(phone, true);
                                    break;
                                }
                                case R.id.action_contact_send_message: {
                                    String phone = cursor.getString(cursor.getColumnIndex("mobilephone"));

                                    ((GradeDetailActivity) getActivity()).callOrSms(phone, false);
                                    break;
                                }
                                // Opens a one-to-one chat: the teacher's my_index is passed as
                                // sender_id, and the current user's index and name are forwarded
                                // from this activity's launching intent.
                                case R.id.action_contact_chat: {
                                    int idxMyIndex = cursor.getColumnIndex("my_index");

                                    int myIndex = cursor.getInt(idxMyIndex);

                                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                                    intent.putExtra("sender_id", myIndex);

                                    intent.putExtra("extra_group_chat", false);

                                    int userIndex = getActivity().getIntent().getIntExtra("extra_user_index", 0);
                                    String userName = getActivity().getIntent().getStringExtra("extra-user-name");

                                    intent.putExtra("extra_user_index", userIndex);
                                    intent.putExtra("extra-user-name", userName);

                                    startActivity(intent);
                                    break;
                                }

                            }
                            return true;
                        }
                    });
                    popup.inflate(R.menu.contacts_item_menu);
                    popup.show();
                    break;
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A teacher was added (1002): the list is queried again with getLoadingProgress in
            // doInBackground on THREAD_POOL_EXECUTOR, so the query runs off the main thread.
            if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
                new AsyncTask<Void, Void, Cursor>() {
                    @Override
                    protected Cursor doInBackground(Void... params) {

                        return (Cursor) getLoadingProgress();

                    }

                    @Override
                    protected void onPostExecute(Cursor cursor) {
                        super.onPostExecute(cursor);

                        // With an existing cursor, its row count is taken before it is closed, and
                        // the new row is announced at that index. For example, 3 old rows report
                        // an insertion at index 3. With no previous cursor, the whole list is
                        // refreshed.
                        if (TeacherListFragment.this.cursor != null) {
                            int itemCount = getItemCount();
                            TeacherListFragment.this.cursor.close();
                            TeacherListFragment.this.cursor = cursor;
                            recyclerView.getAdapter().notifyItemInserted(itemCount);
                        } else {
                            TeacherListFragment.this.cursor = cursor;
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {

                // A profile returned (1003): the list is reloaded only when the result carries
                // EXTRA_DELETE_FAMILY_INFO as true. Otherwise the method returns before setResult.
                boolean deleteFamilyInfo = false;
                if (data != null) {
                    deleteFamilyInfo = data.getBooleanExtra("EXTRA_DELETE_FAMILY_INFO", false);
                }


                if (deleteFamilyInfo) {
                    new AsyncTask<Void, Void, Cursor>() {
                        @Override
                        protected Cursor doInBackground(Void... params) {

                            return (Cursor) getLoadingProgress();

                        }

                        @Override
                        protected void onPostExecute(Cursor cursor) {
                            super.onPostExecute(cursor);

                            if (TeacherListFragment.this.cursor != null) {
                                // The removed index is the old cursor's current position, read
                                // before the cursor is closed, after which the new cursor takes
                                // its place.
                                int position = TeacherListFragment.this.cursor.getPosition();
                                TeacherListFragment.this.cursor.close();
                                TeacherListFragment.this.cursor = cursor;
                                recyclerView.getAdapter().notifyItemRemoved(position);
                            } else {
                                TeacherListFragment.this.cursor = cursor;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    return;
                }

            } else {
                return;
            }


            // Reached only after a reload task has started, so the host activity reports RESULT_OK
            // to its own caller even before the reload finishes.
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Baby tab: lists the babies in the class and opens a baby's profile on a row tap. There is no
     * popup menu.
     */
    public static class BabyListFragment extends CursorAdapter2 implements View.OnClickListener {

        protected BackgroundColorSpan highlightSpan;
        protected String filter;

        public class BabyViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final TextView subtitleView;
            public final ImageView avatarView;
            public final ImageView moreButton;

            /**
             * These are copied from the cursor at bind time, so onClick can use userIndex without
             * reading the shared cursor.
             */
            public int classIndex;
            public String userName;
            public int userIndex;

            public BabyViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(android.R.id.text1);
                subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
                avatarView = (ImageView) itemView.findViewById(R.id.contact_user_icon);
                moreButton = (ImageView) itemView.findViewById(R.id.camera_item_more);
                // The more button is hidden, and createItemViewHolder listens only on the row
                // itself, so the row tap is the only action.
                moreButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            BabyViewHolder babyViewHolder = (BabyViewHolder) holder;
            cursor.moveToPosition(position);
            bindBabyRow(cursor, babyViewHolder);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.contact_list_item, parent, false);
            BabyViewHolder result = new BabyViewHolder(view);
            result.itemView.setTag(result);
            result.itemView.setOnClickListener(this);

            return result;

        }

        /**
         * Fills the holder's cached fields, then shows the name with the case-insensitive filter
         * highlight, the sex column as subtitle, and the photo or the ic_user fallback.
         */
        protected void bindBabyRow(Cursor cursor, final BabyViewHolder viewHolder) {
            TextView contactNameView = viewHolder.nameView;
            GradeDetailActivity activity = (GradeDetailActivity) getActivity();
            viewHolder.classIndex = activity.classIndex;
            String name = cursor.getString(cursor.getColumnIndex("name"));


            viewHolder.userName = name;

            viewHolder.userIndex = cursor.getInt(cursor.getColumnIndex("my_index"));

            SpannableString ss = new SpannableString(name);

            if (!TextUtils.isEmpty(filter)) {
                String disName = name.toLowerCase();
                int filterPos = disName.indexOf(filter.toLowerCase());

                if (filterPos != -1) {
                    ss.setSpan(highlightSpan, filterPos, filterPos + filter.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }

            contactNameView.setText(ss);

            viewHolder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("sex")));

            int idxPhotoUrl = cursor.getColumnIndex("photourl");
            String photoUrl = cursor.getString(idxPhotoUrl);

            ImageView photoView = viewHolder.avatarView;

            if (TextUtils.isEmpty(photoUrl)) {
                photoView.setImageResource(R.drawable.ic_user);
            } else {
                com.bumptech.glide.DrawableTypeRequest<String> requestBuilder = Glide.with(this).load(AppHelper.urlDecode(photoUrl));
                requestBuilder.placeholder(R.drawable.ic_user);
                requestBuilder.centerCrop();
                requestBuilder.into(photoView);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View result = inflater.inflate(R.layout.recycler_with_empty_progress_and_add, container, false);

            return result;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A baby was added (1001, from onAdd): same reload-and-swap as the teacher list,
            // announcing the insertion at the old row count.
            if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
                new AsyncTask<Void, Void, Cursor>() {
                    @Override
                    protected Cursor doInBackground(Void... params) {

                        return (Cursor) getLoadingProgress();

                    }

                    @Override
                    protected void onPostExecute(Cursor cursor) {
                        super.onPostExecute(cursor);

                        if (BabyListFragment.this.cursor != null) {
                            int itemCount = getItemCount();
                            BabyListFragment.this.cursor.close();
                            BabyListFragment.this.cursor = cursor;
                            recyclerView.getAdapter().notifyItemInserted(itemCount);
                        } else {
                            BabyListFragment.this.cursor = cursor;
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {


                boolean deleteFamilyInfo = false;

                if (data != null) {
                    deleteFamilyInfo = data.getBooleanExtra("EXTRA_DELETE_FAMILY_INFO", false);
                }


                // Only a profile result carrying EXTRA_DELETE_FAMILY_INFO as true reloads the list
                // and announces a removal at the old cursor's position.
                if (deleteFamilyInfo) {
                    new AsyncTask<Void, Void, Cursor>() {
                        @Override
                        protected Cursor doInBackground(Void... params) {

                            return (Cursor) getLoadingProgress();

                        }

                        @Override
                        protected void onPostExecute(Cursor cursor) {
                            super.onPostExecute(cursor);

                            if (BabyListFragment.this.cursor != null) {
                                int position = BabyListFragment.this.cursor.getPosition();
                                BabyListFragment.this.cursor.close();
                                BabyListFragment.this.cursor = cursor;
                                recyclerView.getAdapter().notifyItemRemoved(position);
                            } else {
                                BabyListFragment.this.cursor = cursor;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    return;
                }

            } else {
                return;
            }
            // Runs only when a reload task was started in one of the branches above, because every
            // other path returns first.
            getActivity().setResult(Activity.RESULT_OK);
        }


        @Override
        public void onClick(View v) {
            // Gets the holder from the row's tag. An unbound holder (position -1) is ignored.
            BabyViewHolder holder = (BabyViewHolder) v.getTag();
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == -1) {
                return;
            }
            cursor.moveToPosition(adapterPosition);

            // The baby index comes from the holder's cached userIndex, not the moved cursor, and
            // is passed as a string to match the query's placeholder.
            String babyIdx = String.valueOf(holder.userIndex);

            SQLiteDatabase db = TheAppLike.getDatabase();

            // Looks up the full baby record by my_index on the calling thread, through
            // TheAppLike.getDatabase() rather than the helper the list query uses.
            Cursor cursorBaby = db.query("baby", null, "my_index=?", new String[]{babyIdx}, null, null, null);

            // With no matching baby row, nothing is opened. The cursor is still closed below in
            // both cases.
            if (cursorBaby.moveToFirst()) {
                Intent intent = new Intent(getActivity(), BabyProfileActivity.class);

                intent.putExtra("extra-baby-idx", holder.userIndex);
                intent.putExtra("extra-baby-name", cursorBaby.getString(cursorBaby.getColumnIndex("name")));
                intent.putExtra("extra_age", cursorBaby.getString(cursorBaby.getColumnIndex("birthdate")));
                intent.putExtra("extra_sex", cursorBaby.getString(cursorBaby.getColumnIndex("sex")));
                intent.putExtra("extra_hobby", cursorBaby.getString(cursorBaby.getColumnIndex("hobby")));
                intent.putExtra("extra-photo-url", cursorBaby.getString(cursorBaby.getColumnIndex("photourl")));


                // The current user's index and name are forwarded from this activity's launching
                // intent, with 0 and null if they are missing.
                int userIndex = getActivity().getIntent().getIntExtra("extra_user_index", 0);
                String userName = getActivity().getIntent().getStringExtra("extra-user-name");


                intent.putExtra("extra_user_index", userIndex)
                        .putExtra("extra-user-name", userName);

                // Request code 1003 comes back to onActivityResult, where a delete flag removes
                // the row.
                startActivityForResult(intent, 1003);
            }
            cursorBaby.close();
        }

        @Override
        protected void onAdd(View v) {
            // Opens AddBabyActivity with only the class index. Request code 1001 is the code
            // onActivityResult reloads on.
            Intent intent = new Intent(getActivity(), AddBabyActivity.class);

            GradeDetailActivity activity = (GradeDetailActivity) getActivity();

            intent.putExtra("extra-class-idx", activity.classIndex);

            startActivityForResult(intent, 1001);
        }

        @Override
        protected Object getLoadingProgress() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            GradeDetailActivity activity = (GradeDetailActivity) getActivity();

            // For classIndex 7 this runs "select * from baby where class_index = 7".
            Cursor c = db.rawQuery(String.format("select * from %s where %s = %d", "baby", "class_index", activity.classIndex), null);

            // As with the teacher list, this returns a cursor on its first row, or null after
            // closing an empty result.
            if (c.moveToFirst()) {
                return c;
            } else {
                c.close();
            }

            return null;
        }
    }
}
