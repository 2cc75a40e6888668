/*
 * Wraps a HashSet of RunField values as a membership set. Adding a value twice keeps one copy, and
 * order is not kept.
 */
package com.lanteza.meter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class OptionSet {
    private final Set<RunField> options;

    OptionSet() {
        options = new HashSet<>();
    }

    static OptionSet of(RunField runField) {
        OptionSet set = new OptionSet();
        set.add(runField);
        return set;
    }

    /**
     * Adds each value in turn, which matches addAll; an empty argument list gives an empty set.
     */
    static OptionSet ofAll(RunField... values) {
        OptionSet set = new OptionSet();
        for (RunField value : values) {
            set.add(value);
        }
        return set;
    }

    void add(RunField runField) {
        options.add(runField);
    }

    void addAll(RunField... values) {
        Collections.addAll(options, values);
    }

    boolean contains(RunField runField) {
        return options.contains(runField);
    }
}
