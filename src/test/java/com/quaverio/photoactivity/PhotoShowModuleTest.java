/*
 * Robolectric tests of the photo viewer screens that PhotosShowManager opens when called through
 * Js. Most tests open a collection with showImageCollection and pass conditions on views or
 * private fields to Js.waitUntil. They then act on views and check text, drawable resource ids,
 * toasts, popups, emitted events or the JSON in BackendServer.data. The logged-in user comes from
 * AsyncStorage, written by logIn. setUp clears the fragment's static userID so each test starts
 * with no user read, and saveFirstImage drives a save through touch events and the popup's save
 * button.
 */
package com.quaverio.photoactivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.gson.JsonElement;
import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoShowModuleTest {

    @Before
    public void setUp() throws Exception {
        Js.start();
        // a new app process: the viewer has not yet read a user from AsyncStorage
        Field userID = PhotoViewFragment.class.getDeclaredField("userID");
        userID.setAccessible(true);
        // userID is static, so set(null, ...) needs no instance; without this reset, a user read
        // in an earlier test in the same class loader would still be held.
        userID.set(null, null);
    }

    /**
     * Writes userId as a key-value row straight into React Native's AsyncStorage table,
     * catalystLocalStorage, which is where the viewer reads the user; a test that skips this acts
     * as a logged-out user.
     */
    private static void logIn(String userId) {
        ContentValues values = new ContentValues();
        values.put("key", "userId");
        values.put("value", userId);
        ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get()
                .insert("catalystLocalStorage", null, values);
    }

    /**
     * Asks for collection id with an empty second argument and "0".
     * openedForAUserWhoPraisedItTheCollectionShowsPraised passes a user id in the second place
     * instead. Returns whatever Js.openStarted gives back.
     */
    private static Activity showImageCollection(String id) throws Exception {
        Js.call("PhotosShowManager", "showImageCollection", id, "", "0");
        return Js.openStarted();
    }

    /**
     * The condition finds the view again on every check and compares the exact text, so "13" does
     * not satisfy a wait for "3".
     */
    private static void waitForText(final Activity activity, final int viewId, final String text) throws Exception {
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) activity.findViewById(viewId)).getText().toString());
            }
        });
    }

    /**
     * Reads the resource id that the shown drawable was created from, so icons can be compared
     * with R.drawable constants.
     */
    private static int shownDrawable(Activity activity, int imageViewId) {
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The newest PopupWindow the application has shown; used to reach the buttons in the comment,
     * login and save popups.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void collectionOpensWithItsImagesAndCountsThenRecommendations() throws Exception {
        final Activity activity = showImageCollection("101");
        // A praise count of 3 shows that the collection's answer has been applied, so the other
        // counts and the caption are checked only after it.
        waitForText(activity, R.id.tv_praise, "3");
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_comment_number)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_collec)).getText().toString());
        // The caption starts with the page number out of the collection's three images.
        assertEquals("1/3 周末赛道日的精彩瞬间",
                ((TextView) activity.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(R.drawable.ic_can, shownDrawable(activity, R.id.iv_come_on_logo));
        assertEquals(R.drawable.un_collection_logo3x, shownDrawable(activity, R.id.iv_collection_logo));
        // The TitleAndDes event carries the first image's URL.
        assertEquals("http://www.photo-club.example/upload/images/c101-1.png",
                ((com.facebook.react.bridge.WritableMap) Js.event("TitleAndDes").data).getString("imageUrl"));

        final ViewPager pager = (ViewPager) activity.findViewById(R.id.act_photo_view_pager);
        // Three images plus one recommendations page give four pages, the last at index 3.
        assertEquals(4, pager.getAdapter().getCount());
        // The condition holds once the first page shows a drawable, i.e. its image has been
        // downloaded and decoded.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) pager.getChildAt(0)).getDrawable() != null;
            }
        });
        // the user reaches the last page after the recommendations have arrived
        final Field recommendations = PhotoViewFragment.class.getDeclaredField("mListReommendPhotosAdapter");
        recommendations.setAccessible(true);
        final Object fragment = activity.getFragmentManager().findFragmentById(R.id.fl_photo_view);
        // The condition reads the private adapter field by reflection, which is non-null once the
        // recommendations have come back.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return recommendations.get(fragment) != null;
            }
        });
        // false jumps straight to the recommendations page without a smooth scroll.
        pager.setCurrentItem(3, false);
        Js.idle();
        ListView recommend = (ListView) activity.findViewById(R.id.lv_recommend);
        assertEquals(2, recommend.getAdapter().getCount());
        View first = recommend.getAdapter().getView(0, null, recommend);
        assertEquals("维修区", ((TextView) first.findViewById(R.id.ll_photo_one_text)).getText().toString());
        // The first recommendation shows no hot marker.
        assertEquals(View.GONE, first.findViewById(R.id.tv_hot).getVisibility());
    }

    @Test
    public void oneImageCollectionListsTheRecommendationsOnItsLastPageAndATapShowsOne() throws Exception {
        final Activity activity = showImageCollection("103");
        // The condition holds once the recommendations list exists with its two items; with one
        // image, the recommendations page is page 1.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView recommend = (ListView) activity.findViewById(R.id.lv_recommend);
                return recommend != null && recommend.getAdapter() != null && recommend.getAdapter().getCount() == 2;
            }
        });
        ListView recommend = (ListView) activity.findViewById(R.id.lv_recommend);
        View first = recommend.getAdapter().getView(0, null, recommend);
        assertEquals("赛道日", ((TextView) first.findViewById(R.id.ll_photo_one_text)).getText().toString());

        // tapping a recommended collection shows its images instead of the old ones
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.act_photo_view_pager);
        // Kept so the test can show later that every page view is new.
        View oldImage = pager.getChildAt(0);
        pager.setCurrentItem(1, false);
        Js.idle();
        // Clicking position 0 opens the first recommended collection, which the caption and the
        // comment event below identify as 101.
        recommend.performItemClick(recommend.getChildAt(0), 0, 0);
        // the screen is laid out again before the collection's answer arrives
        pager.requestLayout();
        waitForText(activity, R.id.tv_content, "1/3 周末赛道日的精彩瞬间");
        assertEquals(4, pager.getAdapter().getCount());
        // The pager starts over at the first page of the new collection.
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotSame(oldImage, pager.getChildAt(i));
        }
        activity.findViewById(R.id.ll_message).performClick();
        // The comment button now acts on 101, not on 103.
        assertEquals("101", Js.event("GoToComment").data);
    }

    @Test
    public void aViewerOpenedBeforeAnotherKeepsActingOnItsOwnCollection() throws Exception {
        Activity first = showImageCollection("101");
        waitForText(first, R.id.tv_praise, "3");
        Activity second = showImageCollection("102");
        waitForText(second, R.id.tv_praise, "1");
        // After 102 has opened, the first viewer's comment button still sends 101, so opening a
        // second viewer does not overwrite the first one's collection.
        first.findViewById(R.id.ll_message).performClick();
        assertEquals("101", Js.event("GoToComment").data);
    }

    /** Long-presses the pager's first image and presses 保存 in the popup, then waits for the toast. */
    private static String saveFirstImage(ViewPager pager) throws Exception {
        // The count is taken beforehand, so waiting for it to grow catches this save's toast and
        // not an older one.
        final int toasts = ShadowToast.shownToastCount();
        PhotoView image = (PhotoView) pager.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press at (10, 10) on the first page's image.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One second of main-looper time is longer than Android's default 500 ms long-press
        // timeout, so the long-press popup appears before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The release keeps the press's down time, so it ends the same gesture.
        image.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        latestPopup().getContentView().findViewById(R.id.but_save).performClick();
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        // Returns the text of the toast that this save produced.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Counts the broadcasts that ask the media scanner to scan a file; a failed save is expected
     * to send none.
     */
    private static int scanBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void savingAnImageSaysWhenItCouldNotBeSaved() throws Exception {
        // the collection's images are kept in object storage
        BackendServer.data.addProperty("imageHost", "http://photos.oss-cn-hangzhou.aliyuncs.com/images/");
        // Each stub image goes into BackendServer.objects under the photos/images/ prefix, and the
        // wait below requires the first one to show before saving.
        for (String name : new String[]{"c101-1.png", "c101-2.png", "c101-3.png"}) {
            BackendServer.objects.put("photos/images/" + name, Files.readAllBytes(new File("stubs/data/images", name).toPath()));
        }
        final Activity activity = showImageCollection("101");
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.act_photo_view_pager);
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
            }
        });
        // external storage cannot take the file
        File album = new File(Environment.getExternalStorageDirectory(), "PhotoClub");
        // Only the parent is made, and the album path itself becomes a plain file, so no folder
        // can be created there.
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        assertEquals("图片保存失败", saveFirstImage(pager));
        // No scan broadcast means the failed save announced no file.
        assertEquals(0, scanBroadcasts());
        // The blocking file is removed so that the second case fails for a different reason.
        assertTrue(album.delete());

        // the image is no longer in storage when the user saves it: the download is an error body,
        // which decodes to no bitmap, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Only the first image is removed, since saveFirstImage saves page 0.
        BackendServer.objects.remove("photos/images/c101-1.png");
        assertEquals("图片保存失败", saveFirstImage(pager));
        // The failed save left no album folder behind.
        assertFalse(album.exists());
    }

    @Test
    public void openedForAUserWhoPraisedItTheCollectionShowsPraised() throws Exception {
        // "20002" is a user who, by the icons asserted below, has praised and collected 101, and
        // no AsyncStorage login is needed for that.
        Js.call("PhotosShowManager", "showImageCollection", "101", "20002", "0");
        Activity activity = Js.openStarted();
        waitForText(activity, R.id.tv_praise, "3");
        assertEquals(R.drawable.come_on_logo3x, shownDrawable(activity, R.id.iv_come_on_logo));
        assertEquals(R.drawable.collection_logo3x, shownDrawable(activity, R.id.iv_collection_logo));
    }

    @Test
    public void praisingTwiceMovesTheCountUpAndBackAndCollectingCountsToo() throws Exception {
        logIn("30001");
        Activity activity = showImageCollection("101");
        waitForText(activity, R.id.tv_praise, "3");

        // The first click praises: the count goes from 3 to 4, and the icon and toast change.
        activity.findViewById(R.id.ll_come_on).performClick();
        waitForText(activity, R.id.tv_praise, "4");
        assertEquals(R.drawable.come_on_logo3x, shownDrawable(activity, R.id.iv_come_on_logo));
        assertEquals("你给我加油，你果然爱我", ShadowToast.getTextOfLatestToast());
        // The second click takes the praise back.
        activity.findViewById(R.id.ll_come_on).performClick();
        waitForText(activity, R.id.tv_praise, "3");
        assertEquals(R.drawable.ic_can, shownDrawable(activity, R.id.iv_come_on_logo));
        // 30001 is gone from the stored praise list, leaving the three earlier ids.
        assertEquals("[\"20001\",\"20002\",\"20003\"]",
                BackendServer.data.getAsJsonObject("imagePraises").get("101").toString());

        // Collecting raises the count from 1 to 2.
        activity.findViewById(R.id.ll_start).performClick();
        waitForText(activity, R.id.tv_collec, "2");
        assertEquals(R.drawable.collection_logo3x, shownDrawable(activity, R.id.iv_collection_logo));
    }

    @Test
    public void withoutUserPraiseAsksToLogInAndOkSendsGoToLogin() throws Exception {
        Activity activity = showImageCollection("101");
        waitForText(activity, R.id.tv_praise, "3");
        // With no logIn call, the praise click opens a login popup instead of praising.
        activity.findViewById(R.id.ll_come_on).performClick();
        Js.idle();

        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertEquals("您还没有登录，去登录？",
                ((TextView) popup.getContentView().findViewById(R.id.threetv_des)).getText().toString());
        popup.getContentView().findViewById(R.id.threebut_ok).performClick();
        // OK sends GoToLogin with the collection id and closes the popup, and the praise count
        // stays at 3.
        assertEquals("101", Js.event("GoToLogin").data);
        assertFalse(popup.isShowing());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_praise)).getText().toString());
    }

    @Test
    public void commentIsStoredAndGoToCommentSent() throws Exception {
        logIn("30001");
        Activity activity = showImageCollection("101");
        waitForText(activity, R.id.tv_praise, "3");
        activity.findViewById(R.id.ll_assess).performClick();
        PopupWindow popup = latestPopup();
        EditText content = (EditText) popup.getContentView().findViewById(R.id.et_photo_view_content);

        // Whitespace alone is rejected with a toast, and the popup stays open.
        content.setText("   ");
        popup.getContentView().findViewById(R.id.btn_send).performClick();
        assertEquals("输入评价内容", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        // The surrounding spaces are trimmed before the comment is stored.
        content.setText(" 好看 ");
        popup.getContentView().findViewById(R.id.btn_send).performClick();
        assertEquals("101", Js.event("GoToComment").data);
        assertFalse(popup.isShowing());
        // Index 1, because the data already held one comment, which matches the comment count of 1
        // shown at open.
        JsonElement stored = BackendServer.data.getAsJsonArray("imageComments").get(1);
        assertEquals("{\"id\":\"101\",\"userId\":\"30001\",\"parentId\":\"0\",\"content\":\"好看\"}", stored.toString());
    }

    @Test
    public void urlPagersShowTheGivenImagesFromTheGivenIndex() throws Exception {
        List<String> urls = Arrays.asList("http://www.photo-club.example/upload/images/n-1.png",
                "http://www.photo-club.example/upload/images/n-2.png",
                "http://www.photo-club.example/upload/images/n-3.png");
        // showImagesArrAction takes URLs and a description that appears in tv_des.
        Js.call("PhotosShowManager", "showImagesArrAction", urls, "新闻图片", "");
        Activity withDes = Js.openStarted();
        assertEquals("新闻图片", ((TextView) withDes.findViewById(R.id.tv_des)).getText().toString());
        assertEquals(3, ((ViewPager) withDes.findViewById(R.id.vp_photos)).getAdapter().getCount());

        // A null description still opens the indexed pager at page 0.
        Js.call("PhotosShowManager", "showNewsImageAction", urls, null, "");
        assertEquals(0, ((ViewPager) Js.openStarted().findViewById(R.id.vp_photos_index)).getCurrentItem());

        // showImageAction takes maps with a "url" key and a 1-based index string, so "2" opens
        // page 1.
        Js.call("PhotosShowManager", "showImageAction", Arrays.asList(Collections.singletonMap("url", urls.get(0)),
                Collections.singletonMap("url", urls.get(1)), Collections.singletonMap("url", urls.get(2))), "2", "");
        Activity indexed = Js.openStarted();
        final ViewPager pager = (ViewPager) indexed.findViewById(R.id.vp_photos_index);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The condition holds when every page the pager has created shows a drawable.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void viewersOpenAndTheChooserWaitsWhileNoScreenIsCurrent() throws Exception {
        // Viewers still open when no activity is current.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        List<String> urls = Collections.singletonList("http://www.photo-club.example/upload/images/n-1.png");
        Js.call("PhotosShowManager", "showImagesArrAction", urls, "新闻图片", "");
        assertEquals(1, ((ViewPager) Js.openStarted().findViewById(R.id.vp_photos)).getAdapter().getCount());
        Js.call("PhotosShowManager", "showImageAction", Collections.singletonList(Collections.singletonMap("url", urls.get(0))), "1", "");
        assertEquals(1, ((ViewPager) Js.openStarted().findViewById(R.id.vp_photos_index)).getAdapter().getCount());
        // Passes as long as the call returns without throwing while no screen is current.
        Js.call("PhotosShowManager", "showDialogFragment");
    }
}
