/*
 * Binds BabyQRCodeActivity's icon, description and send button by their platform ids; a missing or
 * mistyped view fails with an exception naming the field.
 */
package com.melraro.android.lnas.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BabyQRCodeActivity_ViewBinding implements Unbinder {
  /**
   * Called with the inflated layout as source, since every lookup searches it.
   */
  @UiThread
  public BabyQRCodeActivity_ViewBinding(BabyQRCodeActivity target, View source) {
    target.mIcon = Utils.findRequiredViewAsType(source, android.R.id.icon, "field 'mIcon'", ImageView.class);
    target.mDesc = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mDesc'", TextView.class);
    target.mSend = Utils.findRequiredViewAsType(source, android.R.id.button1, "field 'mSend'", Button.class);
  }

  @Override
  public void unbind() {
    // The binding keeps no reference to the target, so there is nothing to release.
  }
}
