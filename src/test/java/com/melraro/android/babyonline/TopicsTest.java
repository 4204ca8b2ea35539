/*
 * Exercises the class topics feature end to end under Robolectric: the topics list and its paging,
 * the detail page, likes, replies with emoji, and posting topics with picked pictures, a camera
 * picture or a recorded video. Before each test a backend is started in a temporary folder, the
 * parent is signed in and the app's socket service is started through AppSocket. After each test
 * the socket is destroyed before the backend stops. Tests insert rows into backend.store with
 * topic and reply, open TopicsActivity with topicsIntent, drive its views, and pass result codes
 * between activities with receiveResult. They then check the backend store, the local database or
 * the views, waiting through AppSocket.await because loading and sending finish asynchronously.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.support.v4.view.ViewPager;
import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melraro.android.kfkt.R;
import com.melraro.android.testing.AppSocket;
import com.melraro.android.testing.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.backend.BackendServer;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The class topics (class moments) of the parent of the seed's class 1, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    /**
     * Holds the backend's files under "server"; picture and stored also create and read files in
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private Application app;
    /**
     * Controller of the socket service, kept so stop can destroy it.
     */
    private ServiceController<SocketIOService> socket;

    @Before
    public void start() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signIn(app, StandInBackend.PARENT);
        socket = AppSocket.start(app);
    }

    @After
    public void stop() {
        socket.destroy();
        backend.stop();
    }

    /** A topic as the server stores one that a user sent to class 1. */
    private Map<String, Object> topic(int sender, String text, String... photos) {
        // Builds a row with the fields the app reads, with theme as Base64 text without line wraps
        // and dl 0 for a topic not deleted; insert returns the stored row with its assigned
        // "index", which tests use to find it again.
        Map<String, Object> t = new HashMap<>();
        t.put("sender_user_index", sender);
        t.put("theme", Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
        // The cast spreads the varargs array into list elements; no photos give an empty list.
        t.put("photourl", Arrays.asList((Object[]) photos));
        t.put("range", 2);
        t.put("class_index", 1);
        t.put("school_index", 1);
        t.put("discussable", 1);
        t.put("top", 0);
        t.put("dl", 0);
        t.put("sendtime", "2024-03-01 09:00:00");
        return backend.store.insert("topic", t);
    }

    /** The intent MainActivity.openTopicDetail(0) builds for this parent. */
    private Intent topicsIntent() {
        // Extras for user 4 in class 1 of school 1, at position 0.
        return new Intent(app, TopicsActivity.class).putExtra("extra_user_index", 4)
                .putExtra("extra-class-idx", 1).putExtra("extra-school-idx", 1).putExtra("_id", 0);
    }

    @Test
    public void readsClassTopics() throws Exception {
        // Eleven topics with two photos each, then the newest with a single photo: twelve in all,
        // so the first page of ten leaves two for paging.
        for (int i = 1; i < 12; i++) {
            topic(2, "day " + i, backend.url() + "/files/a.png", backend.url() + "/files/b.png");
        }
        topic(2, "day 12", backend.url() + "/files/c.png");
        TopicsActivity topics = list();
        RecyclerView list = topics.recyclerView;
        assertEquals(10, list.getAdapter().getItemCount());
        // The list is newest first, so position 0 is "day 12"; its one photo shows in singleImage
        // and hides the grid, while item 1 puts its two photos in the grid.
        TopicsActivity.TopicViewHolder first = item(topics, 0);
        assertEquals(View.VISIBLE, first.singleImage.getVisibility());
        assertEquals(View.GONE, first.imageGrid.getVisibility());
        assertEquals(2, item(topics, 1).imageGrid.getChildCount());
        assertEquals("day 12", first.themeView.getText().toString());
        // Name and description come from what the backend holds for user 2, with the school and
        // class names joined by two spaces.
        assertEquals("Teacher Li", first.userNameView.getText().toString());
        assertEquals("Sunflower Kindergarten  Little Bears", first.userDescView.getText().toString());
        // Scrolling to the last loaded item makes the list fetch older topics until all 12 are in;
        // the cursor's last row is then the oldest, "day 1".
        list.scrollToPosition(9);
        await("older topics", () -> list.getAdapter().getItemCount() == 12);
        assertTrue(topics.cursor.moveToLast());
        assertEquals("day 1", topics.cursor.getString(topics.cursor.getColumnIndex("theme")));
    }

    private TopicsActivity list() throws InterruptedException {
        // Builds and sets up the screen, then waits until at least one topic is shown.
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class, topicsIntent()).setup().get();
        await("topics", () -> topics.recyclerView.getAdapter().getItemCount() > 0);
        return topics;
    }

    private static TopicsActivity.TopicViewHolder item(TopicsActivity screen, int position) {
        // Gives null for a position that isn't laid out, which is why waits check the holder for
        // null.
        return (TopicsActivity.TopicViewHolder) screen.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /** Opens the detail page of the list's item as a click on it does; returns it with its request code. */
    private TopicDetailActivityHolder open(TopicsActivity topics, int position) throws InterruptedException {
        // The click must start TopicDetailActivity for a result; the page is built from that
        // intent and awaited until its single item has a bound view holder.
        item(topics, position).itemView.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(topics).getNextStartedActivityForResult();
        assertEquals(com.melraro.android.TopicDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        com.melraro.android.TopicDetailActivity detail = Robolectric.buildActivity(com.melraro.android.TopicDetailActivity.class, opened.intent).setup().get();
        await("topic", () -> detail.recyclerView.getAdapter().getItemCount() == 1 && item(detail, 0) != null);
        return new TopicDetailActivityHolder(detail, opened);
    }

    /**
     * Pairs the detail page with the intent and request code it was opened with, so back can
     * return the page's result to the list.
     */
    static class TopicDetailActivityHolder {
        final com.melraro.android.TopicDetailActivity detail;
        final ShadowActivity.IntentForResult opened;

        TopicDetailActivityHolder(com.melraro.android.TopicDetailActivity detail, ShadowActivity.IntentForResult opened) {
            this.detail = detail;
            this.opened = opened;
        }

        /** Leaves the page and gives its result to the list. */
        int back(TopicsActivity topics) {
            // Finishing fixes the page's result; it is delivered to the list with the original
            // intent, and idling the main looper lets the list apply it before the test reads its
            // views.
            detail.finish();
            int code = shadowOf(detail).getResultCode();
            shadowOf(topics).receiveResult(opened.intent, code, shadowOf(detail).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            return code;
        }
    }

    @Test
    public void detailPageLikeComesBackAs112() throws Exception {
        // Inserted in the order first, sports day, last; shown newest first, so position 1 is
        // "sports day".
        topic(2, "first");
        Map<String, Object> liked = topic(2, "sports day");
        topic(2, "last");
        TopicsActivity topics = list();
        TopicDetailActivityHolder page = open(topics, 1);
        // The request code is 2000 plus the topic's server index, so index 5 would give 2005.
        assertEquals(2000 + (int) liked.get("index"), page.opened.requestCode);
        assertEquals("sports day", item(page.detail, 0).themeView.getText().toString());

        // A like on the detail page makes the page return code 112; the list then shows item 1
        // liked with the user's name before the likes text, and leaves item 0 unliked.
        item(page.detail, 0).likeButton.performClick();
        await("like", () -> item(page.detail, 0).likeButton.isChecked());
        assertEquals(112, page.back(topics));
        assertTrue(item(topics, 1).likeButton.isChecked());
        assertEquals("Mom Chen " + topics.getString(R.string.likes), item(topics, 1).likeUsersView.getText().toString());
        assertFalse(item(topics, 0).likeButton.isChecked());
    }

    /** A reply as the server stores one. */
    private Map<String, Object> reply(Map<String, Object> topic, int sender, String name, String text) {
        // Receiver 0 marks a reply to the topic itself; an answer to a reply carries the replied
        // sender's index instead, as the reply test checks.
        Map<String, Object> d = new HashMap<>();
        d.put("topic_index", topic.get("index"));
        d.put("discuss_senduser_index", sender);
        d.put("discuss_senduser_name", name);
        d.put("discuss_receiver_index", 0);
        d.put("discuss_content", Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
        d.put("sendtime", "2024-03-01 10:00:00");
        return backend.store.insert("discuss", d);
    }

    @Test
    public void deletesOwnReplyAndTopic() throws Exception {
        // The list order is newest, mine, teacher's, so position 1 is user 4's own topic, with
        // both replies.
        topic(2, "teacher's");
        Map<String, Object> mine = topic(4, "mine");
        reply(mine, 2, "Teacher Li", "nice");
        Map<String, Object> myReply = reply(mine, 4, "Mom Chen", "thanks");
        topic(2, "newest");
        TopicsActivity topics = list();
        assertEquals(2, item(topics, 1).discussContainer.getChildCount());
        TopicDetailActivityHolder page = open(topics, 1);
        ViewGroup replies = item(page.detail, 0).discussContainer;

        // The click on another user's reply opens no dialog; the check relies on no dialog having
        // been shown earlier in this test.
        replies.getChildAt(0).performClick();
        assertNull("a reply of another is answered, not deleted", ShadowDialog.getLatestDialog());
        // The own reply asks for confirmation; the positive button removes it from the detail page
        // and from the backend.
        replies.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("reply deleted", () -> item(page.detail, 0).discussContainer.getChildCount() == 1);
        assertNull(backend.store.get("discuss", (int) myReply.get("index")));

        // Deleting the topic sets its dl to 1 on the backend instead of removing the row, and
        // finishes the page with code 111, after which the list drops to two items.
        shadowOf(page.detail).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("topic deleted", () -> page.detail.isFinishing());
        assertEquals(1, backend.store.get("topic", (int) mine.get("index")).get("dl"));
        assertEquals(111, page.back(topics));
        await("topic gone", () -> topics.recyclerView.getAdapter().getItemCount() == 2);
        assertEquals("newest", item(topics, 0).themeView.getText().toString());
        assertEquals("teacher's", item(topics, 1).themeView.getText().toString());
    }

    private List<Map<String, Object>> likes(Map<String, Object> topic) {
        // Support rows for this topic by user 4; Integer.valueOf(4).equals avoids unboxing a
        // missing user_index.
        return backend.store.find("support", l -> topic.get("index").equals(l.get("topic_index")) && Integer.valueOf(4).equals(l.get("user_index")));
    }

    @Test
    public void likesATopicOnceAndStoresAnAlreadyLikedAnswer() throws Exception {
        Map<String, Object> older = topic(2, "older");
        Map<String, Object> newer = topic(2, "newer");
        TopicsActivity topics = list();
        // This like is written to the backend after the list has loaded, so the list still shows
        // the older topic as not liked.
        Map<String, Object> elsewhere = new HashMap<>();
        elsewhere.put("topic_index", older.get("index"));
        elsewhere.put("user_index", 4);
        elsewhere.put("user_name", "Mom Chen");
        elsewhere = backend.store.insert("support", elsewhere);

        // The first click on the newer topic stores one like and relabels the button; a second
        // click only shows a toast, and after idling the looper there is still one row.
        item(topics, 0).likeButton.performClick();
        await("like", () -> item(topics, 0).likeButton.isChecked());
        assertEquals(1, likes(newer).size());
        assertEquals(topics.getString(R.string.already_liked), item(topics, 0).likeButton.getText().toString());
        item(topics, 0).likeButton.performClick();
        assertEquals(topics.getString(R.string.you_already_liked), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, likes(newer).size());

        assertFalse(item(topics, 1).likeButton.isChecked());
        // Clicking the older topic, which the backend already holds as liked, checks the button
        // without adding a row, and the local support row takes the index of the existing backend
        // row.
        item(topics, 1).likeButton.performClick();
        await("already liked", () -> item(topics, 1).likeButton.isChecked());
        assertEquals(1, likes(older).size());
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT my_index FROM support WHERE topic_index = ? AND user_index = 4",
                new String[]{String.valueOf(older.get("index"))})) {
            assertTrue(c.moveToFirst());
            assertEquals(elsewhere.get("index"), (Object) c.getInt(0));
        }
        // After that answer the button stays enabled.
        assertTrue(item(topics, 1).likeButton.isEnabled());
    }

    /** Starts the reply page that the list has just opened, as Android would. */
    private ReplayActivity replyPage(TopicsActivity topics) throws InterruptedException {
        // The list opens the reply page for a result with request code 1111; idling lets the page
        // finish its setup work.
        ShadowActivity.IntentForResult opened = shadowOf(topics).getNextStartedActivityForResult();
        assertEquals(1111, opened.requestCode);
        ReplayActivity page = Robolectric.buildActivity(ReplayActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private void send(ReplayActivity page, String text, boolean emoji) throws InterruptedException {
        EditText edit = page.findViewById(R.id.chat_et_message);
        edit.setText(text);
        // With the cursor at the end, the emoji is placed after the text.
        edit.setSelection(text.length());
        if (emoji) {
            page.findViewById(R.id.image_face).performClick();
            ViewPager pager = page.findViewById(R.id.face_viewpager);
            // The first pager page is instantiated by hand and its first face clicked, which
            // appends "#[face/png/f_static_000.png]#" to the text.
            GridView faces = (GridView) pager.getAdapter().instantiateItem(pager, 0);
            faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        }
        page.findViewById(R.id.btn_send).performClick();
        // The page must finish with RESULT_OK once the reply is sent.
        await("reply sent", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    private String content(Map<String, Object> discuss) {
        // Decodes the Base64 content and trims surrounding whitespace before comparing.
        return new String(Base64.decode((String) discuss.get("discuss_content"), Base64.DEFAULT)).trim();
    }

    @Test
    public void repliesToATopicWithEmojiAndToAReply() throws Exception {
        Map<String, Object> topic = topic(2, "trip");
        Map<String, Object> teachers = reply(topic, 2, "Teacher Li", "come early");
        TopicsActivity topics = list();

        item(topics, 0).replyView.performClick();
        send(replyPage(topics), "so fun", true);
        // Row 0 is the teacher's reply, so row 1 is the one just sent.
        Map<String, Object> mine = backend.store.table("discuss").get(1);
        assertEquals("so fun#[face/png/f_static_000.png]#", content(mine));
        assertEquals(0, mine.get("discuss_receiver_index"));
        // RESULT_OK handed to the list makes it show both replies under the topic.
        shadowOf(topics).receiveResult(new Intent(app, ReplayActivity.class), Activity.RESULT_OK, null);
        assertEquals(2, item(topics, 0).discussContainer.getChildCount());

        // The click on the teacher's reply opens the page with a hint naming the teacher; the
        // answer's receiver is then the teacher's sender index.
        item(topics, 0).discussContainer.getChildAt(0).performClick();
        ReplayActivity page = replyPage(topics);
        assertEquals(page.getString(R.string.reply_s, "Teacher Li"), ((EditText) page.findViewById(R.id.chat_et_message)).getHint().toString());
        send(page, "we will", false);
        Map<String, Object> answer = backend.store.table("discuss").get(2);
        assertEquals("we will", content(answer));
        assertEquals(teachers.get("discuss_senduser_index"), answer.get("discuss_receiver_index"));
    }

    private static void choose(int item) {
        // Picks a row of the latest AlertDialog's list and idles so the choice takes effect.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri picture(String name, int width, int height) throws Exception {
        // Writes a JPEG of the given size into the temporary folder and returns its file uri, as
        // an image picker would return it.
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void postsATopicWithPicturesToTheClassAndRefusesAnEmptyOne() throws Exception {
        topic(2, "older");
        TopicsActivity topics = list();
        // The floating button opens SendTopicActivity for a result with request code 1112.
        topics.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult add = shadowOf(topics).getNextStartedActivityForResult();
        assertEquals(1112, add.requestCode);
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, add.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Sending with no text and no pictures shows the empty-topic toast and keeps the screen
        // open.
        shadowOf(send).clickMenuItem(R.id.action_send);
        assertEquals(send.getString(R.string.cannot_send_empty_topic), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());

        send.findViewById(R.id.send_topic_add_item).performClick();
        // Dialog row 1 opens the image picker, limited to 12 pictures; two returned pictures leave
        // three children in the picture grid.
        choose(1);
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(12, pick.intent.getIntExtra("EXTRA_SELECT_LIMIT", 0));
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("EXTRA_IMAGE_URLS", new ArrayList<>(Arrays.asList(picture("a.jpg", 90, 70), picture("b.jpg", 70, 90)))));
        assertEquals(3, ((ViewGroup) send.findViewById(R.id.topic_img_grid)).getChildCount());
        send.findViewById(R.id.sendtopic_swith_visibility).performClick();
        // Dialog row 2 of the visibility switch gives the posted topic range 2.
        choose(2);
        ((EditText) send.findViewById(android.R.id.edit)).setText("painting");
        shadowOf(send).clickMenuItem(R.id.action_send);
        await("topic sent", send::isFinishing);

        // Row 0 is "older", so the posted topic is row 1; both pictures are stored at their own
        // sizes, 90x70 and 70x90, in the order they were picked.
        Map<String, Object> posted = backend.store.table("topic").get(1);
        assertEquals("painting", new String(Base64.decode((String) posted.get("theme"), Base64.DEFAULT)).trim());
        assertEquals(2, posted.get("range"));
        assertEquals(1, posted.get("class_index"));
        assertEquals(2, ((List<?>) posted.get("photourl")).size());
        assertStored(90, 70, ((List<?>) posted.get("photourl")).get(0));
        assertStored(70, 90, ((List<?>) posted.get("photourl")).get(1));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // The send page's result and intent, passed to the list, make it show two topics, the new
        // one first with its two pictures.
        shadowOf(topics).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
        await("new topic", () -> topics.recyclerView.getAdapter().getItemCount() == 2);
        topics.recyclerView.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("painting", item(topics, 0).themeView.getText().toString());
        assertEquals(2, item(topics, 0).imageGrid.getChildCount());
    }

    @Test
    public void sharedTextStartsATopic() {
        // A plain text share to SendTopicActivity fills its edit box.
        Intent shared = new Intent(app, SendTopicActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this");
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, shared).setup().get();
        assertEquals("look at this", ((EditText) send.findViewById(android.R.id.edit)).getText().toString());
    }

    /** The file the backend stored for an uploaded url. */
    private File stored(Object url) {
        // Maps an upload url to the file the backend keeps, by the url's last path segment under
        // server/files in the temporary folder.
        return new File(folder.getRoot(), "server/files/" + Uri.parse((String) url).getLastPathSegment());
    }

    private void assertStored(int width, int height, Object url) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, so width and height are read without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored(url).getPath(), size);
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
    }

    /** Runs a job that hands the camera app a FileProvider uri under the Preview folder. */
    private void withCameraFolder(ThrowingRunnable job) throws Throwable {
        // AppHelper.storageDir is fixed by the sandbox's first test: the file provider's external root is put there
        // (its roots are cached for the sandbox, so the cache is emptied before and after).
        ShadowEnvironment.setExternalStorageDirectory(new File(AppHelper.storageDir).getParentFile().toPath());
        // Emptying the cache before the job makes FileProvider compute its roots from the external
        // directory just set; the finally block empties it again even when the job fails.
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        roots.clear();
        try {
            job.run();
        } finally {
            roots.clear();
        }
    }

    /** SendTopicActivity as the topics list opens it, with the dialog of its add item answered with {@code item}. */
    private SendTopicActivity sendWith(int item) {
        // The same extras the list passes for this parent's class.
        Intent add = new Intent(app, SendTopicActivity.class).putExtra("extra-class-idx", 1)
                .putExtra("extra-school-idx", 1).putExtra("extra_user_index", 4);
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, add).setup().get();
        send.findViewById(R.id.send_topic_add_item).performClick();
        choose(item);
        return send;
    }

    @Test
    public void postsAPictureTakenWithTheCamera() throws Throwable {
        // Permissions and mounted storage let the camera choice start its capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        withCameraFolder(() -> {
            SendTopicActivity send = sendWith(0);
            ShadowActivity.IntentForResult camera = shadowOf(send).getNextStartedActivityForResult();
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writes a 90x70 JPEG into the Preview folder under the output uri's file name, as the
            // camera app would.
            try (FileOutputStream out = new FileOutputStream(new File(AppHelper.storageDir + "/Preview", output.getLastPathSegment()))) {
                Bitmap.createBitmap(90, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(send).receiveResult(camera.intent, Activity.RESULT_OK, null);
            ((EditText) send.findViewById(android.R.id.edit)).setText("at the park");
            shadowOf(send).clickMenuItem(R.id.action_send);
            await("picture topic sent", send::isFinishing);
            // No topic existed before, so the post is row 0, with one photo stored at 90x70.
            List<?> photos = (List<?>) backend.store.table("topic").get(0).get("photourl");
            assertEquals(1, photos.size());
            assertStored(90, 70, photos.get(0));
        });
    }

    @Test
    public void postsARecordedShortVideo() throws Throwable {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        withCameraFolder(this::recordAndPost);
    }

    private void recordAndPost() throws Exception {
        // Dialog row 2 starts video capture.
        SendTopicActivity send = sendWith(2);
        ShadowActivity.IntentForResult record = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(AppHelper.storageDir + "/Preview", output.getLastPathSegment()))) {
            // Arrays.copyOf pads the given header bytes with zeros to 12000 bytes, the size
            // checked on the backend afterwards.
            out.write(Arrays.copyOf(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 12000));
        }
        shadowOf(send).receiveResult(record.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the result the page shows a video thumbnail and hides the add item.
        assertNotNull(send.findViewById(R.id.send_topic_shortvideo_thumb));
        assertEquals(View.GONE, send.findViewById(R.id.send_topic_add_item).getVisibility());

        ((EditText) send.findViewById(android.R.id.edit)).setText("our song");
        shadowOf(send).clickMenuItem(R.id.action_send);
        await("video topic sent", send::isFinishing);
        Map<String, Object> posted = backend.store.table("topic").get(0);
        String theme = new String(Base64.decode((String) posted.get("theme"), Base64.DEFAULT));
        // The theme wraps the url and text as "#[video/[<url>.mp4]/our song]#"; "#[video/[" has 9
        // characters, so the substring from 9 up to the first "]/" is the url, whose stored file
        // must keep all 12000 bytes.
        assertTrue(theme, theme.startsWith("#[video/[") && theme.endsWith(".mp4]/our song]#"));
        assertEquals(12000, stored(theme.substring(9, theme.indexOf("]/"))).length());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
    }
}
