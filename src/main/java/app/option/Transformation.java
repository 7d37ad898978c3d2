package app.option;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

/**
 * Being a Key, a transformation can be compared and written into a digest alongside other keys.
 */
public interface Transformation<T> extends Key {
    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
