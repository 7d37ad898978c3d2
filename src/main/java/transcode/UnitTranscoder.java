/*
 * Identity transcoder: get casts one shared instance to any type, and transcode returns the input
 * unchanged, so no type-specific work can fail.
 */
package transcode;

import com.bumptech.glide.load.engine.Resource;

import app.option.Options;

public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    private static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) UnitTranscoder.INSTANCE;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        return toTranscode;
    }

}
