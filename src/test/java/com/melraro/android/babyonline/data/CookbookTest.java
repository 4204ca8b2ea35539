/*
 * Checks resource lookups on the data classes: meal type codes become display strings, and code 1
 * gives an empty string. Person types become tag drawables: a teacher gets one and a plain user
 * gets 0.
 */
package com.melraro.android.babyonline.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melraro.android.kfkt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the platform's base Application class instead of whatever the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CookbookTest {

    @Test
    public void mealTypesAndRoleTagsHaveTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Breakfast", Cookbook.type2Desc(context, 0));
        assertEquals("Snack", Cookbook.type2Desc(context, 6));
        assertEquals("", Cookbook.type2Desc(context, 1));

        assertEquals(R.drawable.tag_member_teacher, Person.getIdentifyResource(Person.TYPE_TEACHER));
        // a parent carries no tag
        assertEquals(0, Person.getIdentifyResource(Person.TYPE_USER));
    }
}
