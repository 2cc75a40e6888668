package ads.mediation;

import java.util.Date;
import java.util.Set;

/**
 * Contains a base set of request parameters which mediation ad network adapters may want to utilize when requesting an ad.
 */
@Deprecated
public interface AdRequestParams {


    /**
     * Gets the gender code of the request.
     */
    int getGenderCode();

    /**
     * Gets whether the ad request is in test mode.
     */
    @Deprecated
    boolean isTesting();

    /**
     * Gets the birthday of the request.
     */
    @Deprecated
    Date getBirthday();

    /**
     * Gets whether the application wants ads designated for families.
     */
    boolean isDesignedForFamilies();

    /**
     * Gets the set of keywords which describe the application requesting the ad.
     */
    Set<String> getContentKeywords();

    /**
     * Gets the type of the request.
     */
    @Deprecated
    int getRequestType();
}
