/*
 * Robolectric tests that call the ShareManager module's showShareView and showShareViewWithArr,
 * click a platform button in the popup Activity that opens, and check the chooser and ACTION_SEND
 * intent it starts. Every test takes the same path: call, click, chooser(pop) to take the started
 * chooser, sent(...) to unwrap the share inside it, then a chooser result faked through the shadow
 * activity. Each test then checks the popup and the emitted events.
 */
package com.quaverio.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {

    @Before
    public void setUp() throws Exception {
        Js.start();
    }

    /** The chooser the popup started last, and the share intent inside it. */
    private static Intent chooser(Activity pop) {
        // getNextStartedActivityForResult takes the start off Robolectric's queue, so each call
        // reads the next chooser. With nothing queued it gives null, and .intent then throws here.
        Intent chooser = shadowOf(pop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static Intent sent(Intent chooser) {
        // The chooser carries the real share intent as its EXTRA_INTENT. The ACTION_SEND check
        // makes sure it is not some other started intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void linkToWeixinGoesOutAndReportsToJs() throws Exception {
        Js.call("ShareManager", "showShareView", "赛事直播", "今晚八点", "http://img.sample-host.example/a.png",
                "http://www.sample-host.example/live/1");
        Activity pop = Js.openStarted();
        pop.findViewById(R.id.wx).performClick();

        Intent chooser = chooser(pop);
        Intent send = sent(chooser);
        assertEquals("赛事直播", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT is title, description and link, joined by newlines. The image URL travels
        // separately, as EXTRA_STREAM.
        assertEquals("赛事直播\n今晚八点\nhttp://www.sample-host.example/live/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://img.sample-host.example/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // RESULT_OK from the chooser must emit UMShareResultDeviceEvent naming the clicked
        // button's platform (wx gives WEIXIN) and finish the popup.
        shadowOf(pop).receiveResult(chooser, Activity.RESULT_OK, null);
        WritableMap params = (WritableMap) Js.event("UMShareResultDeviceEvent").data;
        assertEquals("WEIXIN", params.getString("platform"));
        assertTrue(pop.isFinishing());
    }

    @Test
    public void emptyDescriptionGoesOutAsSpaceAndCancelSendsNothing() throws Exception {
        Js.call("ShareManager", "showShareView", "赛事直播", "", "", "http://www.sample-host.example/live/1");
        Activity pop = Js.openStarted();
        pop.findViewById(R.id.qq).performClick();

        Intent chooser = chooser(pop);
        Intent send = sent(chooser);
        // An empty description still keeps its middle line, as a single space, so the text always
        // has three lines.
        assertEquals("赛事直播\n \nhttp://www.sample-host.example/live/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // With an empty image URL, the stream falls back to the app's ic_quaverio drawable as an
        // android.resource URI built from its resource id.
        assertEquals(Uri.parse("android.resource://com.quaverio/" + R.drawable.ic_quaverio),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Cancel must show the toast and finish the popup but emit no event at all.
        shadowOf(pop).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(" 分享取消了", ShadowToast.getTextOfLatestToast());
        assertTrue(pop.isFinishing());
        // The 200 ms pause lets a late event show up before the emitted list is checked for being
        // empty.
        Thread.sleep(200);
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> spec(String... keysAndValues) {
        Map<String, Object> spec = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            spec.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return spec;
    }

    /** The chooser answers OK: JS hears of the platform's share, and the popup closes. */
    private static void answerOk(Activity pop, Intent chooser, final String platform) throws Exception {
        shadowOf(pop).receiveResult(chooser, Activity.RESULT_OK, null);
        // The check passes once any emitted UMShareResultDeviceEvent names this platform. Events
        // from earlier shares in the same test name other platforms, so they cannot satisfy it.
        Js.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ReactContext.JsEvent event : Js.host().getCurrentReactContext().getEmittedEvents()) {
                    if (event.name.equals("UMShareResultDeviceEvent")
                            && platform.equals(((WritableMap) event.data).getString("platform"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(pop.isFinishing());
    }

    @Test
    public void eachShareTypeReachesTheShareWithItsFields() throws Exception {
        // Grants storage and location permissions to the application before the array form of the
        // share opens; the other tests grant none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // One map keyed by platform name goes to showShareViewWithArr. Each button's share must
        // come from its own entry's shareType and fields.
        Map<String, Object> platforms = new HashMap<>();
        platforms.put("QQ", spec("shareType", "img", "imgUrl", "http://img.sample-host.example/p.jpg", "desc", "看图"));
        platforms.put("WEIXIN", spec("shareType", "link", "imgUrl", "http://img.sample-host.example/t.jpg",
                "linkUrl", "http://www.sample-host.example/n/2", "title", "新闻", "desc", "摘要"));
        platforms.put("WEIXIN_CIRCLE", spec("shareType", "video", "videoUrl", "http://v.sample-host.example/v.mp4",
                "title", "集锦", "desc", "进球", "imgUrl", "http://img.sample-host.example/c.jpg", "contentTxt", "快看"));
        platforms.put("SINA", spec("shareType", "txt", "desc", "只有文字"));
        platforms.put("QZONE", spec("shareType", "txt", "desc", "空间"));
        Js.call("ShareManager", "showShareViewWithArr", platforms);
        Activity pop = Js.openStarted();

        pop.findViewById(R.id.qq_arr).performClick();
        Intent chooser = chooser(pop);
        Intent send = sent(chooser);
        assertEquals("image/*", send.getType());
        assertEquals("看图", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://img.sample-host.example/p.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        answerOk(pop, chooser, "QQ");

        Js.call("ShareManager", "showShareViewWithArr", platforms);
        pop = Js.openStarted();
        // The WEIXIN chooser is never answered, so this popup stays open and weixin_circle_arr can
        // be clicked in it next. The next chooser(pop) then reads the newer start.
        pop.findViewById(R.id.weixin_arr).performClick();
        send = sent(chooser(pop));
        assertEquals("新闻", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("新闻\n摘要\nhttp://www.sample-host.example/n/2", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://img.sample-host.example/t.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        pop.findViewById(R.id.weixin_circle_arr).performClick();
        chooser = chooser(pop);
        send = sent(chooser);
        // shareType video goes as text/plain: contentTxt, title, desc and videoUrl on separate
        // lines, with imgUrl as stream.
        assertEquals("text/plain", send.getType());
        assertEquals("快看\n集锦\n进球\nhttp://v.sample-host.example/v.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://img.sample-host.example/c.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        answerOk(pop, chooser, "WEIXIN_CIRCLE");

        // Each answered share finishes its popup, so a fresh call is needed to open another one
        // for the next platform.
        Js.call("ShareManager", "showShareViewWithArr", platforms);
        pop = Js.openStarted();
        pop.findViewById(R.id.sina_arr).performClick();
        chooser = chooser(pop);
        // shareType txt sends only desc as the text.
        assertEquals("只有文字", sent(chooser).getStringExtra(Intent.EXTRA_TEXT));
        answerOk(pop, chooser, "SINA");
    }

    @Test
    public void shareViewOpensWhileNoScreenIsCurrent() throws Exception {
        // With no current Activity set, showShareView must still start the popup, and it must be a
        // PopActivity.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        Js.call("ShareManager", "showShareView", "赛事直播", "今晚八点", "", "http://www.sample-host.example/live/1");
        assertEquals(PopActivity.class, Js.openStarted().getClass());
    }
}
