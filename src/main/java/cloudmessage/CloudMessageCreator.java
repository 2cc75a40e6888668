/*
 * Rebuilds a CloudMessage from a Parcel in safe-parcel layout. It validates the object header,
 * walks field by field up to the object's end, keeps field 1 as the wrapped Intent and skips all
 * others. It then checks that reading stopped exactly at the end.
 */
package cloudmessage;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CloudMessageCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when field 1 is absent, and the CloudMessage then wraps null.
        Intent intent = null;
        // The returned value is the end position of the object, which the loop compares with
        // dataPosition.
        int size = SafeParcelReader.validateObjectHeader(parcel);

        while (parcel.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(parcel);
            int field  = SafeParcelReader.getFieldId(header);

            if (field != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, size);
        return new CloudMessage(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CloudMessage[size];
    }
}
