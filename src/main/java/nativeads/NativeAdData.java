/*
 * Deprecated abstract view of a native ad's content: text fields, icon and images, store, rating,
 * price, video controller and extras. It also defines a listener that receives a loaded
 * NativeAdData.
 */
package nativeads;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

@Deprecated
public abstract class NativeAdData {
  public abstract String getHeadline();

  public abstract String getBody();

  public abstract String getCallToAction();

  public abstract String getAdvertiser();

  public abstract NativeAd.Image getIcon();

  public abstract List<NativeAd.Image> getImages();

  public abstract String getStore();

  /**
   * Returns a boxed Double, so null is a possible result.
   */
  public abstract Double getStarRating();

  public abstract String getPrice();

  @Deprecated
  public abstract VideoController getVideoController();

  public abstract Object getExtras();

  @Deprecated
  public interface NativeAdDataListener {
    void onAdLoaded(NativeAdData nativeAdData);
  }
}
