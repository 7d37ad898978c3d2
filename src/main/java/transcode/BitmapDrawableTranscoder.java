/*
 * Wraps a Bitmap resource as a BitmapDrawable resource using the Resources given at construction;
 * options are not consulted.
 */
package transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.load.engine.Resource;

import app.option.Options;

import app.util.Preconditions;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
        // The returned resource builds the BitmapDrawable from the wrapped bitmap resource when it
        // is read.
        return LazyBitmapDrawableResource.obtain(this.resources, toTranscode);
    }

}
