package app.option;

import app.resource.ResourceHandle;

/**
 * A FileEncoder whose data is a ResourceHandle of T.
 */
public interface ResourceEncoder<T> extends FileEncoder<ResourceHandle<T>> {
    com.bumptech.glide.load.c_2 getEncoder(Options options);
}
