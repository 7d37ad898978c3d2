/*
 * Converts a drawable resource to bytes by dispatching on the drawable's runtime type. A
 * BitmapDrawable's bitmap is wrapped in a BitmapResource tied to bitmapPool and passed to the
 * bitmap transcoder. A GifDrawable's resource goes to the GIF transcoder as the same object. Any
 * other drawable type yields null.
 */
package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import app.option.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    private final BitmapPool bitmapPool;

    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;

    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder, ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // If the bitmap transcoder recycles its input, the bitmap is handed back to bitmapPool
            // through this BitmapResource.
            return this.bitmapTranscoder.transcode(com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            return this.gifTranscoder.transcode(toGifDrawableResource(toTranscode), options);
        }
        return null;
    }

    private static Resource<GifDrawable> toGifDrawableResource(Resource<Drawable> resource) {
        // Unchecked cast through the raw type; it holds only because transcode checked for
        // GifDrawable first.
        return (Resource<GifDrawable>) (Resource) resource;
    }

}
