/*
 * Stores name/value pairs as two parallel lists that add keeps at equal length.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class StringPairList
{
    private final ArrayList<String> names;
    private final ArrayList<String> values;

    StringPairList() {
        this.names = new ArrayList<String>();
        this.values = new ArrayList<String>();
    }

    void add(final String name, final String value) {
        String str = name;
        // A null or empty name is stored as a single space; the value is stored as given, even
        // when null.
        if (name == null || name.length() == 0) {
            str = " ";
        }

        this.names.add(str);
        this.values.add(value);
    }

    ArrayList<String> getNames() { return this.names; }
    ArrayList<String> getValues() { return this.values; }
}
