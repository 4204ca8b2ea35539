package com.melraro.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.PreviewNotifyActivity;
import com.melraro.android.babyonline.SocketIOService;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.AppSocket;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.BackendServer;
import standin.backend.Peers;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat history, the contacts and the notices, as the home screen opens them for a teacher. */
@RunWith(RobolectricTestRunner.class)
public class MessagesScreensTest {

    /**
     * User indexes for the signed-in teacher and for the writing parent, plus the teacher's class
     * index.
     */
    static final int TEACHER = 2, MOM = 4, BEARS = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private ServiceController<SocketIOService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        // Started after signing in; the notification tests rely on it receiving the pushed
        // messages.
        service = AppSocket.start(app);
    }

    @After
    public void stopBackend() {
        // The service is destroyed before the backend stops.
        service.destroy();
        backend.stop();
    }

    /**
     * Returns the first column of the first row. moveToFirst's result is ignored, so this suits
     * only queries that always yield a row, such as count(*).
     */
    private static int rows(String sql) {
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Scans only the laid-out children and returns the first whose textId view shows text. A miss
     * throws an AssertionError naming that text.
     */
    private static View row(BaseRecyclerActivity list, int textId, String text) {
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            View item = list.recyclerView.getChildAt(i);
            if (text.equals(((TextView) item.findViewById(textId)).getText().toString()))
                return item;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Assumes the latest dialog is an AlertDialog that has the given button.
     */
    private static void clickDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
    }

    @Test
    public void aSecondSendersNotificationOpensTheirChat() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A direct message from the parent to the teacher, with 0 in the group slot.
        Peers.message(backend, MOM, TEACHER, 0, "Hello teacher", "");
        await("the first notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        // A second sender, user 5, writes. The test waits until notification 0 shows that sender's
        // title rather than for a count of two, then checks that its tap intent now carries sender
        // 5.
        Peers.message(backend, 5, TEACHER, 0, "Hello from Dad", "");
        await("the second notification", () -> "Dad Liu".equals(shadowOf(shadowOf(notifications)
                .getAllNotifications().get(0)).getContentTitle().toString()));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(5, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("sender_id", 0));
    }

    @Test
    public void pushedMessageIsNotifiedThenListedOpenedAndHidden() {
        Peers.message(backend, MOM, TEACHER, 0, "Hello teacher", "");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Mom Chen", shadowOf(n).getContentTitle().toString());
        // The title is the sender's name, and tapping the notification opens ChatActivity.
        assertEquals(ChatActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent intent = new Intent(app, ChatHistoryActivity.class);
        intent.putExtra("extra_user_index", TEACHER);
        intent.putExtra("extra-user-name", "Teacher Li");
        ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, intent).setup().get();
        await("the conversation", () -> history.recyclerView.getChildCount() == 1);
        View mom = row(history, R.id.home_item_text, "Hello teacher");
        assertEquals("Mom Chen", ((TextView) mom.findViewById(R.id.home_item_topic_user_name)).getText().toString());
        // The unread marker shows on the conversation with the unread message.
        assertEquals(View.VISIBLE, mom.findViewById(R.id.chat_item_message_new).getVisibility());

        // The same sender writes to the class (receiver 0, group BEARS). This becomes a second
        // row, labelled with the class name, instead of joining the direct conversation.
        Peers.message(backend, MOM, 0, BEARS, "Hello class", "");
        await("the class conversation", () -> history.recyclerView.getChildCount() == 2);
        assertEquals("Little Bears", ((TextView) row(history, R.id.home_item_text, "Hello class")
                .findViewById(R.id.chat_item_message_group_name)).getText().toString());

        row(history, R.id.home_item_text, "Hello teacher").performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(MOM, chat.getIntExtra("sender_id", 0));
        // The default of true makes a missing extra fail the check; a person chat must send false.
        assertFalse(chat.getBooleanExtra("extra_group_chat", true));

        // A long press opens a list dialog; item 0 and then the positive button hide the
        // conversation.
        row(history, R.id.home_item_text, "Hello teacher").performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("the person's conversation hidden", () -> history.recyclerView.getChildCount() == 1);
        // Hiding sets read_state 2 locally. One direct row changed and no class row did, so the
        // class conversation kept its state.
        assertEquals(1, rows("SELECT count(*) FROM im_msg WHERE read_state = 2 AND g_id = 0"));
        assertEquals("the class conversation stays", 0, rows("SELECT count(*) FROM im_msg WHERE read_state = 2 AND g_id != 0"));
    }

    @Test
    public void contactsCallTextAndChat() {
        Intent intent = new Intent(app, ContactsActivity.class);
        intent.putExtra("extra-class-idx", BEARS);
        intent.putExtra("extra-school-idx", 1);
        intent.putExtra("extra_user_index", TEACHER);
        intent.putExtra("extra-user-name", "Teacher Li");
        intent.putExtra("extra-school-name", "Sunflower Kindergarten");
        intent.putExtra("extra-class-name", "Little Bears");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        // At least three rows are expected: the class row, then people.
        await("the class's people", () -> contacts.recyclerView.getChildCount() >= 3);

        // Row 0 is the class: tapping it opens a group chat whose sender_id is the class index.
        contacts.recyclerView.getChildAt(0).performClick();
        Intent classChat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), classChat.getComponent().getClassName());
        assertEquals(BEARS, classChat.getIntExtra("sender_id", 0));
        assertTrue(classChat.getBooleanExtra("extra_group_chat", false));

        View mom = null;
        // Starts at 1 to skip the class row and matches on all of a row's text from Screens; if
        // several rows match, the last one is kept.
        for (int i = 1; i < contacts.recyclerView.getChildCount(); i++)
            if (Screens(contacts.recyclerView.getChildAt(i)).contains("Mom Chen"))
                mom = contacts.recyclerView.getChildAt(i);
        assertNotNull(mom);
        // Parallel arrays: item k expects action k and uri k. A null action marks the chat item,
        // which opens ChatActivity instead of a system intent.
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_SENDTO, null};
        String[] uris = {"tel:13800000006", "smsto:13800000006", null};
        int[] items = {R.id.action_contact_call, R.id.action_contact_send_message, R.id.action_contact_chat};
        for (int k = 0; k < items.length; k++) {
            // The popup is reopened for each item, and the listener is called directly with that
            // item.
            mom.findViewById(R.id.camera_item_more).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[k]));
            // getNextStartedActivity takes the intent off the queue, so each round reads only its
            // own item's intent.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (actions[k] != null) {
                assertEquals(actions[k], next.getAction());
                assertEquals(uris[k], next.getData().toString());
            } else {
                assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(MOM, next.getIntExtra("sender_id", 0));
                assertFalse(next.getBooleanExtra("extra_group_chat", true));
            }
        }
    }

    /**
     * Gathers the text of every TextView under view, depth first, each followed by a newline.
     */
    private static String Screens(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.append(Screens(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void noticesSyncOpenAndSendAfterPreview() {
        // A sent notice (status 1) for the teacher's class goes straight into the backend's store.
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("type", 0);
        notice.put("sender", 1);
        notice.put("class_index", BEARS);
        notice.put("school_index", 1);
        notice.put("title", "");
        notice.put("url", "");
        notice.put("summary", "Sports day on Friday");
        notice.put("status", 1);
        notice.put("sendtime", "2026-01-05 09:00:00");
        backend.store.insert("notify", notice);
        // A local notice with index 99 that the backend does not hold. The wait below wants
        // exactly one local row, so the sync must drop it and keep the backend's notice.
        BabyOnlineSQLiteOpenHelper.getDB().execSQL("INSERT INTO notify (my_index, summary, read_state, sendtime) VALUES (99, 'withdrawn', 0, '2026-01-01 08:00:00')");

        Intent intent = new Intent(app, NotificationsActivity.class);
        intent.putExtra("extra-class-idx", BEARS);
        intent.putExtra("extra-school-idx", 1);
        intent.putExtra("extra_user_index", TEACHER);
        NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        await("the synced notice", () -> rows("SELECT count(*) FROM notify") == 1 && notices.recyclerView.getChildCount() == 1);
        notices.recyclerView.getChildAt(0).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Opening the notice passes its summary as the news content and sets read_state 1 on its
        // row.
        assertEquals("Sports day on Friday", details.getStringExtra("extra-news-content"));
        assertEquals(1, rows("SELECT count(*) FROM notify WHERE read_state = 1"));

        notices.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        SendNotifyActivity send = Robolectric.buildActivity(SendNotifyActivity.class, add).setup().get();
        // Idles the send screen's looper so work posted during setup has finished before typing.
        shadowOf(send.getMainLooper()).idle();
        ((EditText) send.findViewById(android.R.id.edit)).setText("Bring a hat");
        // Preview is chosen through the menu handler with a RoboMenuItem; the next line confirms
        // its dialog.
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        await("the preview", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewNotifyActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("extra-web-url").endsWith("/preview"));
        Map<String, Object> stored = backend.store.first("notify", "summary", "Bring a hat");
        // Previewing has already stored the notice on the backend, with status 0.
        assertEquals(0, ((Number) stored.get("status")).intValue());

        // RESULT_OK from the preview is handed back, and confirming the next dialog sends the
        // notice.
        shadowOf(send).receiveResult(preview, Activity.RESULT_OK, null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("the notice sent", send::isFinishing);
        // After sending, status reads 1 and only one row has that summary, so sending added no
        // second row.
        assertEquals(1, ((Number) stored.get("status")).intValue());
        assertEquals(1, backend.store.find("notify", x -> "Bring a hat".equals(x.get("summary"))).size());
        assertEquals(send.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstNoticeSentFromAnEmptyListIsListed() {
        Intent intent = new Intent(app, NotificationsActivity.class);
        intent.putExtra("extra-class-idx", BEARS);
        intent.putExtra("extra-school-idx", 1);
        intent.putExtra("extra_user_index", TEACHER);
        NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        // Idles so the empty list has finished loading before the fab is pressed.
        shadowOf(notices.getMainLooper()).idle();
        notices.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        SendNotifyActivity send = Robolectric.buildActivity(SendNotifyActivity.class, add).setup().get();
        shadowOf(send.getMainLooper()).idle();
        ((EditText) send.findViewById(android.R.id.edit)).setText("Bring a hat");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("the preview", () -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(send).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("the notice sent", send::isFinishing);

        // Returns the send screen's own result code and intent to the list; it started empty and
        // must now show the new notice.
        shadowOf(notices).receiveResult(add, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        await("the new notice listed", () -> notices.recyclerView.getChildCount() == 1);
    }
}
