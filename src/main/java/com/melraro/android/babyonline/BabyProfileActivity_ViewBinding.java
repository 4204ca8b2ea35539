/*
 * Binds the base profile screen's views onto a BabyProfileActivity. Subclass bindings such as
 * AddUserActivity_ViewBinding reuse it through super.
 */
package com.melraro.android.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class BabyProfileActivity_ViewBinding implements Unbinder {
  @UiThread
  public BabyProfileActivity_ViewBinding(BabyProfileActivity target, View source) {
    // mAvatar is required; every other field is @Nullable in the activity and bound optionally,
    // so a subclass layout may leave those views out.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'mAvatar'", ImageView.class);
    // An optional lookup leaves the field null when the layout lacks the id, so code using these
    // fields must handle null.
    target.mName = Utils.findOptionalViewAsType(source, R.id.profile_name, "field 'mName'", TextView.class);
    target.mSex = Utils.findOptionalViewAsType(source, R.id.baby_sex, "field 'mSex'", TextView.class);
    target.mBirthday = Utils.findOptionalViewAsType(source, R.id.baby_birthday, "field 'mBirthday'", TextView.class);
    target.mHobby = Utils.findOptionalViewAsType(source, R.id.baby_hobby, "field 'mHobby'", TextView.class);
    target.mParentsContainer = Utils.findOptionalViewAsType(source, R.id.baby_parents_container, "field 'mParentsContainer'", LinearLayout.class);
    target.mAddParent = Utils.findOptionalViewAsType(source, R.id.baby_add_parent, "field 'mAddParent'", Button.class);
    target.mQRCodeContainer = Utils.findOptionalViewAsType(source, R.id.baby_profile_qrcode_container, "field 'mQRCodeContainer'", LinearLayout.class);
    target.mDeleteBaby = Utils.findOptionalViewAsType(source, R.id.baby_delete, "field 'mDeleteBaby'", Button.class);
  }

  @Override
  public void unbind() {
  }
}
