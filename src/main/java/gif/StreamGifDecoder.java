/*
 * Glide decoder that accepts an InputStream only when animation is not disabled and the header
 * parsers identify the data as GIF. decode reads the whole stream into memory and hands it,
 * wrapped as a ByteBuffer, to the injected ByteBuffer GIF decoder, which does the actual decoding.
 * A read failure is logged at warn level and yields a null resource.
 */
package gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public class StreamGifDecoder implements com.bumptech.glide.load.ResourceDecoder<InputStream, GifDrawable> {

    private final List<ImageHeaderParser> parsers;

    private final com.bumptech.glide.load.ResourceDecoder<ByteBuffer, GifDrawable> gifDecoder;

    private final ArrayPool arrayPool;

    public StreamGifDecoder(List<ImageHeaderParser> parsers, com.bumptech.glide.load.ResourceDecoder<ByteBuffer, GifDrawable> gifDecoder, ArrayPool arrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // Unset options return their default, false here, so animation stays enabled unless
        // explicitly disabled.
        if (options.get(GifOptions.disableAnimation)) {
            return false;
        } else {
            ImageHeaderParser.ImageType type = com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, source, this.arrayPool);
            // Any other detected type, including unknown, is declined.
            return type == ImageHeaderParser.ImageType.GIF;
        }
    }

    @Override
    public Resource<GifDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
        byte[] data = readStream(source);
        if (data == null) {
            return null;
        } else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            return this.gifDecoder.decode(byteBuffer, width, height, options);
        }
    }

    private static byte[] readStream(InputStream is) {
        // Reads in 16 KB (0x4000-byte) chunks into an output buffer that starts at that size and
        // grows as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(0x4000);
        try {
            byte[] buffer = new byte[0x4000];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                // read may fill less than the buffer, so only bytesRead bytes are copied.
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            byteArrayOutputStream.flush();
        } catch (IOException ex) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", ex);
            }

            // Null here makes decode return null instead of throwing.
            return null;
        }

        return byteArrayOutputStream.toByteArray();
    }

}
