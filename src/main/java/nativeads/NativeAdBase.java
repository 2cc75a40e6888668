/*
 * Deprecated empty abstract base class with no members of its own.
 */
package nativeads;

@Deprecated
public abstract class NativeAdBase {
}
