/*
 * Binds AddBabyActivity's three form views after the parent binding runs. Each id is looked up in
 * source and assigned to its target field, and findRequiredViewAsType throws when a view is
 * missing or has the wrong type.
 */
package com.melraro.android.lnas.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.android.babyonline.BabyProfileActivity_ViewBinding;
import com.melraro.android.kfkt.R;

public class AddBabyActivity_ViewBinding extends BabyProfileActivity_ViewBinding {
    @UiThread
    public AddBabyActivity_ViewBinding(AddBabyActivity target, View source) {
        super(target, source);

        target.mName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_baby_name, "field 'mName'", TextView.class);
        target.mSex = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_baby_sex, "field 'mSex'", TextView.class);
        target.mHobby = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_baby_hobby, "field 'mHobby'", EditText.class);
    }
}
