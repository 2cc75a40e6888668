/*
 * Stand-in for the Google Mobile Ads error object that the mediation listeners receive (AdError,
 * not in play-services-ads 19.0.1). No member of it is called.
 */
package ads;

/**
 * Empty here, unlike the Google Mobile Ads AdError, which carries a code, message and domain.
 */
public class AdError {
}
