/*
 * Plays the JS side for the example and tests, built around Robolectric's main looper: work posted
 * to it runs when idle() is called, so call, playVideo and waitUntil each idle it before returning
 * or between checks. openStarted pops the next intent from the application's started-activity
 * queue and builds that activity through its full lifecycle. event() scans the current React
 * context's emitted list from the start and doesn't remove what it finds. Screenshots are written
 * only when Robolectric draws real pixels.
 */
package com.quaverio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the JS side for the example and the tests: opens the React Native screen, calls the native
 * modules by name as JS does, opens what they start as Android would, and waits for what reaches JS.
 */
public class Js {

    /** The backend replacement with its data fresh, and the React Native screen resumed. */
    public static NavigationActivity start() throws Exception {
        // Started before the activity is built, so the backend is there when the screen begins
        // loading.
        BackendServer.start();
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    public static ReactInstanceManager host() {
        return NavigationApplication.instance.getReactNativeHost().getReactInstanceManager();
    }

    public static void call(String module, String method, Object... args) throws Exception {
        // For example "JS -> ShareManager.showShareView[a, b]", with the arguments as
        // Arrays.toString prints them.
        System.out.println("JS -> " + module + "." + method + java.util.Arrays.toString(args));
        host().callNativeMethod(module, method, args);
        // Runs whatever the native method posted to the main thread before returning, such as
        // starting an activity.
        idle();
    }

    /** Creates and shows the activity that the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns; with nothing started it returns
        // null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class comes from the intent's explicit component; T is whatever the caller assigns
        // to and isn't checked here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's part of a VideoView: a player for the view's video (a 3 s video, known to the
     * device) that reports to the view's listeners. It is prepared at once.
     */
    public static MediaPlayer playVideo(VideoView view) throws Exception {
        ShadowVideoView video = shadowOf(view);
        // Registers a 3000 ms duration and a 0 ms preparation delay for the view's path, so the
        // player prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        // The view's own listeners are taken from its shadow, so the view gets the prepared and
        // error callbacks as if it owned the player.
        player.setOnPreparedListener(video.getOnPreparedListener());
        player.setOnErrorListener(video.getOnErrorListener());
        player.setDataSource(video.getVideoPath());
        player.prepareAsync();
        // prepareAsync only schedules preparation; idling delivers onPrepared.
        idle();
        return player;
    }

    /** Runs the main looper until the condition holds (network and worker threads need real time). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20 s deadline in wall time, since network and worker threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first idle; after each failed check the test sleeps
        // 20 ms, then idles so work posted by other threads runs. The timeout is raised only after
        // a failed check past the deadline.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The first event of that name that has reached JS, waiting for it. */
    public static ReactContext.JsEvent event(final String name) throws Exception {
        // A one-element array because the anonymous Callable can only capture final locals; it
        // stores the match.
        final ReactContext.JsEvent[] found = new ReactContext.JsEvent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ReactContext.JsEvent event : host().getCurrentReactContext().getEmittedEvents()) {
                    if (event.name.equals(name)) {
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Saves what the activity shows as target/screens/name.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow(), name);
    }

    /** Saves what the window (an activity's or a dialog's) shows as target/screens/name.png, where it is drawn. */
    public static void screenshot(Window window, String name) throws Exception {
        View view = window.getDecorView();
        // Returns silently when the window hasn't been laid out (width 0) or Robolectric isn't in
        // native graphics mode, so tests run unchanged without screenshots.
        if (view.getWidth() == 0 || !"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing when the folder exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
