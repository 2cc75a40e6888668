/*
 * Passes an activity and promo stage unchanged to its ActivityWeakHolder base.
 */
package com.lanteza.meter;

import android.app.Activity;

final class ActivityDelegateImpl extends ActivityWeakHolder
{
    ActivityDelegateImpl(Activity activity, PromoStage promoStage)
    {
        super(activity, promoStage);
    }
}
