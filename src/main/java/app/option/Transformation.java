package app.option;

import android.content.Context;

import app.resource.ResourceHandle;

/**
 * Being a Key2, a transformation can be compared and written into a digest alongside other keys.
 */
public interface Transformation<T> extends Key2 {
    ResourceHandle<T> transform(Context context, ResourceHandle<T> resource, int i, int i2);
}
