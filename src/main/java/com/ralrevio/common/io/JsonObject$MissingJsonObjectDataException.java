/*
 * A checked exception type that adds no state or behavior to Exception.
 */
package com.ralrevio.common.io;

public class JsonObject$MissingJsonObjectDataException extends Exception {
}
