/*
 * Maps app-level text field kinds to android.text.InputType bit flags for input views. getFlags
 * combines a class constant with variation and flag bits. Numeric kinds add the signed and decimal
 * flags as needed, and text kinds add a variation. Text has no case of its own and falls through
 * to the plain text class.
 */
package com.lanteza.meter;

enum InputType {

    Title,
    Integer,
    SignedInteger,
    Float,
    SignedFloat,
    ShortMessage,
    LongMessage,
    EmailAddress,
    EmailSubject,
    PersonName,
    Password,
    Initials,
    URL,
    Text;

    /**
     * Each call computes the value fresh from the switch; the result is a bitwise OR, so
     * SignedFloat, for example, carries the number class plus both the signed and decimal flags.
     */
    int getFlags() {
        int flags;
        switch (this) {
            case Title:
                // Title and Initials set only a capitalization flag, with no class constant ORed
                // in.
                flags = android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case Integer:
                flags = android.text.InputType.TYPE_CLASS_NUMBER;
                break;
            case SignedInteger:
                flags = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case Float:
                flags = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case SignedFloat:
                flags = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case PersonName:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                break;
            case Password:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case EmailAddress:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case EmailSubject:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT;
                break;
            case URL:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case ShortMessage:
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
                break;
            case LongMessage:
                // LongMessage is the only kind that allows multiple lines, and it also capitalizes
                // sentences.
                flags = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case Initials:
                flags = android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            default:
                // Only Text reaches this branch, since every other constant has its own case.
                flags = android.text.InputType.TYPE_CLASS_TEXT;
                break;
        }
        return flags;
    }

}
