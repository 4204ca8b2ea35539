/*
 * Exercises ChatActivity under Robolectric with a running SocketIOService connected to a backend
 * from StandInBackend, signed in as the teacher before every test. Peers.message injects messages
 * from other users into the backend, and the tests then wait with AppSocket.await until the chat's
 * adapter, the local im_msg table or the backend store shows them. count queries im_msg with bound
 * arguments and is the main way to check read state, group id and server-assigned indexes. open
 * builds the activity with the extras ContactsActivity uses, and pullDown reproduces the end of a
 * swipe-to-refresh by calling the layout's private listener.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.AppSocket;
import com.melraro.android.testing.Screens;
import com.melraro.android.testing.StandInBackend;
import com.melraro.android.testing.StandInMediaStore;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.backend.BackendServer;
import standin.backend.Peers;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat: a conversation with a parent or with a class, as the contacts and the chat history open it. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * User indexes and the class's group id as the backend seeds them; BEARS is used as a group
     * id, never as a user.
     */
    static final int TEACHER = 2, MOM = 4, DAD = 5, BEARS = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private ServiceController<SocketIOService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        // Every test here runs as the teacher, which is why open always passes TEACHER as the user
        // index.
        StandInBackend.signIn(app, StandInBackend.TEACHER);
    }

    @After
    public void stopBackend() {
        // The service is destroyed before the backend stops, so its socket closes while the server
        // is still running.
        if (service != null)
            service.destroy();
        backend.stop();
    }

    /** The chat as ContactsActivity.openChat starts it. */
    private ChatActivity open(int peer, boolean group) {
        Intent intent = new Intent(app, ChatActivity.class);
        // sender_id is the other party: a user index for a person chat, or the group id when group
        // is true.
        intent.putExtra("sender_id", peer);
        intent.putExtra("extra_user_index", TEACHER);
        intent.putExtra("extra-user-name", "Teacher Li");
        intent.putExtra("extra_group_chat", group);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static int count(String where, Object... args) {
        // Arguments become strings because rawQuery binds String selection arguments only; for
        // example, count("g_id = ?", 1) binds "1".
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++)
            strings[i] = String.valueOf(args[i]);
        // The where clause is inserted as written, and only its ? placeholders are bound.
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT count(*) FROM im_msg WHERE " + where, strings)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static int shown(ChatActivity chat) {
        // Counts the adapter's items rather than laid-out rows, so messages that are off screen
        // count too.
        return chat.recyclerView.getAdapter().getItemCount();
    }

    @Test
    public void personChatLoadsSendsReceivesAndMarksRead() {
        // Queued on the server before the service starts, so the chat must load it as history.
        Peers.message(backend, MOM, TEACHER, 0, "Hello teacher", "");
        service = AppSocket.start(app);
        ChatActivity chat = open(MOM, false);
        await("the server's message", () -> shown(chat) == 1);
        assertEquals("Mom Chen", chat.getTitle().toString());
        // Send stays disabled until the activity is bound to the socket service.
        await("bound to the socket", () -> chat.findViewById(R.id.btn_send).isEnabled());
        ((EditText) chat.findViewById(R.id.chat_et_message)).setText("Hello mom");
        chat.findViewById(R.id.btn_send).performClick();
        // A positive my_index on the local row shows that the server acknowledged the message.
        await("the server's ack", () -> count("content = 'Hello mom' AND my_index > 0 AND receiver_id = ?", MOM) == 1);
        assertEquals(1, backend.store.find("im_msg", m -> "Hello mom".equals(m.get("content"))).size());
        await("the sent row", () -> shown(chat) == 2);

        // A one-element array, so the anonymous receiver can set a flag that the test then reads.
        boolean[] elsewhere = new boolean[1];
        // Records whether any message was passed on to the rest of the app as a local broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                elsewhere[0] = true;
            }
        }, new IntentFilter("action-received-message"));
        Peers.message(backend, MOM, TEACHER, 0, "Thank you", "");
        // A message from the open chat's peer goes straight into the chat and is not broadcast.
        await("the pushed message in the chat", () -> shown(chat) == 3);
        assertFalse(elsewhere[0]);
        // Messages for other chats, one from another parent and one to the class group, are
        // broadcast and stored, while the open chat still shows three.
        Peers.message(backend, DAD, TEACHER, 0, "Hi from Dad", "");
        Peers.message(backend, MOM, 0, BEARS, "Hello class", "");
        await("the other chats' messages passed on", () -> elsewhere[0] && count("g_id = ?", BEARS) == 1);
        assertEquals(3, shown(chat));
        System.out.println(Screens.describe(chat, null));

        // Before the chat finishes, the pushed message is still unread in the database.
        assertEquals(1, count("content = 'Thank you' AND read_state = 0"));
        // Finishing marks only this peer's person-chat messages as read; the other parent's
        // message and the class message keep read_state 0.
        chat.finish();
        assertEquals(0, count("source = ? AND read_state = 0 AND g_id = 0", MOM));
        assertEquals(1, count("source = ? AND read_state = 0", DAD));
        assertEquals("the class chat's stays unread", 1, count("g_id = ? AND read_state = 0", BEARS));
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
    }

    @Test
    public void failedSendIsMarkedAndOlderMessagesLoadOnPull() {
        // 55 messages, which is five more than the first page of 50 the chat loads.
        for (int i = 1; i <= 55; i++)
            Peers.message(backend, MOM, TEACHER, 0, "message " + i, "");
        service = AppSocket.start(app);
        ChatActivity chat = open(MOM, false);
        await("the newest 50", () -> shown(chat) == 50);
        SwipeRefreshLayout pull = chat.findViewById(R.id.swiperefresh);
        // The pull fetches the older page; the wait needs all 55 shown and the spinner stopped.
        pullDown(pull);
        await("the 5 older ones", () -> shown(chat) == 55 && !pull.isRefreshing());
        // Loading the older page does not add a second copy of a stored row.
        assertEquals(1, count("content = 'message 1'"));

        // User 999 is unknown to the server, so the send is refused.
        ChatActivity nobody = open(999, false);
        await("bound to the socket", () -> nobody.findViewById(R.id.btn_send).isEnabled());
        ((EditText) nobody.findViewById(R.id.chat_et_message)).setText("Anyone?");
        nobody.findViewById(R.id.btn_send).performClick();
        // A refused send is stored with read_state -1.
        await("the refusal", () -> count("content = 'Anyone?' AND read_state = -1") == 1);
        // The failed row shows its error mark.
        await("the error mark", () -> shown(nobody) == 1
                && nobody.recyclerView.getChildAt(0).findViewById(R.id.send_state_error).getVisibility() == View.VISIBLE);

        // With the server stopped, the pull gets no answer, and the spinner must still stop.
        backend.stop();
        pullDown(pull);
        await("the spinner of a pull the server cannot answer", () -> !pull.isRefreshing());
    }

    /** What a pull-down gesture ends in: the layout shows its spinner and calls its listener. */
    static void pullDown(SwipeRefreshLayout layout) {
        try {
            // mListener is SwipeRefreshLayout's private field holding the OnRefreshListener the
            // activity set; a real gesture shows the spinner and then calls it, which is what the
            // next two steps copy.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of letting it continue without a refresh.
            throw new AssertionError(e);
        }
    }

    private static Button button(View view, String text) {
        // Depth-first search for the first Button whose text equals text exactly; returns null
        // when no button matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small real JPEG, so the upload has bytes that decode.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void classChatSendsPicturesFromGalleryAndCamera() throws IOException {
        service = AppSocket.start(app);
        ChatActivity chat = open(BEARS, true);
        assertEquals(chat.getString(R.string.class_room), chat.getTitle().toString());
        await("bound to the socket", () -> chat.findViewById(R.id.btn_send).isEnabled());

        chat.findViewById(R.id.image_extend).performClick();
        // Lets the extension panel lay out its pages so that their buttons exist.
        shadowOf(chat.getMainLooper()).idle();
        button(chat.findViewById(R.id.face_viewpager), "Gallery").performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The default is true, so a missing extra also fails; the picker must be asked for a
        // single image.
        assertFalse(pick.getBooleanExtra("select_multiple_imgs", true));
        File photo = folder.newFile("photo.jpg");
        picture(photo);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_URL", Uri.fromFile(photo)));
        // A file_url starting with http and a positive my_index show that the picture was uploaded
        // and the message acknowledged.
        await("uploaded and sent", () -> count("g_id = ? AND file_url LIKE 'http%' AND my_index > 0", BEARS) == 1);

        // The camera path needs the permission, mounted external storage and a MediaStore provider
        // before the Camera button can prepare its capture.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        button(chat.findViewById(R.id.face_viewpager), "Camera").performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture to the Uri given in the capture intent's EXTRA_OUTPUT, as a camera
        // app would.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // RESULT_OK with no data, so the chat has to use the output Uri it chose itself.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        await("the camera's picture sent", () -> count("g_id = ? AND file_url LIKE 'http%' AND my_index > 0", BEARS) == 2);
        // Both pictures reached the backend as http URLs.
        assertEquals(2, backend.store.find("im_msg", m -> String.valueOf(m.get("file_url")).startsWith("http")).size());
    }

    @Test
    public void emojiPanelCopyAndFullScreenPicture() {
        // One text message and one picture message whose content is empty and whose file URL
        // points at the backend.
        Peers.message(backend, MOM, TEACHER, 0, "Hello teacher", "");
        Peers.message(backend, MOM, TEACHER, 0, "", backend.url() + "/files/banner-1.png");
        service = AppSocket.start(app);
        ChatActivity chat = open(MOM, false);
        // Counts laid-out rows, not adapter items, so both rows must be on screen.
        await("the messages", () -> chat.recyclerView.getChildCount() == 2);

        View panel = chat.findViewById(R.id.chat_face_container);
        // The face button opens the emoji panel.
        chat.findViewById(R.id.image_face).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(chat.getMainLooper()).idle();
        android.widget.GridView faces = chat.findViewById(R.id.chart_face_gv);
        EditText input = chat.findViewById(R.id.chat_et_message);
        // The first face inserts a #[face/png/f_static_NNN.png]# token with a three-digit number.
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        assertTrue(input.getText().toString().matches("#\\[face/png/f_static_\\d{3}\\.png]#"));
        // The last grid cell is the delete key, and one press removes the whole token, leaving the
        // field empty.
        faces.performItemClick(faces.getChildAt(faces.getCount() - 1), faces.getCount() - 1, 0);
        assertEquals("the delete key takes the whole face", "", input.getText().toString());
        // Back closes the open face panel instead of leaving the chat.
        chat.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(chat.isFinishing());
        await("both messages shown again", () -> chat.recyclerView.getChildCount() == 2);

        // In this list, row 1 holds the text message and row 0 holds the picture.
        View text = chat.recyclerView.getChildAt(1).findViewById(R.id.tv_chatcontent);
        // A long press shows a popup whose copy action puts the message text on the clipboard.
        text.performLongClick();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_chat_item_pop_copy).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello teacher", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the picture opens the full-screen gallery.
        chat.recyclerView.getChildAt(0).findViewById(android.R.id.icon).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(com.melraro.android.babyonline.fragment.ImageGalleryActivity.class.getName(), full.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(com.melraro.android.babyonline.fragment.ImageGalleryActivity.class, full).setup().get();
        // The pager's adapter is set asynchronously, so the wait checks it is not null before
        // counting its single page.
        await("the picture's page", () -> ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager)).getAdapter() != null && ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount() == 1);
    }
}
