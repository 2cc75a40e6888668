/*
 * Holds two doubles; of builds an instance and assigns both fields directly.
 */
package com.lanteza.meter;

final class PointPair
{
    double first;
    double second;

    static PointPair of(double first, double second)
    {
        PointPair pointPair = new PointPair();
        pointPair.first = first;
        pointPair.second = second;
        return pointPair;
    }
}
