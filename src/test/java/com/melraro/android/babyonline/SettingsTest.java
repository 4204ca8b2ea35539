/*
 * Drives the settings screen that the home toolbar opens, and the screens its entries start, under
 * Robolectric against a backend that StandInBackend starts in a fresh temporary folder for each
 * test. Each test signs in a phone, builds MainActivity through HomeTest.home, clicks the toolbar
 * settings button and builds SettingsActivity from the intent that click started. Preference
 * clicks then start further intents, which next checks and builds. Outcomes are read back from the
 * backend store, the local SQLite database, the shown summaries and the activities' result codes.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.melraro.android.BuyPackageActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.backend.BackendServer;

import static com.melraro.android.babyonline.HomeTest.await;
import static com.melraro.android.babyonline.HomeTest.home;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings as the home opens it (request 4099), and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fresh for every test; its "server" subfolder holds the backend's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started before and stopped after every test, so no server rows carry over between tests.
     */
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Kept by settings so a test can hand the settings result back to the home, using the same
     * intent that opened it.
     */
    private MainActivity main;
    private Intent opened;

    /** Signs in, opens the home and from it the settings screen. */
    private PreferenceFragment settings(String phone) {
        // Signing in first lets the home open for this phone's user.
        StandInBackend.signIn(app, phone);
        main = home();
        main.findViewById(R.id.main_toolbar_settings).performClick();
        // Pops the intent the toolbar click started; SettingsActivity is built from it so it sees
        // the extras the home put in.
        opened = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Every test reads the settings entries from the fragment the layout hosts under
        // setting_fragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    /**
     * Calls the entry's click listener directly instead of tapping the list, and returns the entry
     * so callers can read its summary afterwards; a missing key or listener ends in a
     * NullPointerException.
     */
    private static Preference click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return pref;
    }

    /**
     * Fails unless the next intent that from started targets screen, then builds and sets up that
     * screen from the same intent.
     */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void topicRangeIsSavedOnTheServerAndLocalTopicsCleared() {
        PreferenceFragment general = settings(StandInBackend.PARENT);
        // A local topic row, so the test can show that changing the range empties the local topic
        // table.
        ContentValues topic = new ContentValues();
        topic.put("my_index", 3); topic.put("sendtime", "2024-01-01 08:00:00");
        BabyOnlineSQLiteOpenHelper.getDB().insert("topic", null, topic);

        click(general, app.getString(R.string.key_msg_notification));
        NotificationsSettingActivity notifications = next(general.getActivity(), NotificationsSettingActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) notifications.getFragmentManager().findFragmentById(R.id.setting_fragment);
        ListPreference range = (ListPreference) fragment.findPreference(app.getString(R.string.key_topic_receive_range));
        String[] labels = app.getResources().getStringArray(R.array.topic_range);
        // The summary is the label at the index the stored value names, so value "1" would show
        // labels[1].
        assertEquals(labels[Integer.parseInt(range.getValue())], range.getSummary());

        // Returning false tells the preference framework not to store "2" itself; value and
        // summary change only once the asynchronous update finishes, which the await waits for.
        assertFalse(range.getOnPreferenceChangeListener().onPreferenceChange(range, "2"));
        await(() -> range.getSummary().equals(labels[2]));
        assertEquals("2", range.getValue());
        // The backend row of user 4 now holds range 2, the local topic row is gone and the
        // settings activity has set result code 4 for the home.
        assertEquals(2, backend.store.get("user", 4).get("receive_range"));
        assertEquals(0, DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "topic"));
        assertEquals(4, shadowOf(general.getActivity()).getResultCode());
    }

    @Test
    public void generalSettingsOpenStreamParametersPackagePurchaseAndAbout() {
        PreferenceFragment general = settings(StandInBackend.PARENT);
        assertNull(general.findPreference(app.getString(R.string.key_switch_baby)));
        assertNull(general.findPreference(app.getString(R.string.buy_package)));

        // fix_delay is stored as an int; the stream screen must show it as the summary text "300".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fix_delay", 300).apply();
        click(general, "setting_stream_param");
        StreamParamSettingsActivity stream = next(general.getActivity(), StreamParamSettingsActivity.class);
        PreferenceFragment streamFragment = (PreferenceFragment) stream.getFragmentManager().findFragmentById(R.id.setting_fragment);
        assertEquals("300", streamFragment.findPreference("fix_delay").getSummary());

        Preference buy = click(general, app.getString(R.string.key_buy_video_package));
        Intent purchase = shadowOf(general.getActivity()).getNextStartedActivity();
        assertEquals(BuyPackageActivity.class.getName(), purchase.getComponent().getClassName());
        CharSequence before = buy.getSummary();
        // A cancelled result for request code 1000 must leave the package summary as it was.
        general.onActivityResult(1000, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(before, buy.getSummary());

        click(general, "setting_about");
        assertEquals(AboutActivity.class.getName(), shadowOf(general.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teacherSettingsHaveNoBabySwitchOrPackagePurchase() {
        PreferenceFragment general = settings(StandInBackend.TEACHER);
        assertNull(general.findPreference(app.getString(R.string.key_switch_baby)));
        assertNull(general.findPreference(app.getString(R.string.key_buy_video_package)));
        assertNotNull(general.findPreference("setting_logout"));
    }

    @Test
    public void feedbackFromSettingsReachesTheServer() {
        PreferenceFragment general = settings(StandInBackend.PARENT);
        Preference feedback = general.findPreference("setting_send_advise");
        // The feedback entry carries its own intent rather than a click listener, so the test
        // starts that intent from the settings activity as the framework would.
        general.getActivity().startActivity(feedback.getIntent());
        SendAdviseActivity advise = next(general.getActivity(), SendAdviseActivity.class);
        // With the edit box empty, sending leaves the screen open.
        advise.onSend(null);
        assertFalse(advise.isFinishing());

        ((EditText) advise.findViewById(android.R.id.edit)).setText("More photos please");
        advise.onSend(null);
        assertTrue(advise.isFinishing());
        // Runs the services the screen started, so the feedback reaches the backend before its
        // table is read.
        HomeTest.runStartedServices();
        Map<String, Object> row = backend.store.table("feedback").get(0);
        assertEquals("More photos please", row.get("content"));
        // The id joins the app name and the signed-in phone with a colon.
        assertEquals(app.getString(R.string.app_name) + ":" + StandInBackend.PARENT, row.get("id"));
        assertEquals(4, row.get("user_index"));
    }

    @Test
    public void aParentWithBabiesInTwoClassesSwitchesBetweenThem() {
        // A second relation row gives user 4 baby 3 before settings load, so the switch entry
        // lists both babies.
        backend.store.insert("relation", HomeTest.row("user_index", 4, "baby_index", 3, "relation", "Mom"));
        PreferenceFragment general = settings(StandInBackend.PARENT);
        ListPreference babies = (ListPreference) general.findPreference(app.getString(R.string.key_switch_baby));
        assertArrayEquals(new CharSequence[]{"Xiaoming", "Doudou"}, babies.getEntries());
        // Value "3" selects Doudou, the second entry.
        babies.setValue("3");
        // Passes the settings activity's result code back to the home as if settings had closed;
        // the home then shows the chosen baby's name in text1.
        shadowOf(main).receiveResult(opened, shadowOf(general.getActivity()).getResultCode(), null);
        assertEquals("Doudou", ((android.widget.TextView) main.findViewById(android.R.id.text1)).getText().toString());
    }
}
