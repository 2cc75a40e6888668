/*
 * Lazily decodes image bytes, or a URL-safe Base64 string, into a Bitmap and keeps it. It then
 * keeps one Drawable per requested size made from that Bitmap, so each successful decode and each
 * size conversion happens once.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.SparseArray;

import androidx.annotation.Nullable;

final class BitmapHolder {
  @Nullable
  private final String cacheKey;
  @Nullable
  private String encodedBitmap;
  @Nullable
  private byte[] bitmapBytes;
  private Bitmap bitmap;

  private SparseArray<Drawable> drawableCache;

  BitmapHolder(@Nullable byte[] bitmapBytes, @Nullable String cacheKey) {
    this.bitmapBytes = bitmapBytes;
    this.cacheKey = cacheKey;
  }

  @Nullable
  Bitmap getBitmap() {
    // A null result from decoding leaves bitmap null, so the next call tries to decode again.
    if (this.bitmap == null) {
      if (this.bitmapBytes != null) {
        this.bitmap = AppUtils.decodeBitmap(this.bitmapBytes);
      }
      else if (this.encodedBitmap != null) {
        this.bitmapBytes = Base64.decode(this.encodedBitmap, Base64.URL_SAFE);
        if (this.bitmapBytes != null) {
          this.bitmap = AppUtils.decodeBitmap(this.bitmapBytes);
        }
      }
    }
    return this.bitmap;
  }

  @Nullable
  Drawable getDrawable(int size) {
    if (this.drawableCache == null) {
      this.drawableCache = new SparseArray<>();
    }
    // The size is the SparseArray key. When no bitmap can be decoded this returns null and caches
    // nothing.
    Drawable result = this.drawableCache.get(size);
    if (result == null) {
      Bitmap bitmap = getBitmap();
      if (bitmap != null) {
        result = AppUtils.toDrawable(bitmap, size);
        this.drawableCache.put(size, result);
      }
    }
    return result;
  }

}
