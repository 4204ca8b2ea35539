package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.AppSocket;
import com.melraro.android.testing.Screens;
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

import java.util.Map;

import standin.backend.BackendServer;
import standin.backend.Peers;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat: a conversation with a parent or with a class, as the contacts and the chat history open it. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    static final int TEACHER = 2, MOM = 4, DAD = 5, BEARS = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private ServiceController<SocketIOService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        StandInBackend.signIn(app, StandInBackend.TEACHER);
    }

    @After
    public void stopBackend() {
        if (service != null)
            service.destroy();
        backend.stop();
    }

    /** The chat as ContactsActivity.openChat starts it. */
    private ChatActivity open(int peer, boolean group) {
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra("sender_id", peer);
        intent.putExtra("extra_user_index", TEACHER);
        intent.putExtra("extra-user-name", "Teacher Li");
        intent.putExtra("extra_group_chat", group);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static int count(String where, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++)
            strings[i] = String.valueOf(args[i]);
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT count(*) FROM im_msg WHERE " + where, strings)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static int shown(ChatActivity chat) {
        return chat.recyclerView.getAdapter().getItemCount();
    }

    @Test
    public void personChatLoadsSendsReceivesAndMarksRead() {
        Peers.message(backend, MOM, TEACHER, 0, "Hello teacher", "");
        service = AppSocket.start(app);
        ChatActivity chat = open(MOM, false);
        await("the server's message", () -> shown(chat) == 1);
        assertEquals("Mom Chen", chat.getTitle().toString());
        await("bound to the socket", () -> chat.findViewById(R.id.btn_send).isEnabled());
        ((EditText) chat.findViewById(R.id.chat_et_message)).setText("Hello mom");
        chat.findViewById(R.id.btn_send).performClick();
        await("the server's ack", () -> count("content = 'Hello mom' AND my_index > 0 AND receiver_id = ?", MOM) == 1);
        assertEquals(1, backend.store.find("im_msg", m -> "Hello mom".equals(m.get("content"))).size());
        await("the sent row", () -> shown(chat) == 2);

        boolean[] elsewhere = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                elsewhere[0] = true;
            }
        }, new IntentFilter("action-received-message"));
        Peers.message(backend, MOM, TEACHER, 0, "Thank you", "");
        await("the pushed message in the chat", () -> shown(chat) == 3);
        assertFalse(elsewhere[0]);
        Peers.message(backend, DAD, TEACHER, 0, "Hi from Dad", "");
        Peers.message(backend, MOM, 0, BEARS, "Hello class", "");
        await("the other chats' messages passed on", () -> elsewhere[0] && count("g_id = ?", BEARS) == 1);
        assertEquals(3, shown(chat));
        System.out.println(Screens.describe(chat, null));

        assertEquals(1, count("source = ? AND read_state = 0", MOM));
        chat.finish();
        assertEquals(0, count("source = ? AND read_state = 0", MOM));
        assertEquals(1, count("source = ? AND read_state = 0", DAD));
        assertEquals("the class chat's stays unread", 1, count("g_id = ? AND read_state = 0", BEARS));
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
    }
}
