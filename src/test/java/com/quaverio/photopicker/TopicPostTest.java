package com.quaverio.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicPostTest {
    private static final String TITLE = "#赛道日#";

    @Before
    public void setUp() throws Exception {
        Js.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        addImage("red.jpg", Color.RED);
        addImage("blue.jpg", Color.BLUE);
        addImage("green.jpg", Color.GREEN);
    }

    /** The device's part: a picture file and its MediaStore row. */
    static void addImage(String name, int color) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void tap(RecyclerView recycler, int position) {
        View item = recycler.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Js.idle();
    }

    /** Hands what the started activity answered back to the one that started it, as Android would. */
    static void answer(Activity caller, Activity started) {
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
    }

    /** Taps the add tile, chooses the first count photos in the picker (after its camera tile), 完成. */
    static void pick(PickerActivity post, int count) throws Exception {
        RecyclerView recycler = (RecyclerView) post.findViewById(R.id.recycler_view);
        tap(recycler, recycler.getAdapter().getItemCount() - 1);
        Activity picker = Js.openStarted();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        for (int i = 1; i <= count; i++) {
            grid.performItemClick(null, i, i);
        }
        root.getChildAt(0).performClick();
        answer(post, picker);
    }

    static void waitForUploads(final int count) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.data.getAsJsonArray("topicPictures").size() == count
                        && OkHttpClientProvider.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
    }

    private static JsonArray posts() {
        return BackendServer.data.getAsJsonArray("topicPosts");
    }

    @Test
    public void twoPhotosAndTextPostOnceWithTheUploadedPictures() throws Exception {
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        PickerActivity post = Js.openStarted();
        EditText text = (EditText) post.findViewById(R.id.et_context);
        assertEquals(TITLE, text.getText().toString());
        pick(post, 2);
        text.append("周末一起跑");
        // sent before the uploads end: the post follows the last upload
        post.findViewById(R.id.tv_send).performClick();

        Js.event("TopicPostSucceedNoti");
        JsonArray uploaded = BackendServer.data.getAsJsonArray("topicPictures");
        assertEquals(2, uploaded.size());
        assertEquals(1, posts().size());
        JsonObject sent = posts().get(0).getAsJsonObject();
        assertEquals("12", sent.get("topicId").getAsString());
        assertEquals("10579", sent.get("userId").getAsString());
        assertEquals("周末一起跑", sent.get("content").getAsString());
        JsonArray pictures = sent.getAsJsonArray("pictures");
        assertEquals(2, pictures.size());
        int indexes = 0;
        for (JsonElement picture : pictures) {
            assertTrue(uploaded.contains(picture));
            indexes |= 1 << picture.getAsJsonObject().get("picIndex").getAsInt();
        }
        assertEquals(3, indexes);
        assertTrue(post.isFinishing());
    }

    @Test
    public void withTagPreviewDeleteUploadsTheRestAndTheEventCarriesTheTag() throws Exception {
        Js.call("TopicPostManager", "jumpToTopicPostViewWithTag", TITLE, "12", "10579", "home");
        PickerActivity post = Js.openStarted();
        pick(post, 2);
        waitForUploads(2);
        tap((RecyclerView) post.findViewById(R.id.recycler_view), 0);
        Activity preview = Js.openStarted();
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        bar.getChildAt(1).performClick();
        preview.onBackPressed();
        answer(post, preview);
        waitForUploads(3);
        ((EditText) post.findViewById(R.id.et_context)).append("只留一张");
        post.findViewById(R.id.tv_send).performClick();

        WritableMap data = (WritableMap) Js.event("TopicPostSucceedNotiWithTag").data;
        assertEquals("home", data.getString("tag"));
        for (ReactContext.JsEvent event : Js.host().getCurrentReactContext().getEmittedEvents()) {
            assertFalse("TopicPostSucceedNoti".equals(event.name));
        }
        JsonArray pictures = posts().get(0).getAsJsonObject().getAsJsonArray("pictures");
        assertEquals(1, pictures.size());
        assertEquals(BackendServer.data.getAsJsonArray("topicPictures").get(2), pictures.get(0));
    }

    @Test
    public void nothingAfterTheTitleGivesToastAndPostsNothing() throws Exception {
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        PickerActivity post = Js.openStarted();
        pick(post, 1);
        waitForUploads(1);
        for (String typed : new String[]{"", "   "}) {
            ((EditText) post.findViewById(R.id.et_context)).append(typed);
            post.findViewById(R.id.tv_send).performClick();
            assertEquals("还没有输入文字", ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(300);
        assertEquals(0, posts().size());
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        assertFalse(post.isFinishing());
    }

    @Test
    public void theTitleCannotBeDeletedNorEditedInto() throws Exception {
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        PickerActivity post = Js.openStarted();
        EditText text = (EditText) post.findViewById(R.id.et_context);
        text.append("ab");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(TITLE + "a", text.getText().toString());
        text.setSelection(TITLE.length());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(TITLE + "a", text.getText().toString());
        text.setSelection(2);
        text.performClick();
        assertEquals(TITLE.length(), text.getSelectionStart());
    }
}
