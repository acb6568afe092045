// Stand-in for Google Play services' image loader, written for this project.
// Loads synchronously in the calling thread and reports on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageManager {

    public interface OnImageLoadedListener { void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable); }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    @SuppressWarnings("deprecation")
    public void loadImage(final OnImageLoadedListener listener, final Uri uri, int defaultResId) {
        Drawable drawable = null;
        if (uri != null) {
            // Opens the URI through the ContentResolver on every call, with no cache and no
            // network fetch, unlike the library's ImageManager, which downloads images and caches
            // them.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    drawable = Drawable.createFromStream(in, uri.toString());
                }
            } catch (Exception e) {
                drawable = null;
            }
        }
        final boolean requested = drawable != null;
        if (drawable == null && defaultResId != 0) {
            try {
                drawable = context.getResources().getDrawable(defaultResId);
            } catch (Resources.NotFoundException e) {
                drawable = null;
            }
        }
        final Drawable result = drawable;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, result, requested));
        }
    }
}
