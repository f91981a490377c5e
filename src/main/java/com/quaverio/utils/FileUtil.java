/*
 * Media file helpers: grab a frame of a video as a Bitmap, write a Bitmap to a JPEG on external
 * storage, delete a regular file, and turn a picker or camera Uri into a filesystem path. Path
 * lookups go through document ids or the MediaStore DATA column via getDataColumn, which always
 * closes its cursor.
 */
package com.quaverio.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * 视频的第一帧，取不到时为 null
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // A bad path or unreadable source throws here; the exception is logged and null is
            // returned.
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            // The retriever is released in every case, and a failure to release is ignored so it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * 把图片存成 jpg 文件，返回文件
     */
    public static File saveBitmapFile(Bitmap bitmap) {
        // The current time in milliseconds names the file, so saves made in different milliseconds
        // get different names in the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "cover_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (IOException e) {
            Logger.e(e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // The File is returned whether or not writing succeeded, so a caller cannot tell failure
        // from this value alone.
        return file;
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Directories and missing paths give false without any deletion being tried.
        return file.isFile() && file.delete();
    }

    /**
     * 由相册或相机返回的 Uri 取得文件的绝对路径
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A document Uri carries an id of the form type:rest, split on the colon; which part is
        // used depends on the providing authority.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the part after the colon is used, appended to the primary external storage
                // root: an id "primary:DCIM/a.jpg" gives root + "/DCIM/a.jpg".
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The downloads id must be a plain number here, or Long.valueOf throws
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Images is the default table; the prefix of the id switches to the video or audio
                // table.
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The row is matched on _id using the part after the colon, so "image:42" looks up
                // _id 42; the column name _id is the same in all three tables.
                return getDataColumn(context, contentUri, MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content Uri is queried directly for its DATA column.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Also reached by a document Uri from any other authority.
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            // Gives null when the provider returns no cursor or no rows; only the first row is
            // read.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
