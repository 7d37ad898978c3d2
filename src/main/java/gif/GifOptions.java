package gif;

import com.bumptech.glide.load.DecodeFormat;

import app.option.Option;

public final class GifOptions {
  /**
   * Defaults to false, so GIF decoding stays on unless a caller sets this option.
   */
  public static final Option<DecodeFormat> decodeFormat = Option.withDefault("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.c);
  public static final Option<Boolean> disableAnimation = Option.withDefault("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);

}
