package ant.platform;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * An ANT related service, identified by its package id.
 *
 */
@SuppressWarnings("unused")
public class AntStore {

    private final String name;

    private final String storeId;

    /**
     * Create an new instance of {@link AntStore}.
     *
     * @param name    friendly name.
     * @param storeId package id (must be non-null).
     */
    AntStore(String name, String storeId) {
        this.name = name;
        // Only storeId is checked for null; name is stored as given.
        if (storeId == null) {
            throw new IllegalArgumentException("Must provide Store ID");
        }
        this.storeId = storeId;
    }

    /** @return the friendly name  of this ANT service */
    public final String getName(@NonNull Context context) {
        // The context is not used; the stored name is returned unchanged.
        return name;
    }

    /** @return the package id of this ANT service  */
    public final String getStoreId() {
        return storeId;
    }


    /** @return a nullable String containing the version name for the app */
    @SuppressWarnings("WeakerAccess")
    public String getVersion(@NonNull Context context) {
     // Queries the package manager on every call, giving "<Not Installed>" when absent.
     return PackageUtils.getVersionName(context, storeId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (getClass() != o.getClass()) return false;

        AntStore antStore = (AntStore) o;
        return storeId.equals(antStore.storeId);
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (storeId != null ? storeId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Example: "ANT Service(com.dsi.ant.service.socket)".
        return new StringBuilder(name).append("(").append(storeId).append(")").toString();
    }

}
