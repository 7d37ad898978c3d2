/*
 * Glide decoder that hands a Drawable back unchanged, wrapped as a Resource by
 * DrawableResourceWrapper; a null drawable gives a null resource.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public Resource<Drawable> decode(Drawable drawable, int width, int height, Options options) {
        return DrawableResourceWrapper.wrap(drawable);
    }

    @Override
    public boolean handles(Drawable drawable, Options options) {
        // Accepts every drawable whatever the options.
        return true;
    }
}
