package com.ralrevio.crux.fit;

/**
 * Device info contract: index, descriptor, time, and manufacturer and device type, each as an int
 * code and as a nullable value.
 */
public interface ICruxFitDeviceInfoMesg extends ICruxFitMesg {

    Short getDeviceIndex();

    String getDescriptor();

    Long getTimeMs();

    int getManufacturerCode();

    Integer getManufacturer();

    int getAntPlusDeviceTypeCode();

    Short getAntplusDeviceType();
}
