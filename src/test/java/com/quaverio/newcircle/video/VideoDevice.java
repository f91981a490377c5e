package com.quaverio.newcircle.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/** The device's part for the video jobs: MediaStore's video table, and decoding that runs Debian's ffmpeg. */
public class VideoDevice {

    /** A real MP4 file made with ffmpeg: two seconds of test pattern, about 1.2 MB when large, else about 150 KB. */
    public static File makeVideo(File file, boolean large) throws Exception {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc2=s=" + (large ? "640x480" : "320x240") + ":r=25",
                "-t", "2", "-c:v", "mpeg4", "-q:v", large ? "1" : "4", file.getPath());
        return file;
    }

    /** An empty MediaStore. */
    public static void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Registers a video row as the device's media scanner would. */
    public static void addToMediaStore(File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.DATA, file.getPath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        values.put(MediaStore.Video.VideoColumns.DURATION, 2000);
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + ": " + out);
        }
        return out.toString().trim();
    }

    /** MediaStore's external video table. */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, duration INTEGER,"
                    + " _display_name TEXT, date_modified INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert("video", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("video", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("video", values, selection, selectionArgs);
        }
    }

    /** The device's media decoder: frames and duration of a real file, read with ffmpeg/ffprobe. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever {
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("no file " + path);
            }
            this.path = path;
        }

        @Implementation
        protected String extractMetadata(int keyCode) throws Exception {
            if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
                return null;
            }
            String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path);
            return "" + (long) (Double.parseDouble(seconds) * 1000);
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) throws Exception {
            File frame = File.createTempFile("frame", ".png");
            run("ffmpeg", "-y", "-v", "error", "-i", path, "-frames:v", "1", frame.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
            frame.delete();
            return bitmap;
        }

        @Implementation
        protected Bitmap getFrameAtTime() throws Exception {
            return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        @Implementation
        protected void release() {
        }
    }
}
