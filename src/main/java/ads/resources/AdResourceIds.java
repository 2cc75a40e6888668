/*
 * Three fixed integer resource identifiers, inlined into callers as compile-time constants.
 */
package ads.resources;

public final class AdResourceIds {

    public static final int firstId =  2131296258;
    public static final int secondId = 2131296303;
    public static final int thirdId =  2131296316;
}
