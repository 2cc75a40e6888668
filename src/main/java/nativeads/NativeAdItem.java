/*
 * Deprecated interface for an ad item that has a title, with callbacks for text changes and
 * loading.
 */
package nativeads;

@Deprecated
public interface NativeAdItem {
  String getTitle();

  interface TextChangeListener {
    void onTextChanged(NativeAdItem nativeAdItem, String text);
  }

  interface LoadListener {
    void onLoaded(NativeAdItem nativeAdItem);
  }
}
