/*
 * Contract for an AntRx message: its data as boxed Byte array, plus developer fields.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitAntRxMesg extends ICruxFitMesg {

    Byte[] getData();

    //
    // CruxFit Fields
    //

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
