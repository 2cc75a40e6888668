/*
 * Deprecated final adapter that adds nothing to AdapterBase's behaviour.
 */
package ads.mediation;

import ads.AdapterBase;

@Deprecated
public final class DeprecatedMediationAdapter extends AdapterBase {

}
