/*
 * Deprecated FrameLayout, built with only a Context, that keeps an image scale type and a
 * MediaContent assigned by callers.
 */
package nativeads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

@Deprecated
public class NativeAdView extends FrameLayout {

  private ImageView.ScaleType scaleType;
  private MediaContent mediaContent;

  public NativeAdView(Context context) {
    super(context);
  }

  public void setImageScaleType(ImageView.ScaleType scaleType) {
    this.scaleType = scaleType;
  }

  /**
   * Stores the reference as given and accepts null.
   */
  public void setMediaContent(MediaContent mediaContent) {
    this.mediaContent = mediaContent;
  }
}
