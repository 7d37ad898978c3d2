/*
 * Concrete resource for any Drawable, created only through wrap, which returns null instead of a
 * resource for a null drawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DrawableResourceWrapper extends DrawableResource<Drawable> {

    private DrawableResourceWrapper(Drawable drawable) {
        super(drawable);
    }

    static Resource<Drawable> wrap(Drawable drawable){
        return drawable != null ? new DrawableResourceWrapper(drawable) : null;
    }

    @Override
    public int getSize() {
        // Estimates 4 bytes per pixel: 10 by 20 gives 800. Drawables without an intrinsic size
        // report -1, so -1 by 10 gives -40 and is clamped to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>)drawable.getClass();
    }

    @Override
    public void recycle() {

    }
}
