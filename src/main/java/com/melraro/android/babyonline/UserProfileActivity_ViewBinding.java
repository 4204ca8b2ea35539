/*
 * Fills the six view fields that UserProfileActivity declares with @BindView, looking each one up
 * by id in the source view after the superclass has bound its own fields. Each lookup is required
 * and typed, so it throws if the id is missing or the view is of another type.
 */
package com.melraro.android.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class UserProfileActivity_ViewBinding extends BabyProfileActivity_ViewBinding {

    @UiThread
    public UserProfileActivity_ViewBinding(UserProfileActivity target, View source) {
        // Binds the fields declared in BabyProfileActivity, such as those that initViews uses,
        // before this class binds its own.
        super(target, source);

        target.mPhone = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mPhone'", TextView.class);
        target.mRelation = Utils.findRequiredViewAsType(source, R.id.user_relation, "field 'mRelation'", TextView.class);
        target.mRelationContainer = Utils.findRequiredViewAsType(source, R.id.user_relation_container, "field 'mRelationContainer'", ViewGroup.class);
        target.mPage = Utils.findRequiredViewAsType(source, R.id.user_page, "field 'mPage'", TextView.class);
        target.mDelete = Utils.findRequiredViewAsType(source, R.id.user_delete, "field 'mDelete'", Button.class);
        target.mChat = Utils.findRequiredViewAsType(source, R.id.user_chat, "field 'mChat'", Button.class);
    }
}
