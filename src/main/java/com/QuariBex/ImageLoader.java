package com.QuariBex;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class ImageLoader {
    /**
     * Shows the bitmap resource in imageView. An image at least twice the display size recorded by
     * ActivityHelper.init is decoded at a halved sample size, as often as that still holds.
     */
    static void loadImage(ImageView imageView, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no bitmap is allocated.
        BitmapFactory.decodeResource(resources, resId, options);
        int size = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // For example, a 4000 px image on a 1000 px display: 4000/2 ≥ 1000 gives 2, 4000/4 ≥ 1000
        // gives 4, and 4000/8 < 1000 stops at 4. A displaySize of 0 skips scaling.
        while (ActivityHelper.displaySize > 0 && size / (options.inSampleSize * 2) >= ActivityHelper.displaySize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
