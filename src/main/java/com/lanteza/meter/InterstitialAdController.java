/*
 * Steps through a list of interstitial ads supplied by the base holder and fires
 * "AdInterstitialDoneNotification" once nothing is left to show. Ads are skipped outright when the
 * ticket is unusable, when MeterApplication holds a pending URI or callback, or when there are no
 * items. show walks the list, and the done notification is posted after a delay through a reused
 * DelayedRunner.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.util.ArrayList;

final class InterstitialAdController
    extends ActivityWeakHolder
{
    
    private boolean adRequested;
    private DelayedRunner notifier;
    private boolean skipAds;
    private ArrayList<SidePane> ads;
    
    InterstitialAdController(Activity activity, PromoStage stage) {
        super(activity, stage);
        skipAds = Ticket.isUsable() == false;
        if (skipAds == false) {
            if (MeterApplication.getPendingUri() != null
                || MeterApplication.getPendingCallback() != null) {
                skipAds = true;
            }
        }
        if (skipAds == false) {
            ads = getItems();
            if (AppUtils.isEmpty(ads)) {
                skipAds = true;
            }
        }
    }
    
    private void showNextAd() {
        // Each ad is given an owner. The first ad whose back is enabled stays at the head and ends
        // the walk, while the ones before it are detached and removed. The ad request is logged
        // only once per controller.
        while (AppUtils.isNotEmpty(ads)) {
            if (adRequested == false){
                AppLog.log("AdManagerInterstitial adRequest");
                TapstreamHelper.logEvent("ad-request");
                adRequested = true;
            }
            final SidePane ad = ads.get(0);
            ad.setOwner(new SidePane.Owner() {
            });
            if (ad.isBackEnabled()) {
                break;
            }
            ad.setOwner(null);
            ads.remove(0);
        }
        if (AppUtils.isEmpty(ads)) {
            skipAds = true;
        }
        notifyIfDone();
    }
    
    private void notifyIfDone() {
        if (skipAds) {
            if (notifier == null) {
                notifier = new DelayedRunner();
            }
            notifier.postDelayed(1.0, new DelayedRunner.Callback() {
                @Override
                void invoke(Object object) {
                    NotificationCenter.fire("AdInterstitialDoneNotification");
                }
            });
        }
    }
    
    void show() {
        showNextAd();
    }
    
    boolean isSkipped() {
        return skipAds;
    }
    
}
