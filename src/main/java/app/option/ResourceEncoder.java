package app.option;

import com.bumptech.glide.load.engine.Resource;

/**
 * A FileEncoder whose data is a Resource of T.
 */
public interface ResourceEncoder<T> extends FileEncoder<Resource<T>> {
    com.bumptech.glide.load.EncodeStrategy getEncodeStrategy(Options options);
}
