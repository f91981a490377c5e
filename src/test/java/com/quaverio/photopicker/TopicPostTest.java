/*
 * Robolectric tests of the topic post screen that TopicPostManager opens: a PickerActivity whose
 * text field starts with the topic title. setUp puts three colored images on the device through
 * PickerDevice. Picking and confirming them starts uploads whose records collect in
 * BackendServer.data's topicPictures. Pressing send stores a post in topicPosts, with the text
 * after the title and the uploaded pictures, and emits a success event. The tests cover sending
 * before uploads end, removing a photo in preview, failed uploads, empty text, the protected title
 * and calls made while no screen is current.
 */
package com.quaverio.photopicker;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicPostTest {
    /**
     * Prefilled at the start of the text field, and kept out of the posted content.
     */
    private static final String TITLE = "#赛道日#";

    @Before
    public void setUp() throws Exception {
        Js.start();
        PickerDevice.addImages(Color.RED, Color.BLUE, Color.GREEN);
    }

    /**
     * The condition needs both the picture count and no running calls on React Native's shared
     * OkHttp client, so a response still being handled cannot change things after the check.
     */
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
        // The arguments are the title, topic id "12" and user id "10579", as the stored post's
        // fields show below.
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        PickerActivity post = Js.openStarted();
        EditText text = (EditText) post.findViewById(R.id.et_context);
        assertEquals(TITLE, text.getText().toString());
        // Picks two images and confirms, which starts their uploads.
        PickerDevice.done(post, PickerDevice.pick(post, 2));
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
        // The content is only the typed text; the title prefix is left out.
        assertEquals("周末一起跑", sent.get("content").getAsString());
        JsonArray pictures = sent.getAsJsonArray("pictures");
        assertEquals(2, pictures.size());
        int indexes = 0;
        // Each picture's picIndex sets one bit: indexes 0 and 1 give 1 | 2 = 3, so both photos
        // appear once each, while a repeated index would give 1 or 2.
        for (JsonElement picture : pictures) {
            assertTrue(uploaded.contains(picture));
            indexes |= 1 << picture.getAsJsonObject().get("picIndex").getAsInt();
        }
        assertEquals(3, indexes);
        // After a successful post the screen closes.
        assertTrue(post.isFinishing());
    }

    @Test
    public void withTagPreviewDeleteUploadsTheRestAndTheEventCarriesTheTag() throws Exception {
        // The extra argument "home" comes back as the tag in the success event.
        Js.call("TopicPostManager", "jumpToTopicPostViewWithTag", TITLE, "12", "10579", "home");
        PickerActivity post = Js.openStarted();
        PickerDevice.done(post, PickerDevice.pick(post, 2));
        waitForUploads(2);
        // Tapping the first grid cell opens the preview.
        PickerDevice.tap((RecyclerView) post.findViewById(R.id.recycler_view), 0);
        Activity preview = Js.openStarted();
        PickerDevice.deleteInPreview(preview);
        preview.onBackPressed();
        PickerDevice.answer(post, preview);
        // After the removal, the remaining photo is uploaded again, which makes a third record.
        waitForUploads(3);
        ((EditText) post.findViewById(R.id.et_context)).append("只留一张");
        post.findViewById(R.id.tv_send).performClick();

        WritableMap data = (WritableMap) Js.event("TopicPostSucceedNotiWithTag").data;
        assertEquals("home", data.getString("tag"));
        // With a tag, only the tagged event is emitted, never the plain one.
        for (ReactContext.JsEvent event : Js.host().getCurrentReactContext().getEmittedEvents()) {
            assertFalse("TopicPostSucceedNoti".equals(event.name));
        }
        JsonArray pictures = posts().get(0).getAsJsonObject().getAsJsonArray("pictures");
        assertEquals(1, pictures.size());
        // The post carries just that third, newest upload.
        assertEquals(BackendServer.data.getAsJsonArray("topicPictures").get(2), pictures.get(0));
    }

    @Test
    public void aPhotoThatFailsGivesItsToastAndEmptiesTheGrid() throws Exception {
        // the server fails the uploads
        BackendServer.data.remove("topicPictures");
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        final PickerActivity post = Js.openStarted();
        PickerDevice.done(post, PickerDevice.pick(post, 2));
        // The condition holds once the upload failure toast shows and the grid is back to one
        // cell.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "图片上传失败，稍后再试".equals(ShadowToast.getTextOfLatestToast())
                        && ((RecyclerView) post.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 1;
            }
        });

        // the photos' files are gone: they cannot be compressed, and nothing has been uploaded yet
        Cursor images = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        while (images.moveToNext()) {
            new File(images.getString(0)).delete();
        }
        images.close();
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        final PickerActivity again = Js.openStarted();
        PickerDevice.done(again, PickerDevice.pick(again, 1));
        // This time the toast is the file error, since the failure comes before any upload.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "文件异常，上传失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The grid again holds a single cell.
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void nothingAfterTheTitleGivesToastAndPostsNothing() throws Exception {
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        PickerActivity post = Js.openStarted();
        PickerDevice.done(post, PickerDevice.pick(post, 1));
        waitForUploads(1);
        // Both empty and spaces-only text after the title count as nothing typed.
        for (String typed : new String[]{"", "   "}) {
            ((EditText) post.findViewById(R.id.et_context)).append(typed);
            post.findViewById(R.id.tv_send).performClick();
            assertEquals("还没有输入文字", ShadowToast.getTextOfLatestToast());
        }
        // Gives any late post or event time to arrive before checking that none did.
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
        // Delete removes the last typed character.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(TITLE + "a", text.getText().toString());
        text.setSelection(TITLE.length());
        // At the title's end, delete is refused, so the title stays whole.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(TITLE + "a", text.getText().toString());
        text.setSelection(2);
        // A tap inside the title moves the cursor to the title's end, index 5 for this
        // five-character title.
        text.performClick();
        assertEquals(TITLE.length(), text.getSelectionStart());
    }

    @Test
    public void topicPostAskedForWhileNoScreenIsCurrentStartsNothing() throws Exception {
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        Js.call("TopicPostManager", "jumpToTopicPostView", TITLE, "12", "10579");
        // No activity was started at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
