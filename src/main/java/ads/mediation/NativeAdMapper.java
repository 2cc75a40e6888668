/*
 * Abstract holder for a mediated native ad's assets (text fields, icon, images, star rating,
 * price, store, AdChoices content and one extra object), plus flags for video content and
 * impression recording. Values are plain fields stored through final setters with no validation,
 * so unset text, images, icon and rating read back as null and the flags as false. Subclasses must
 * implement trackViews; the click, impression and untrack hooks do nothing unless overridden, and
 * a handful of getters are left non-final for overriding.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.formats.NativeAd;

public abstract class NativeAdMapper {

    private String advertiser;

    private String body;

    private String callToAction;

    private View adChoicesContent;

    private View adChoicesView;

    private String headline;

    private NativeAd.Image icon;

    /**
     * Raw type; its only writer is setImages, whose List<NativeAd.Image> element type getImages
     * hands back unchecked.
     */
    private List images;

    private boolean hasVideoContent = false;

    private float mediaContentAspectRatio = 0;

    private boolean overrideImpressionRecording = false;

    private boolean overrideClickHandling = false;

    private String price;

    /**
     * Boxed, so an unset rating reads back as null rather than 0.0.
     */
    private Double starRating;

    private String store;

    private View mediaView;

    /**
     * Created with the mapper and never replaced, so getExtras always returns the same non-null,
     * initially empty Bundle, which callers change in place.
     */
    private Bundle extras = new Bundle();

    private Object extraInfo;

    /**
     * Not final, unlike most getters here, so a subclass can supply its own media view.
     */
    public View getMediaView() {
        return mediaView;
    }

    public final View getAdChoicesView() {
        return adChoicesView;
    }

    public final String getAdvertiser() {
        return advertiser;
    }

    public final String getBody() {
        return body;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    /**
     * Both video timing getters return 0 in the base class; neither is final, so a subclass can
     * override them.
     */
    public float getVideoDuration() {
        return 0;
    }

    public float getCurrentTime() {
        return 0;
    }

    public final Bundle getExtras() {
        return extras;
    }

    public final String getHeadline() {
        return headline;
    }

    public final NativeAd.Image getIcon() {
        return icon;
    }

    public final List<NativeAd.Image> getImages() {
        return images;
    }

    /**
     * Overridable; in the base class this returns the field's initial 0.
     */
    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public final boolean hasVideoContentFlag() {
        return hasVideoContent;
    }

    public final boolean getOverrideImpressionRecording() {
        return overrideImpressionRecording;
    }

    public final String getPrice() {
        return price;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final String getStore() {
        return store;
    }

    public final View getAdChoicesContent() {
        return adChoicesContent;
    }

    public final Object getExtraInfo() {
        return extraInfo;
    }

    /**
     * Stores the reference as given, of any type; no copy is made and null is accepted.
     */
    public final void setExtraInfo(Object mediatedNativeAdObject) {
        this.extraInfo = mediatedNativeAdObject;
    }

    /**
     * Tracks the container view together with the given maps of asset views.
     */
    public abstract void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonclickableAssetViews);

    /**
     * Hook for handling a click on the given view; does nothing by default.
     */
    public void handleClick(View view) {
    }

    /**
     * Hook for recording an impression; does nothing by default.
     */
    public void recordImpression() {
    }

    /**
     * Hook for releasing what was used to track the given view; does nothing by default.
     */
    public void untrackView(View view) {
    }

    public final void setAdChoicesContent(View value) {
        adChoicesContent = value;
    }

    public final void setAdvertiser(String string) {
        advertiser = string;
    }

    public final void setBody(String string) {
        body = string;
    }

    public final void setCallToAction(String string) {
        callToAction = string;
    }

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final void setIcon(NativeAd.Image value) {
        icon = value;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getImages.
     */
    public final void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public final void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    /**
     * Not final, so a subclass can override it; the base version returns the initial false.
     */
    public boolean getOverrideClickHandling() {
        return overrideClickHandling;
    }


    public final void setPrice(String value) {
        price = value;
    }

    public final void setStarRating(Double value) {
        starRating = value;
    }

    public final void setStore(String value) {
        store = value;
    }
}
