/*
 * Rebuilds a MethodInvocation from a SafeParcel-encoded Parcel. validateObjectHeader yields the
 * end position, and each field header before it is read and routed by field id 1 to 9 into a
 * local. Fields may come in any order, and a repeated id overwrites the earlier value. ensureAtEnd
 * checks that reading stopped exactly at that end before the constructor receives the values in
 * field-id order.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MethodInvocationCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel p) {
      // Fields absent from the parcel keep these defaults: 0 for the numbers, null for the
      // strings, and -1 for latencyMillis.
      String entryPoint = null;
      int end = SafeParcelReader.validateObjectHeader(p);
      int methodKey = 0;
      int resultCode = 0;
      long startMillis = 0L;
      long endMillis = 0L;
      String moduleName = null;
      int connectionCode = 0;
      int serviceId = 0;
      int latencyMillis = -1;
      while(p.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(p);
         switch(SafeParcelReader.getFieldId(header)) {
            case 1: {
               methodKey = SafeParcelReader.readInt(p, header);
               break;
            }
            case 2: {
               resultCode = SafeParcelReader.readInt(p, header);
               break;
            }
            case 3: {
               connectionCode = SafeParcelReader.readInt(p, header);
               break;
            }
            case 4: {
               startMillis = SafeParcelReader.readLong(p, header);
               break;
            }
            case 5: {
               endMillis = SafeParcelReader.readLong(p, header);
               break;
            }
            case 6: {
               moduleName = SafeParcelReader.createString(p, header);
               break;
            }
            case 7: {
               entryPoint = SafeParcelReader.createString(p, header);
               break;
            }
            case 8: {
               serviceId = SafeParcelReader.readInt(p, header);
               break;
            }
            case 9: {
               latencyMillis = SafeParcelReader.readInt(p, header);
               break;
            }
            default: {
               // Unknown ids are skipped using the size in their header, so extra fields do not
               // break parsing.
               SafeParcelReader.skipUnknownField(p, header);
            }
         }
      }
      SafeParcelReader.ensureAtEnd(p, end);
      return new MethodInvocation(methodKey, resultCode, connectionCode, startMillis, endMillis, moduleName, entryPoint, serviceId, latencyMillis);
   }

   @Override
   public final Object[] newArray(int size) {
      // Parcel uses this when reading arrays of this type; the new array starts with null slots.
      return new MethodInvocation[size];
   }
}
