package com.ralrevio.crux.fit;

/**
 * Empty contract for file id messages; declares no members and does not extend ICruxFitMesg.
 */
public interface ICruxFitFileIdMesg {
}
