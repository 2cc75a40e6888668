/*
 * Holds one settable PathHolderTarget reference; nothing here reads it.
 */
package com.lanteza.meter;

final class PathHolder {
    private PathHolderTarget target;

    abstract static class PathHolderTarget {
    }

    void setTarget(PathHolderTarget target) {
        this.target = target;
    }

}
