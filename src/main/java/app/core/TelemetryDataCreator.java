/*
 * Rebuilds TelemetryData from a SafeParcel-encoded Parcel. Field 1 is an int version and field 2 a
 * typed list decoded one element at a time with MethodInvocation.CREATOR; other ids are skipped.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class TelemetryDataCreator implements Parcelable.Creator {


   @Override
   public final Object createFromParcel(Parcel p) {
      int end = SafeParcelReader.validateObjectHeader(p);
      int version = 0;
      // If field 2 is absent the list stays null rather than empty, and a missing field 1 leaves
      // version at 0.
      ArrayList invocations = null;
      while(p.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(p);
         switch(SafeParcelReader.getFieldId(header)) {
            case 1: {
               version = SafeParcelReader.readInt(p, header);
               break;
            }
            case 2: {
               invocations = SafeParcelReader.createTypedList(p, header, MethodInvocation.CREATOR);
               break;
            }
            default: {
               SafeParcelReader.skipUnknownField(p, header);
            }
         }
      }
      // Throws unless reading stopped exactly at the object's end.
      SafeParcelReader.ensureAtEnd(p, end);
      return new TelemetryData(version, invocations);
   }

   @Override
   public final Object[] newArray(int size) {
      return new TelemetryData[size];
   }
}
