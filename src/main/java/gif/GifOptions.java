/*
 * Two Glide in-memory options with their defaults: the GIF decode format (DEFAULT) and whether
 * animation is disabled (false), read by StreamGifDecoder.
 */
package gif;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.Option;

public final class GifOptions {
  public static final Option<DecodeFormat> decodeFormat = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT);
  public static final Option<Boolean> disableAnimation = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);

}
