/*
 * Declares an empty class with no members or behaviour.
 */
package com.melraro.android.library;

public class MPUReadMe {}
