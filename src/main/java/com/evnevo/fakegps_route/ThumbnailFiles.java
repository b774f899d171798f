package com.evnevo.fakegps_route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Route thumbnails, kept as PNG files named after their key in the app's "thumbs" folder.
 */
public class ThumbnailFiles {

    private static File thumbFile(Context context, String name) {
        return new File(new File(context.getFilesDir(), "thumbs"), name + ".png");
    }

    /** The thumbnail, or null when there is none. */
    public static Bitmap loadThumb(Context context, String name) {
        File file = thumbFile(context, name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static boolean deleteThumb(Context context, String name) {
        return thumbFile(context, name).delete();
    }
}
