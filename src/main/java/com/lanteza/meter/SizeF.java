/*
 * Holds a mutable float width and height, built only through the static factories.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

final class SizeF
{
    private SizeF()
    {}

    static SizeF create()
    {
        SizeF result = new SizeF();
        return result;
    }

    static SizeF of(float width, float height)
    {
        SizeF result = create();
        result.width = width;
        result.height = height;
        return result;
    }

    static SizeF ofDrawable(Drawable drawable)
    {
        // A drawable with no intrinsic size reports -1, which is kept as it is.
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        SizeF result = SizeF.of(width,height);
        return result;
    }

    static SizeF zero()
    {
        SizeF result = SizeF.of(0,0);
        return result;
    }

    void expand(float width, float height)
    {
        // Each dimension grows by twice the amount given, so expand(3, 4) on 10 by 20 gives 16 by
        // 28.
        this.width +=(width+ width);
        this.height+=(height+ height);
    }

    float height;
    float width;
}
