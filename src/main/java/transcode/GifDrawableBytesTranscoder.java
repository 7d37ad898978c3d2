/*
 * Returns the GIF's source bytes, read from the drawable's ByteBuffer, as a byte-array resource;
 * the input resource is not recycled.
 */
package transcode;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.ByteBuffer;

import app.option.Options;

import app.resource.BytesResource;

import com.bumptech.glide.util.ByteBufferUtil;

public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
        GifDrawable gifDrawable = toTranscode.get();
        ByteBuffer buffer = gifDrawable.getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(buffer));
    }

}
