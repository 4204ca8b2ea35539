/*
 * Names five consecutive int identifiers, 2131623936 to 2131623940. action_start and action_stop
 * are blank finals read at run time, and the other three are compile-time constants.
 */
package com.melraro.android.resources;

public final class MiscIds {
    public static final int action_start;
    public static final int action_stop;
    public static final int beep = 2131623938;
    public static final int error_explain = 2131623939;
    public static final int error_explain_ex = 2131623940;

    static {
        action_start = 2131623936;
        action_stop = 2131623937;
    }
}
