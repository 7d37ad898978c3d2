/*
 * Base Glide Resource holding a drawable that must not be null. get hands out a fresh copy built
 * from the drawable's constant state when one exists, so callers do not share one mutable
 * instance. initialize prepares the backing bitmap for bitmap and GIF drawables ahead of drawing.
 * Subclasses supply size, resource class and recycling.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import app.util.Preconditions;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {

    protected final T drawable;

    public DrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public final T get() {
        // Without a constant state no copy can be made, so the same stored instance is returned on
        // every call.
        Drawable.ConstantState constantState = this.drawable.getConstantState();
        if(constantState == null)
            return this.drawable;
        else return (T) constantState.newDrawable();
    }

    @Override
    public void initialize() {
        T drawable = this.drawable;
        // Other drawable types have no bitmap to prepare and are left alone.
        if(drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if(drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }
}
