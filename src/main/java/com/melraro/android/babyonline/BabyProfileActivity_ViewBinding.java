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

/**
 * Assigns views to BabyProfileActivity fields; unbind releases nothing.
 */
public class BabyProfileActivity_ViewBinding implements Unbinder {
  @UiThread
  public BabyProfileActivity_ViewBinding(BabyProfileActivity target, View source) {
    // mAvatar is bound with Utils.d and every other field with Utils.b, which is the same helper
    // the subclass binding uses for its own fields.
    target.mAvatar = Utils.d(source, R.id.profile_avatar, "field 'mAvatar'", ImageView.class);
    target.mName = Utils.b(source, R.id.profile_name, "field 'mName'", TextView.class);
    target.mSex = Utils.b(source, R.id.baby_sex, "field 'mSex'", TextView.class);
    target.mBirthday = Utils.b(source, R.id.baby_birthday, "field 'mBirthday'", TextView.class);
    target.mHobby = Utils.b(source, R.id.baby_hobby, "field 'mHobby'", TextView.class);
    target.mParentsContainer = Utils.b(source, R.id.baby_parents_container, "field 'mParentsContainer'", LinearLayout.class);
    target.mAddParent = Utils.b(source, R.id.baby_add_parent, "field 'mAddParent'", Button.class);
    target.mQRCodeContainer = Utils.b(source, R.id.baby_profile_qrcode_container, "field 'mQRCodeContainer'", LinearLayout.class);
    target.mDeleteBaby = Utils.b(source, R.id.baby_delete, "field 'mDeleteBaby'", Button.class);
  }

  @Override
  public void unbind() {
  }
}
