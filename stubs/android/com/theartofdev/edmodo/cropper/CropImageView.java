// Stand-in for the Android Image Cropper library's com.theartofdev.edmodo.cropper.CropImageView,
// which no registry here serves: a small working replacement with only the members the app uses.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/** A frame showing one image, loaded from a content Uri off the main thread. */
public class CropImageView extends FrameLayout {

    private final ImageView imageView;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Reads the image at this Uri through the content resolver on a worker thread, then shows it. */
    public void setImageUriAsync(final Uri uri) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("CropImageView", "Failed to load image " + uri, e);
                }
                final Bitmap loaded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(loaded);
                    }
                });
            }
        }, "CropImageView-load").start();
    }
}
