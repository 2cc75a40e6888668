/*
 * An EventListener with no members, so it adds no behaviour.
 */
package com.lanteza.meter;

class NoOpListener implements java.util.EventListener {
}
