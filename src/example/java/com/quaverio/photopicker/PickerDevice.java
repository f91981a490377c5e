/*
 * Plays the device's side of the topic post. addImages gives MediaStore real JPEG files through
 * Robolectric's FakeMediaProvider, and the other methods reach into the post, picker and preview
 * screens by child position rather than by view ID. Results go back through receiveResult. The
 * order the code needs: addImages before the post screen opens, pick before done, and answer only
 * after the started activity has set its result.
 */
package com.quaverio.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quaverio.Js;
import com.quaverio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The device's part for the topic post: pictures in MediaStore, the storage permission, touches and results. */
public class PickerDevice {

    /** Grants the storage permission and puts one small JPEG of each colour into MediaStore. */
    public static void addImages(int... colors) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers FakeMediaProvider under the MediaStore authority, so the inserts and queries
        // below resolve to it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < colors.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The provider assigns the file path; it is read back from the DATA column and its
            // folders are created before the file is written.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            cursor.close();
            file.getParentFile().mkdirs();
            // A 60x40 bitmap filled with the colour, saved as JPEG at quality 90.
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** A finger's tap on the recycler's item at position (a while after the last, so no double tap). */
    public static void tap(RecyclerView recycler, int position) {
        // Advances the main looper's clock by 500 ms, so this tap isn't taken as the second half
        // of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // Returns null for an item that isn't laid out, and the next line then throws.
        View item = recycler.getLayoutManager().findViewByPosition(position);
        // The centre of the item; an item at left 0 and width 200 gives x = 100.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 10 ms apart make a single tap.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Js.idle();
    }

    /** Hands what the started activity answered back to the one that started it, as Android would. */
    public static void answer(Activity caller, Activity started) {
        // receiveResult uses the started activity's intent to find the request code it was started
        // with, then delivers that activity's result code and intent.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        // Lets the caller's result handling and anything it posts run for 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    /** The add tile, then the picker: its first count photos (after the camera tile) and 完成. */
    public static Activity pick(Activity post, int count) throws Exception {
        RecyclerView recycler = (RecyclerView) post.findViewById(R.id.recycler_view);
        // The last item is the add tile, which opens the picker.
        tap(recycler, recycler.getAdapter().getItemCount() - 1);
        Activity picker = Js.openStarted();
        // The picker's layout is reached by position: the grid is the second child of the content
        // root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        // Positions 1 to count skip position 0, the camera tile; count 3 selects positions 1, 2
        // and 3.
        for (int i = 1; i <= count; i++) {
            grid.performItemClick(null, i, i);
        }
        Js.idle();
        return picker;
    }

    /** 完成 in the picker, and its answer back to the post screen. */
    public static void done(Activity post, Activity picker) {
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // Runs after the 完成 click above, which sets the picker's result that answer reads.
        answer(post, picker);
    }

    /** 删除 in the preview. */
    public static void deleteInPreview(Activity preview) {
        // 删除 is the second child of the first child of the preview's content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        // Runs on the main looper whatever the delete posted.
        Js.idle();
    }
}
