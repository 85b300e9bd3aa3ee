package com.ixrelor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Media helpers of the screens: the phone's mp3 files, the album and camera pickers, and the
 * display and system bar sizes.
 */
public class MediaUtils {

    /**
     * Every mp3 file under the external storage, each as a map with "name" (the file name without
     * ".mp3") and "path".
     */
    public static ArrayList<HashMap<String, String>> getMp3Files() {
        ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
        collectMp3Files(Environment.getExternalStorageDirectory(), files);
        return files;
    }

    private static void collectMp3Files(File dir, ArrayList<HashMap<String, String>> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectMp3Files(child, files);
            } else if (child.getName().toLowerCase().endsWith(".mp3")) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("name", child.getName().substring(0, child.getName().length() - 4));
                item.put("path", child.getPath());
                files.add(item);
            }
        }
    }

    /**
     * Opens the gallery; the chosen image comes back to onActivityResult under request code 200.
     */
    public static void pickFromAlbum(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 200);
    }

    /**
     * Opens the camera, which writes the photo to file; the result comes back under request code
     * 100.
     */
    public static void takePhoto(Activity activity, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, 100);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
