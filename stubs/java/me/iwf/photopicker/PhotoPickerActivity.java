// Stand-in for PhotoPicker's (me.iwf.photopicker) picker screen: a grid over MediaStore's images (and a
// camera tile), taps choose up to the count, 完成 answers the chosen paths under KEY_SELECTED_PHOTOS.
package me.iwf.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoPickerActivity extends Activity {
    private static final int REQUEST_TAKE_PHOTO = 1;
    private final ArrayList<String> photos = new ArrayList<>();
    private ArrayList<String> selected;
    private int maxCount;
    private boolean showCamera;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        showCamera = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_CAMERA, true);
        selected = new ArrayList<>();
        if (getIntent().getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS) != null) {
            selected.addAll(getIntent().getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        done = new Button(this);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected));
                finish();
            }
        });
        root.addView(done);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new Tiles();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tap(position);
            }
        });
        root.addView(grid);
        setContentView(root);
        showCount();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        } else {
            finish();
        }
    }

    /** MediaStore's images, newest first (GIFs only when asked for). */
    private void loadPhotos() {
        boolean showGif = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        photos.clear();
        while (cursor != null && cursor.moveToNext()) {
            if (showGif || !"image/gif".equals(cursor.getString(1))) {
                photos.add(cursor.getString(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    private void tap(int position) {
        if (showCamera && position == 0) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
            return;
        }
        String path = photos.get(position - (showCamera ? 1 : 0));
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxCount) {
            selected.add(path);
        } else {
            Toast.makeText(this, "最多选择" + maxCount + "张", Toast.LENGTH_SHORT).show();
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        done.setText("完成(" + selected.size() + "/" + maxCount + ")");
    }

    /** The camera's picture is saved as a JPEG and answered as the one more chosen photo. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != RESULT_OK || data == null
                || !(data.getExtras().get("data") instanceof Bitmap) || selected.size() >= maxCount) {
            return;
        }
        File file = new File(getExternalFilesDir(null), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected));
        finish();
    }

    private class Tiles extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
            if (showCamera && position == 0) {
                TextView camera = new TextView(PhotoPickerActivity.this);
                camera.setLayoutParams(new AbsListView.LayoutParams(size, size));
                camera.setGravity(android.view.Gravity.CENTER);
                camera.setBackgroundColor(Color.DKGRAY);
                camera.setTextColor(Color.WHITE);
                camera.setText("拍照");
                return camera;
            }
            String path = photos.get(position - (showCamera ? 1 : 0));
            ImageView tile = new ImageView(PhotoPickerActivity.this);
            tile.setLayoutParams(new AbsListView.LayoutParams(size, size));
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setImageBitmap(PhotoPicker.decode(path, size));
            boolean chosen = selected.contains(path);
            tile.setPadding(chosen ? 10 : 2, chosen ? 10 : 2, chosen ? 10 : 2, chosen ? 10 : 2);
            tile.setBackgroundColor(chosen ? Color.rgb(0xDF, 0xB8, 0x5A) : Color.LTGRAY);
            return tile;
        }
    }
}
