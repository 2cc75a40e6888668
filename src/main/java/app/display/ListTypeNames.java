package app.display;

/**
 * Names of the element lists of a display configuration: 1 holds the sounds, 2 the strings.
 */
class ListTypeNames {

    static String nameOf(int listType) {
        switch (listType) {
            case 1:
                return "SOUNDS";
            case 2:
                return "STRINGS";
            default:
                // An unknown type still gets a readable name, such as LIST_TYPE_7, instead of
                // failing.
                return "LIST_TYPE_" + listType;
        }
    }
}
