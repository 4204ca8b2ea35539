/*
 * Declares an empty class with no fields or methods.
 */
package com.melraro.android.library.xtimber;

public class XTimberChangeLog {
}
