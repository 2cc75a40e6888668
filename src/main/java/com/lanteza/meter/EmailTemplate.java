/*
 * Loads a named text template and fills its placeholder tokens by literal string replacement. The
 * constructor substitutes app-wide values such as display name, bundle name, language, locale, a
 * fixed "light" interface style and the server host. The setters then fill invitation-specific
 * tokens, and getText returns the text as it stands at that point.
 */
package com.lanteza.meter;

final class EmailTemplate {

    /**
     * Changed in place by each replacement; it holds the text with whatever tokens have not been
     * filled yet.
     */
    private String template;

    EmailTemplate(final String fileName) {
        template = AppUtils.loadTemplate(fileName);
        final String appDisplayName = AppUtils.getAppName();
        // The literal word "Genericmeter" in the template is treated like a display-name token.
        template = template.replace("Genericmeter", appDisplayName);
        template = template.replace("APP-DISPLAY-NAME", appDisplayName);
        final String appBundleNameLowercase = AppUtils.getAppBundleName().toLowerCase();
        template = template.replace("APP-BUNDLE-NAME-LOWERCASE", appBundleNameLowercase);
        final String supportedLanguage = LocaleHelper.getSupportedLanguage();
        template = template.replace("SUPPORTED-LANGUAGE", supportedLanguage);
        final String supportedLocaleLowercase = LocaleHelper.getSupportedLocaleString().toLowerCase();
        template = template.replace("SUPPORTED-LOCALE-LOWERCASE", supportedLocaleLowercase);
        final String userInterfaceStyle = "light";
        template = template.replace("USER-INTERFACE-STYLE", userInterfaceStyle);
        final String productHost = AppUtils.serverHost();
        template = template.replace("PRODUCT-HOST", productHost);
    }

    /**
     * String.replace swaps every occurrence, so the token disappears and a second call with the
     * same placeholder changes nothing; a null value makes replace throw NullPointerException.
     */
    private void replacePlaceholder(final String placeholder, final String value) {
        template = template.replace(placeholder, value);
    }

    void setInvitationLang(final String value) {
        replacePlaceholder("INVITATION-LANG", value);
    }

    void setInvitationNameOrEmail(final String value) {
        replacePlaceholder("INVITATION-NAME-OR-EMAIL", value);
    }

    void setInvitationPictureUrl(final String value) {
        replacePlaceholder("INVITATION-PICTURE-URL", value);
    }

    void setInvitationUrl(final String value) {
        replacePlaceholder("INVITATION-URL", value);
    }

    void setMyNameOrEmail(final String myNameOrEmail) {
        replacePlaceholder("MY-NAME-OR-EMAIL", myNameOrEmail);
    }

    /**
     * Sets that availability token to the text false.
     */
    void disableSignInWithApple() {
        replacePlaceholder("SIGN-IN-WITH-APPLE-AVAILABLE", "false");
    }

    String getText() {
        return template;
    }

}
