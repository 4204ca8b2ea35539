package com.melraro.android;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.babyonline.HomeTest;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import standin.backend.BackendServer;
import standin.backend.Peers;

import static com.melraro.android.AttendanceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cookbooks (SendCookbookActivity as MainActivity.onSendCookbook opens it, CookbookActivity with the school
 * extra it reads), the lecture room and the open class, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CookbookAndClassRoomTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
     * Lays a view out at 480 by 1600 so a RecyclerView inside it creates and binds its rows before
     * they are read.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    @Test
    public void masterSendsTheDaysLunchAndAParentReadsIt() throws Exception {
        StandInBackend.signIn(app, StandInBackend.MASTER);
        Intent send = new Intent(app, SendCookbookActivity.class);
        send.putExtra("extra-school-idx", 1);
        SendCookbookActivity form = Robolectric.buildActivity(SendCookbookActivity.class, send).setup().get();

        // no picture: refused
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(form.getString(R.string.please_insert_at_least_one_picture), ShadowToast.getTextOfLatestToast());

        // An 8 by 8 JPEG is written so the picker's result points at a real image file.
        File photo = folder.newFile("lunch.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The picked URI arrives as the picker's result, and the form then holds two entries in
        // imageUris for the one picture.
        form.onActivityResult(5123, android.app.Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_IMAGE_URLS", picked));
        assertEquals(2, form.imageUris.size());

        form.onPickDaily(null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        form.onPickCookType(null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ((TextView) form.findViewById(android.R.id.edit)).setText("rice and fish");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // The form finishes once the backend has answered the send, so the wait polls isFinishing.
        await("the cookbook's answer", form::isFinishing);
        assertEquals(form.getString(R.string.add_food_success), ShadowToast.getTextOfLatestToast());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The result intent carries the meal's date, today in yyyy-MM-dd.
        assertEquals(today, shadowOf(form).getResultIntent().getStringExtra("date"));
        Map<String, Object> meal = backend.store.find("cookbook", c -> true).get(0);
        // With item 0 of the daily dialog and item 1 of the cook-type dialog, the stored type is
        // 2.
        assertEquals(2, ((Number) meal.get("type")).intValue());
        // The stored photo URL starts with http, not with the local file's URI.
        assertTrue(String.valueOf(meal.get("photourl")), String.valueOf(meal.get("photourl")).startsWith("http"));

        StandInBackend.signIn(app, StandInBackend.PARENT);
        Intent read = new Intent(app, CookbookActivity.class);
        read.putExtra("extra-school-idx", 1);
        CookbookActivity week = Robolectric.buildActivity(CookbookActivity.class, read).setup().get();
        // As a parent, the week's cookbook for school 1 shows the one meal, with its date followed
        // by '(' and its text after ':'.
        await("the week's meals", () -> week.getItemCount() == 1);
        layOut(week.recyclerView);
        String shown = AttendanceTest.texts(week.recyclerView);
        assertTrue(shown, shown.contains(today + "(") && shown.contains(":rice and fish|"));

        // the home's cookbook tile: the web page of the week's meals
        com.melraro.android.babyonline.MainActivity home = HomeTest.home();
        // The same meal shows on the web page that the home screen's cookbook tile opens, as an h2
        // date heading followed by the text.
        home.onCookbook(null);
        String page = HomeTest.page(shadowOf(home).getNextStartedActivity());
        assertTrue(page, page.contains("<h2>" + today + "</h2><p>rice and fish"));
    }

    @Test
    public void lectureRoomListsArticlesAndMarksTheOpenedOneRead() {
        Map<String, Object> article = new java.util.LinkedHashMap<>();
        article.put("title", "Eat well");
        article.put("tag", 2);
        article.put("desc", "Vegetables first");
        article.put("detail", backend.url() + "/files/knowledge-2.html");
        // The inserted article joins one the backend already has, making two, and as the newer one
        // it is listed first.
        backend.store.insert("knowledge", article);
        StandInBackend.signIn(app, StandInBackend.PARENT);
        LectureRoomActivity room = Robolectric.buildActivity(LectureRoomActivity.class,
                new Intent(app, LectureRoomActivity.class)).setup().get();
        await("the articles", () -> room.getItemCount() == 2);
        layOut(room.recyclerView);
        String shown = AttendanceTest.texts(room.recyclerView);
        assertTrue(shown, shown.startsWith("Eat well|Vegetables first|Sleep well|"));

        // the newer article is opened, then the list is bound again before the reader comes back
        room.recyclerView.getChildAt(0).performClick();
        Intent reader = shadowOf(room).getNextStartedActivityForResult().intent;
        // The reader is started for a result with the article's detail URL.
        assertEquals(backend.url() + "/files/knowledge-2.html", reader.getStringExtra("extra-web-url"));
        room.recyclerView.getAdapter().notifyDataSetChanged();
        layOut(room.recyclerView);
        shadowOf(room).receiveResult(reader, android.app.Activity.RESULT_OK, null);
        // Once the reader returns, row 0's unread icon is hidden, while row 1 keeps it.
        await("the read mark", () -> room.recyclerView.getChildAt(0).findViewById(android.R.id.icon1).getVisibility() == View.GONE);
        layOut(room.recyclerView);
        assertEquals(View.VISIBLE, room.recyclerView.getChildAt(1).findViewById(android.R.id.icon1).getVisibility());
    }

    @Test
    public void openClassSendsADiscussionToTheCamerasRoom() throws Exception {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        OpenClassActivity live = Robolectric.buildActivity(OpenClassActivity.class,
                OpenClassActivity.createIntent(app, 1, 1, 4, "cam-0001")).setup().get();
        // Opening the editor shows the text field; sending with the Done action hides it again
        // once the backend has the discussion.
        live.onOpenEdit(null);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText edit = live.findViewById(R.id.discussion_edit_text);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("hello class");
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        await("the sent discussion", () -> edit.getVisibility() == View.GONE);
        assertEquals("hello class", backend.store.find("camera_discuss", d -> true).get(0).get("content"));

        // two comments of the teacher that arrive before the screen's next turn are both listed
        RecyclerView list = live.findViewById(R.id.discuss_fragment_holder).findViewById(R.id.recycler_view);
        // Waits until the screen lists its own discussion before the peer comments are sent.
        await("the sent discussion listed", () -> list.getAdapter().getItemCount() > 0);
        Peers.cameraDiscuss(backend, 2, 1, "good morning");
        Peers.cameraDiscuss(backend, 2, 1, "sit down please");
        // Only sleeps, without idling the main looper, until the second comment is in the local
        // table; await() idles each round and could let the screen run between the two comments.
        long end = System.currentTimeMillis() + 10000;
        while (DatabaseUtils.longForQuery(BabyOnlineSQLiteOpenHelper.getDB(), "select count(*) from living_video_discuss"
                + " where content = ?", new String[]{"sit down please"}) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // A single idle then lets the screen handle both comments in one go.
        shadowOf(Looper.getMainLooper()).idle();
        layOut(list);
        String shown = AttendanceTest.texts(list);
        assertTrue(shown, shown.contains("good morning|") && shown.contains("sit down please|"));
    }
}
