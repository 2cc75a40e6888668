/*
 * A mutable index and amount pair, both set to -1 until assigned.
 */
package com.lanteza.meter;

final class Sample2 {
    Sample2() {
        index = -1;
        amount = -1.0;
    }

    int index;
    double amount;
}
