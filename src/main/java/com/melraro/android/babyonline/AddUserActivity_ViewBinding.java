/*
 * Binds AddUserActivity's five form views from the layout after the base profile binding has run.
 * Every lookup here is required, so a layout without one of these ids makes binding throw an
 * exception that names the field.
 */
package com.melraro.android.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class AddUserActivity_ViewBinding extends BabyProfileActivity_ViewBinding {
  @UiThread
  public AddUserActivity_ViewBinding(AddUserActivity target, View source) {
    super(target, source);

    target.mPhone = Utils.findRequiredViewAsType(source, R.id.add_user_phone, "field 'mPhone'", TextView.class);
    target.mRelation = Utils.findRequiredViewAsType(source, R.id.add_user_relation, "field 'mRelation'", TextView.class);
    // This sets AddUserActivity's own mName, which hides the base field of the same name that the
    // super call binds.
    target.mName = Utils.findRequiredViewAsType(source, R.id.add_user_name, "field 'mName'", TextView.class);
    target.mRelationContainer = Utils.findRequiredViewAsType(source, R.id.add_user_relation_container, "field 'mRelationContainer'", ViewGroup.class);
    target.mPickerPhoneNumber = Utils.findRequiredViewAsType(source, R.id.add_user_pick_phonenumber, "field 'mPickerPhoneNumber'", ImageButton.class);
  }
}
