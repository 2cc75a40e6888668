/*
 * Deprecated immutable set of native ad request options, created by NativeAdOptionsBuilder.build.
 * Callers chain the builder's setters, each of which returns the builder, and then call build. The
 * constructor copies every builder field into a final field through the builder's static
 * accessors. Options left unset keep the builder defaults: image orientation 1, AdChoices
 * placement -1, media aspect ratio 0, every boolean false and video options null.
 */
package nativeads;

import com.google.android.gms.ads.VideoOptions;

@Deprecated
public final class NativeAdOptions {

  private final int adChoicesPlacement;

  private final boolean returnUrlsForImages;

  private final int imageOrientation;

  /**
   * Null unless setVideoOptions was called on the builder with a non-null value.
   */
  private final VideoOptions videoOptions;

  private final int mediaAspectRatio;

  private final boolean requestMultipleImages;

  private final boolean startMuted;

  /**
   * Takes a snapshot of the builder's fields. Reassigning a builder field later does not change
   * this instance, so one builder can produce several options objects that differ.
   */
  NativeAdOptions(NativeAdOptionsBuilder builder) {
    returnUrlsForImages = NativeAdOptionsBuilder.getReturnUrlsForImages(builder);
    adChoicesPlacement = NativeAdOptionsBuilder.getAdChoicesPlacement(builder);
    mediaAspectRatio = NativeAdOptionsBuilder.getMediaAspectRatio(builder);
    requestMultipleImages = NativeAdOptionsBuilder.getRequestMultipleImages(builder);
    imageOrientation = NativeAdOptionsBuilder.getImageOrientation(builder);
    videoOptions = NativeAdOptionsBuilder.getVideoOptions(builder);
    startMuted = NativeAdOptionsBuilder.getStartMuted(builder);
  }

  public int getImageOrientation() {
    return imageOrientation;
  }

  @Deprecated
  public int getAdChoicesPlacement() {
    return adChoicesPlacement;
  }

  public int getMediaAspectRatio() {
    return mediaAspectRatio;
  }

  public VideoOptions getVideoOptions() {
    return videoOptions;
  }

  public boolean isRequestMultipleImages() {
    return requestMultipleImages;
  }

  public boolean isReturnUrlsForImages() {
    return returnUrlsForImages;
  }

  public final boolean isStartMuted() {
    return startMuted;
  }

  /** Builder class for native ad options. */
  public static final class NativeAdOptionsBuilder {

    /**
     * Each default applies when the matching setter is never called. build copies whatever values
     * are current at that moment.
     */
    private int imageOrientation = 1;

    private boolean returnUrlsForImages = false;

    /**
     * -1 is the placement kept when setAdChoicesPlacement is never called.
     */
    private int adChoicesPlacement = -1;

    private int mediaAspectRatio = 0;

    private boolean requestMultipleImages = false;

    private boolean startMuted = false;

    private VideoOptions videoOptions;

    /**
     * Package-private static accessors that the outer constructor uses to read each builder field,
     * one accessor per field.
     */
    static int getImageOrientation(NativeAdOptionsBuilder builder) {
      return builder.imageOrientation;
    }

    static int getAdChoicesPlacement(NativeAdOptionsBuilder builder) {
      return builder.adChoicesPlacement;
    }

    static int getMediaAspectRatio(NativeAdOptionsBuilder builder) {
      return builder.mediaAspectRatio;
    }

    static VideoOptions getVideoOptions(NativeAdOptionsBuilder builder) {
      return builder.videoOptions;
    }

    static boolean getRequestMultipleImages(NativeAdOptionsBuilder builder) {
      return builder.requestMultipleImages;
    }

    static boolean getReturnUrlsForImages(NativeAdOptionsBuilder builder) {
      return builder.returnUrlsForImages;
    }

    static boolean getStartMuted(NativeAdOptionsBuilder builder) {
      return builder.startMuted;
    }

    /**
     * Can be called more than once. Each call returns a new instance that reflects the builder's
     * values at that moment.
     */
    public NativeAdOptions build() {
      return new NativeAdOptions(this);
    }

    /**
     * No range check is made here: any int is stored as given and carried into the built options.
     */
    public NativeAdOptionsBuilder setImageOrientation(int imageOrientation) {
      this.imageOrientation = imageOrientation;
      return this;
    }

    @Deprecated
    public NativeAdOptionsBuilder setAdChoicesPlacement(int adChoicesPlacement) {
      this.adChoicesPlacement = adChoicesPlacement;
      return this;
    }

    public NativeAdOptionsBuilder setMediaAspectRatio(int mediaAspectRatio) {
      this.mediaAspectRatio = mediaAspectRatio;
      return this;
    }

    public NativeAdOptionsBuilder setStartMuted(boolean startMuted) {
      this.startMuted = startMuted;
      return this;
    }

    public NativeAdOptionsBuilder setRequestMultipleImages(boolean requestMultipleImages) {
      this.requestMultipleImages = requestMultipleImages;
      return this;
    }

    public NativeAdOptionsBuilder setReturnUrlsForImages(boolean returnUrlsForImages) {
      this.returnUrlsForImages = returnUrlsForImages;
      return this;
    }

    /**
     * Stores the reference as given, null included, so the built options hold the same
     * VideoOptions object.
     */
    public NativeAdOptionsBuilder setVideoOptions(VideoOptions videoOptions) {
      this.videoOptions = videoOptions;
      return this;
    }
  }
}
