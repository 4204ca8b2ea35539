// Stand-in for com.allenliu.badgeview.BadgeFactory (allenliu BadgeView, not served): makes the
// badges that mark a view.
package com.allenliu.badgeview;

import android.content.Context;

public class BadgeFactory {

    private BadgeFactory() {
    }

    /** A small round dot without a number. */
    public static BadgeView createDot(Context context) {
        return new BadgeView(context, 10);
    }
}
