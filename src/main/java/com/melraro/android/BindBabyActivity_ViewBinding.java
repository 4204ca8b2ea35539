/*
 * Connects a BindBabyActivity to its layout by finding each required view in the given root and
 * storing it in the activity's matching field. These views are three recycler views for babies,
 * schools and classes, the name inputs and their containers, the animator, the toolbar and the
 * no-result and new-baby labels.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class BindBabyActivity_ViewBinding implements Unbinder {
    /**
     * Each Utils.findRequiredViewAsType call finds the view by id and checks its class. When the
     * id is absent or the view has another type, it throws an IllegalStateException quoting the
     * given field description, so a layout mismatch fails at bind time.
     */
    @UiThread
    public BindBabyActivity_ViewBinding(BindBabyActivity target, View source) {
        target.mBabyRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view_baby, "field 'mBabyRecycler'", RecyclerView.class);
        target.mSchoolRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view_school, "field 'mSchoolRecycler'", RecyclerView.class);
        target.mClassRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view_class, "field 'mClassRecycler'", RecyclerView.class);
        target.mBabyName = Utils.findRequiredViewAsType(source, R.id.bind_baby_baby_name, "field 'mBabyName'", EditText.class);
        target.mAnimator = Utils.findRequiredViewAsType(source, R.id.bind_baby_animator, "field 'mAnimator'", ViewAnimator.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mSchoolName = Utils.findRequiredViewAsType(source, R.id.bind_baby_baby_school, "field 'mSchoolName'", EditText.class);
        target.mBabyContainer = Utils.findRequiredViewAsType(source, R.id.bind_baby_baby_container, "field 'mBabyContainer'", LinearLayout.class);
        target.mSchoolContainer = Utils.findRequiredViewAsType(source, R.id.bind_baby_school_container, "field 'mSchoolContainer'", LinearLayout.class);
        target.mNoResultFound = Utils.findRequiredViewAsType(source, R.id.no_search_result_found, "field 'mNoResultFound'", TextView.class);
        target.mNewBabyName = Utils.findRequiredViewAsType(source, R.id.bind_baby_new_baby_name, "field 'mNewBabyName'", TextView.class);
        target.mNewBabyRelation = Utils.findRequiredViewAsType(source, R.id.bind_baby_new_baby_relation, "field 'mNewBabyRelation'", TextView.class);
        target.mNoClassResultFound = Utils.findRequiredViewAsType(source, R.id.no_class_result_found, "field 'mNoClassResultFound'", TextView.class);
    }

    /**
     * Does nothing, so the activity's fields keep their view references after unbind.
     */
    @Override
    public void unbind() {
    }
}
