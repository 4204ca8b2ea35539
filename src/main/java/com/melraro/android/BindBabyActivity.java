/*
 * Links a child record to one of four relation labels. The user first searches children by name;
 * when none match, the user searches schools, picks a school and then a class, and adds a new
 * child. Every network step runs a blocking OkHttp call inside an AsyncTask on the thread pool,
 * builds its URL from the "key-nodejs-url" preference, and shows a ProgressDialog until
 * onPostExecute. A ViewAnimator holds the steps: choosing a school or a class moves it forward,
 * and Back moves it back. Choices are kept in the selected* fields between steps, so a class must
 * be chosen before onAddBaby runs. A successful add or bind sets RESULT_OK and closes the activity
 * once the user taps OK.
 */
package com.melraro.android;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.kfkt.R;

import app.support.ErrorMessages;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindBabyActivity extends AppCompatActivity
{
    @BindView(R.id.toolbar)
    public Toolbar mToolbar;
    @BindView(R.id.bind_baby_animator)
    public ViewAnimator mAnimator;
    @BindView(R.id.bind_baby_baby_name)
    public EditText mBabyName;
    /**
     * Baby, school and class results each use their own RecyclerView, and the show* methods give
     * each one a new adapter whenever results arrive.
     */
    @BindView(R.id.recycler_view_baby)
    public RecyclerView mBabyRecycler;
    @BindView(R.id.bind_baby_baby_container)
    public LinearLayout mBabyContainer;
    @BindView(R.id.bind_baby_school_container)
    public LinearLayout mSchoolContainer;
    @BindView(R.id.bind_baby_new_baby_name)
    public TextView mNewBabyName;
    @BindView(R.id.bind_baby_new_baby_relation)
    public TextView mNewBabyRelation;
    @BindView(R.id.bind_baby_baby_school)
    public EditText mSchoolName;
    @BindView(R.id.recycler_view_school)
    public RecyclerView mSchoolRecycler;
    @BindView(R.id.recycler_view_class)
    public RecyclerView mClassRecycler;
    @BindView(R.id.no_class_result_found)
    public TextView mNoClassResultFound;
    /**
     * This single no-result label is shared by the baby and school searches; each search hides it
     * before its request and rewrites its text on an empty result.
     */
    @BindView(R.id.no_search_result_found)
    public TextView mNoResultFound;

    /**
     * Relation label sent as the "relation" form field. It is written by the relation dialogs and,
     * in onAddBaby, re-read from mNewBabyRelation before sending.
     */
    private CharSequence selectedRelation;
    /**
     * School row object taken from the tapped view's tag; its "index" value picks the school in
     * the classes URL.
     */
    private JSONObject selectedSchool;
    /**
     * Class row object set by onSelClass. onAddBaby reads its "index" with no null check, so a
     * class must be chosen before a baby is added.
     */
    private JSONObject selectedClass;
    /**
     * Existing baby chosen in onBindBaby; it is set before the relation dialog so that the
     * background task can read its "index".
     */
    private JSONObject selectedBaby;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_baby);
        ButterKnife.bind(this);

        // The transition is set only on the child shown at creation, so visibility changes of the
        // containers inside it animate, while later children switch without it.
        ViewGroup root = (ViewGroup) mAnimator.getCurrentView();
        root.setLayoutTransition(new LayoutTransition());

        setSupportActionBar(mToolbar);
    }

    @Override
    public void onBackPressed()
    {
        // Past the first child, Back steps one child back, with slide directions mirrored from the
        // forward moves; only on the first child does it close the activity.
        if (mAnimator.getDisplayedChild() != 0)
        {
            mAnimator.setInAnimation(this, android.R.anim.slide_in_left);
            mAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
            mAnimator.showPrevious();
        }
        else
            super.onBackPressed();
    }

    public void onSelSchool(View view)
    {
        // showSchools stores each row's JSONObject under click_tag, so the tapped view carries the
        // school to load.
        selectedSchool = (JSONObject) view.getTag(R.id.click_tag);
        // The dialog stays up from before the task starts until onPostExecute dismisses it on the
        // main thread.
        final ProgressDialog dialog = ProgressDialog.show(this, getTitle(), getString(R.string.please_waiting));
        new AsyncTask<Void, Void, JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... params)
            {
                try
                {
                    // A school without "index" gets optInt's default of 0, so the request then
                    // asks for school 0.
                    final int schoolId = selectedSchool.optInt("index");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BindBabyActivity.this);
                    // The base URL is read on every request, so a changed setting applies to the
                    // next call.
                    String nodejsUrl = preferences.getString("key-nodejs-url", null);
                    // For index 7 the URL becomes <base>/bind/school/7/classes, where <base> is
                    // the stored preference.
                    Request request = new Request.Builder()
                            .url(String.format("%s/bind/school/%d/classes", nodejsUrl, schoolId))
                            .build();
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    // Only a 200 reply is parsed; body().string() reads the whole body and closes
                    // it.
                    if (response.code() == 200)
                    {
                        String json = response.body().string();
                        return new JSONArray(json);
                    }
                    // Any other status releases the connection here and falls through to the empty
                    // array.
                    response.close();
                }
                catch (IOException | JSONException e)
                {
                    // Network and parse failures are logged and turned into an empty result, so
                    // the page shows the no-classes label rather than an error.
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
                // An empty array is the only result both for a failure and for a school with no
                // classes, so onPostExecute cannot tell the two apart.
                return new JSONArray();

            }

            @Override
            protected void onPostExecute(JSONArray jsonObjects)
            {
                super.onPostExecute(jsonObjects);
                dialog.dismiss();

                // The animator moves forward whatever the result, so the empty-result label
                // appears on the class page.
                mAnimator.setInAnimation(BindBabyActivity.this, R.anim.slide_in_right);
                mAnimator.setOutAnimation(BindBabyActivity.this, R.anim.slide_out_left);
                mAnimator.showNext();

                if (jsonObjects == null || jsonObjects.length() == 0)
                {
                    mNoClassResultFound.setVisibility(View.VISIBLE);
                    mClassRecycler.setVisibility(View.GONE);
                }
                else
                {
                    mNoClassResultFound.setVisibility(View.GONE);
                    mClassRecycler.setVisibility(View.VISIBLE);
                    // Each load installs a new adapter over the fresh array, replacing the
                    // previous school's classes.
                    showClasses(jsonObjects);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onSelClass(View view)
    {
        // No request is made here; the class is only remembered for onAddBaby, and the animator
        // moves to the next child.
        selectedClass = (JSONObject) view.getTag(R.id.click_tag);

        mAnimator.setInAnimation(this, R.anim.slide_in_right);
        mAnimator.setOutAnimation(this, R.anim.slide_out_left);
        mAnimator.showNext();
    }

    /**
     * Row holders are static, so they hold no reference to the activity; each one binds its
     * TextViews through ButterKnife when it is created.
     */
    public static class SchoolViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.bind_baby_school_item_name)
        public TextView mSchoolName;

        public SchoolViewHolder(View itemView)
        {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class ClassViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.bind_baby_class_item_name)
        public TextView mClassName;

        public ClassViewHolder(View itemView)
        {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public static class BabyViewHolder extends RecyclerView.ViewHolder
    {

        @BindView(R.id.bind_baby_item_name)
        public TextView mBabyName;

        @BindView(R.id.bind_baby_item_desc)
        public TextView mBabyDesc;

        public BabyViewHolder(View itemView)
        {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    private void showClasses(final JSONArray array)
    {
        // setHasFixedSize tells the list that its own size does not depend on the item count, so
        // it can skip relayout when the adapter changes.
        mClassRecycler.setHasFixedSize(true);
        mClassRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The anonymous adapter captures the array and reads both the item count and the rows from
        // it directly.
        mClassRecycler.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new ClassViewHolder(getLayoutInflater().inflate(R.layout.bind_baby_class_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                ClassViewHolder vh = (ClassViewHolder) holder;
                // Each row is the JSONObject at its position; its "name" is shown, and the object
                // itself is stored as the click tag that onSelClass reads.
                JSONObject object = array.optJSONObject(position);
                vh.mClassName.setText(object.optString("name"));
                holder.itemView.setTag(R.id.click_tag, object);
            }

            @Override
            public int getItemCount()
            {
                return array.length();
            }
        });
    }

    private void showSchools(final JSONArray array)
    {
        mSchoolRecycler.setHasFixedSize(true);
        mSchoolRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Same shape as the class adapter; the tag set on each row is what onSelSchool reads back.
        mSchoolRecycler.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new SchoolViewHolder(getLayoutInflater().inflate(R.layout.bind_baby_school_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                SchoolViewHolder vh = (SchoolViewHolder) holder;
                JSONObject object = array.optJSONObject(position);
                vh.mSchoolName.setText(object.optString("name"));
                holder.itemView.setTag(R.id.click_tag, object);
            }

            @Override
            public int getItemCount()
            {
                return array.length();
            }
        });

    }

    private void showBabies(final JSONArray array)
    {
        mBabyRecycler.setHasFixedSize(true);
        mBabyRecycler.setLayoutManager(new LinearLayoutManager(this));

        mBabyRecycler.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new BabyViewHolder(getLayoutInflater().inflate(R.layout.bind_baby_baby_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                BabyViewHolder vh = (BabyViewHolder) holder;
                JSONObject object = array.optJSONObject(position);
                // optJSONObject gives null for an entry that is not an object; such a row is
                // blanked and tagged null, which onBindBaby then ignores.
                if (object == null)
                {
                    vh.mBabyName.setText(null);
                    vh.mBabyDesc.setText(null);
                }
                else
                {
                    vh.mBabyName.setText(object.optString("name"));
                    // The description joins school and class with a comma: school "North" and
                    // class "Two" show as "North,Two". Missing keys give empty strings, so a bare
                    // "," appears.
                    vh.mBabyDesc.setText(String.format("%s,%s", object.optString("school_name"), object.optString("class_name")));
                }
                holder.itemView.setTag(R.id.click_tag, object);
            }

            @Override
            public int getItemCount()
            {
                return array.length();
            }
        });
    }

    /**
     * An empty query is refused locally with a field error and sends no request. The query text
     * is URL-encoded before it goes into the URL.
     */
    public void onSearchSchool(View view)
    {
        final Editable query = mSchoolName.getText();
        if (TextUtils.isEmpty(query))
        {
            mSchoolName.setError(getString(R.string.input_baby_school));
            mSchoolName.requestFocus();
            return;
        }
        // Clears any message left from an earlier search before the new one starts.
        mNoResultFound.setVisibility(View.GONE);

        final ProgressDialog dialog = ProgressDialog.show(this, getTitle(), getString(R.string.please_waiting));
        new AsyncTask<Void, Void, JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... params)
            {
                try
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BindBabyActivity.this);
                    String nodejsUrl = preferences.getString("key-nodejs-url", null);

                    // The query is form-encoded, so "green hill" is sent as ?k=green+hill.
                    Request request = new Request.Builder()
                            .url(String.format("%s/bind/school?k=%s", nodejsUrl, URLEncoder.encode(query.toString(), "UTF-8")))
                            .build();
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    if (response.code() == 200)
                    {
                        String json = response.body().string();
                        return new JSONArray(json);
                    }
                    response.close();
                }
                catch (IOException | JSONException e)
                {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
                return new JSONArray();
            }

            @Override
            protected void onPostExecute(JSONArray jsonObjects)
            {
                super.onPostExecute(jsonObjects);
                dialog.dismiss();
                // As with classes, a failure and a search with no match both arrive as an empty
                // array and show the same sorry text.
                if (jsonObjects == null || jsonObjects.length() == 0)
                {
                    mNoResultFound.setVisibility(View.VISIBLE);
                    mSchoolRecycler.setVisibility(View.GONE);
                    // The builder holds plain text only, which replaces any clickable text the
                    // baby search may have left in this shared label.
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(getString(R.string.sorry_no_school_found));
                    mNoResultFound.setText(builder);
                }
                else
                {
                    // The label was already hidden before the request, so only the list needs
                    // showing.
                    mSchoolRecycler.setVisibility(View.VISIBLE);
                    showSchools(jsonObjects);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void onAddBaby(View view)
    {
        // The name comes from the add form, which onSearchBaby prefills with the searched text.
        final CharSequence babyName = mNewBabyName.getText();
        if (TextUtils.isEmpty(babyName))
        {
            mNewBabyName.setError(getString(R.string.plz_input_baby_name));
            mNewBabyName.requestFocus();
            return;
        }

        // The relation is re-read from the label's text, so the value sent is whatever that label
        // shows, normally the choice made in onClickRelation.
        selectedRelation = mNewBabyRelation.getText();
        if (TextUtils.isEmpty(selectedRelation))
        {
            mNewBabyRelation.setError(getString(R.string.plz_select_relation));
            mNewBabyRelation.requestFocus();
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, getTitle(), getString(R.string.please_waiting));
        // Errors from an earlier failed attempt are cleared only once both fields pass the checks.
        mNewBabyName.setError(null);
        mNewBabyRelation.setError(null);
        new AsyncTask<Void, Void, Integer>()
        {
            // Set only when the server answers 200 with a nonzero errcode; onPostExecute uses it
            // to choose a dialog over a toast.
            String errorMessage;

            @Override
            protected Integer doInBackground(Void... voids)
            {
                try
                {
                    // The name and relation go out as a form-encoded POST body built by
                    // TheAppLike.buildQueryString.
                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded"),
                            TheAppLike.buildQueryString(
                                    "name", babyName,
                                    "relation", selectedRelation)
                    );

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BindBabyActivity.this);
                    String nodejsUrl = settings.getString("key-nodejs-url", null);

                    Request.Builder builder = new Request.Builder();
                    // The class is given in the URL path: class index 12 posts to
                    // <base>/bind/class/12/baby.
                    builder.url(String.format("%s/bind/class/%d/baby", nodejsUrl, selectedClass.optInt("index")));
                    builder.post(body);

                    Request request = builder.build();

                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    // A non-200 status becomes the result code itself, so a 500 reply reaches
                    // ErrorMessages.formatError as 500.
                    int code = response.code();
                    if (code != 200)
                    {
                        response.close();
                        return code;
                    }

                    JSONObject object = new JSONObject(response.body().string());
                    // An errcode of 0 means success, and a reply with no errcode also reads as 0,
                    // so it counts as success too.
                    code = object.optInt("errcode");
                    if (code == 0)
                        return code;

                    // Any other errcode keeps the server's msg text for display.
                    this.errorMessage = object.optString("msg");
                    return code;
                }
                // local result codes: 9001 for network failures, 9002 for unparsable replies
                catch (IOException e)
                {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    // Network failures are also passed to AppHelper.logError, while parse failures
                    // below are only printed.
                    return 9001;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return 9002;
                }

            }

            @Override
            protected void onPostExecute(Integer resultCode)
            {
                super.onPostExecute(resultCode);
                dialog.dismiss();

                // Result 0 is the only success; every other value comes from an HTTP status, the
                // server errcode, or the local 9001/9002 codes.
                if (resultCode == 0)
                {
                    new AlertDialog.Builder(BindBabyActivity.this).setMessage(getString(R.string.congratulation_success_add_baby)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The activity closes only when the user taps OK.
                            finish();
                        }
                    }).show();
                    // The result is set at once, so RESULT_OK reaches the caller however the
                    // activity later finishes.
                    setResult(Activity.RESULT_OK);
                }
                else
                {
                    // A server msg is shown in a dialog. When there is none, as with HTTP, network
                    // or parse failures, the code is turned into toast text.
                    if (!TextUtils.isEmpty(errorMessage))
                    {
                        new AlertDialog.Builder(BindBabyActivity.this)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                    else
                        Toast.makeText(BindBabyActivity.this, ErrorMessages.formatError(BindBabyActivity.this, resultCode), Toast.LENGTH_SHORT).show();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        // The toolbar's home button finishes at once, skipping the step-back behaviour of
        // onBackPressed.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSearchBaby(View view)
    {
        final Editable query = mBabyName.getText();
        if (TextUtils.isEmpty(query))
        {
            mBabyName.setError(getString(R.string.plz_input_baby_name));
            mBabyName.requestFocus();
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(this, getTitle(), getString(R.string.please_waiting));
        // Hides any message left from an earlier search.
        mNoResultFound.setVisibility(View.GONE);
        // Copies the query into the add form so that, if no baby is found, the user need not type
        // the name again.
        mNewBabyName.setText(query);
        new AsyncTask<Void, Void, JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... params)
            {
                try
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BindBabyActivity.this);
                    String nodejsUrl = preferences.getString("key-nodejs-url", null);

                    // Encoded like the school query: "little bear" goes out as ?k=little+bear.
                    Request request = new Request.Builder()
                            .url(String.format("%s/bind/baby?k=%s", nodejsUrl, URLEncoder.encode(query.toString(), "UTF-8")))
                            .build();
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    if (response.code() == 200)
                    {
                        String json = response.body().string();
                        return new JSONArray(json);
                    }
                    response.close();
                }
                catch (IOException | JSONException e)
                {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
                return new JSONArray();
            }

            @Override
            protected void onPostExecute(JSONArray jsonObjects)
            {
                super.onPostExecute(jsonObjects);
                dialog.dismiss();
                // An empty result lists possible reasons and offers two links: one opens the
                // school search, and the other clears the name for another try.
                if (jsonObjects == null || jsonObjects.length() == 0)
                {
                    mNoResultFound.setVisibility(View.VISIBLE);
                    mBabyRecycler.setVisibility(View.GONE);

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(getString(R.string.sorry_no_baby_found_due_to_these_reasons));
                    // Each reason is appended in gray bold through TheAppLike.appendSpans.
                    TheAppLike.appendSpans(builder, getString(R.string.baby_not_record_in_system), Spanned.SPAN_INCLUSIVE_EXCLUSIVE, new ForegroundColorSpan(Color.GRAY), new StyleSpan(Typeface.BOLD));
                    TheAppLike.appendSpans(builder, getString(R.string.baby_name_not_correct), Spanned.SPAN_INCLUSIVE_EXCLUSIVE, new ForegroundColorSpan(Color.GRAY), new StyleSpan(Typeface.BOLD));
                    builder.append(getString(R.string.youcan));
                    // Tapping this text swaps the baby area for the school search and hides the
                    // message.
                    TheAppLike.appendSpans(builder, getString(R.string.record_baby_info), Spanned.SPAN_INCLUSIVE_EXCLUSIVE, new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            mSchoolContainer.setVisibility(View.VISIBLE);
                            mBabyContainer.setVisibility(View.GONE);
                            mNoResultFound.setVisibility(View.GONE);

                        }
                    }, new StyleSpan(Typeface.BOLD));
                    builder.append(getString(R.string.comma_or));

                    // Tapping this text empties the name field, focuses it and hides the message.
                    TheAppLike.appendSpans(builder, getString(R.string.re_input_baby_name), Spanned.SPAN_INCLUSIVE_EXCLUSIVE, new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            mBabyName.setText(null);
                            mBabyName.requestFocus();
                            mNoResultFound.setVisibility(View.GONE);
                        }
                    }, new StyleSpan(Typeface.BOLD));
                    builder.append(getString(R.string.and_try_again_latter));
                    // LinkMovementMethod is what lets the ClickableSpans receive taps; without it
                    // the links would not respond.
                    mNoResultFound.setMovementMethod(LinkMovementMethod.getInstance());
                    mNoResultFound.setText(builder);
                    // The school area stays hidden until the user taps the record link.
                    mSchoolContainer.setVisibility(View.GONE);
                }
                else
                {
                    // When there are results, the baby list replaces any school search shown after
                    // an earlier empty result.
                    mSchoolContainer.setVisibility(View.GONE);
                    mBabyContainer.setVisibility(View.VISIBLE);
                    mBabyRecycler.setVisibility(View.VISIBLE);
                    showBabies(jsonObjects);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onClickRelation(View view)
    {
        // The four relation labels come from string resources; which is the index of the tapped
        // label in this array.
        final CharSequence[] relations = {getString(R.string.dad), getString(R.string.mom), getString(R.string.grandpa), getString(R.string.grandma)};
        AlertDialog.Builder builder = new AlertDialog.Builder(BindBabyActivity.this);
        builder.setTitle(R.string.you_are_babys).setItems(relations, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedRelation = relations[which];
                mNewBabyRelation.setText(selectedRelation);
                // Clears the error that onAddBaby sets when no relation was chosen.
                mNewBabyRelation.setError(null);
            }
        }).show();
    }

    public void onBindBaby(View view)
    {
        // The tag is the row object from showBabies; a blank row carries null and is ignored.
        JSONObject object = (JSONObject) view.getTag(R.id.click_tag);
        if (object == null)
            return;

        selectedBaby = object;

        // Same four labels as onClickRelation, but picking one starts the bind request at once,
        // with no further confirmation.
        final CharSequence[] relations = {getString(R.string.dad), getString(R.string.mom), getString(R.string.grandpa), getString(R.string.grandma)};
        AlertDialog.Builder builder = new AlertDialog.Builder(BindBabyActivity.this);
        builder.setTitle(getString(R.string.you_are_babys)).setItems(relations, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedRelation = relations[which];

                // Named dialog1 because dialog is already the parameter of this onClick.
                final ProgressDialog dialog1 = ProgressDialog.show(BindBabyActivity.this, getTitle(), getString(R.string.please_waiting));

                new AsyncTask<Void, Void, Integer>()
                {
                    String errorMessage;
                    @Override
                    protected Integer doInBackground(Void... voids)
                    {
                        try
                        {
                            // The form sends the baby's "index" (0 if absent) and the relation
                            // picked above.
                            RequestBody body = RequestBody.create(
                                    MediaType.parse("application/x-www-form-urlencoded"),
                                    TheAppLike.buildQueryString(
                                            "baby", selectedBaby.optInt("index"),
                                            "relation", selectedRelation)
                            );

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BindBabyActivity.this);
                            String nodejsUrl = settings.getString("key-nodejs-url", null);

                            Request.Builder builder = new Request.Builder();
                            // Unlike adding a baby, the URL here is fixed, and the baby is
                            // identified in the body.
                            builder.url(String.format("%s/bind/baby", nodejsUrl));
                            builder.post(body);

                            Request request = builder.build();

                            Response response = TheAppLike.httpClient.newCall(request).execute();
                            int code = response.code();
                            if (code != 200)
                            {
                                response.close();
                                return code;
                            }

                            JSONObject object = new JSONObject(response.body().string());
                            // Same reply rules as in onAddBaby: a non-200 reply returns its
                            // status, an errcode of 0 or none means success, and otherwise msg is
                            // kept.
                            code = object.optInt("errcode");
                            if (code == 0)
                                return code;

                            this.errorMessage = object.optString("msg");
                            return code;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            AppHelper.logError(e);
                            return 9001;
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            return 9002;
                        }

                    }

                    @Override
                    protected void onPostExecute(Integer resultCode)
                    {
                        super.onPostExecute(resultCode);
                        dialog1.dismiss();

                        if (resultCode == 0)
                        {
                            new AlertDialog.Builder(BindBabyActivity.this).setMessage(getString(R.string.congratulation_baby_bind_success))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            finish();
                                        }
                                    })
                                    .show();
                            // Set before the user confirms, so RESULT_OK is returned however the
                            // activity closes.
                            setResult(Activity.RESULT_OK);
                        }
                        else
                        {
                            // A server msg appears in a dialog; HTTP, network and parse failures
                            // fall back to a toast from ErrorMessages.
                            if (!TextUtils.isEmpty(errorMessage))
                            {
                                new AlertDialog.Builder(BindBabyActivity.this)
                                        .setMessage(errorMessage)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                            else
                                Toast.makeText(BindBabyActivity.this, ErrorMessages.formatError(BindBabyActivity.this, resultCode), Toast.LENGTH_SHORT).show();
                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }).show();
    }
}
