/*
 * Defines the colour values, each with a fixed integer id. fromId maps an id back to its value
 * through a lookup table that the static block fills once, when the class loads. The getter
 * methods, including the Alt variants, return the same constants as the plain ones.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Colour
{
    None(0),

    Red(1),

    Orange(2),


    Yellow(3),


    Green(4),


    Blue(5),


    Purple(6),


    White(7),


    Black(8),


    BlackOrWhite(9);

    private final int id;
    Colour(int value) {
        id = value;
    }

    int getId() {
        return id;
    }

    static Colour getPurple()
    {
        return Purple;
    }

    static Colour getRed()
    {
        return Red;
    }

    static Colour getGreen()
    {
        return Green;
    }

    static Colour getGreenAlt()
    {
        return Green;
    }

    static Colour getRedAlt()
    {
        return Red;
    }

    static Colour getPurpleAlt()
    {
        return Purple;
    }

    static Colour getOrange()
    {
        return Orange;
    }

    static Colour getBlue()
    {
        return Blue;
    }

    static Colour getBlackOrWhite()
    {
        return BlackOrWhite;
    }

    private final static SparseArray<Colour> idLookup = new SparseArray<Colour>();

    static {
        for (Colour value : EnumSet.allOf(Colour.class)) {
            // Only the first value declared with a given id is kept, so if two values ever shared
            // an id, fromId would return the earlier one. An unknown id gives null.
            if (idLookup.get(value.getId()) == null) idLookup.put(value.getId(), value);
        }
    }

    static Colour fromId(int id) {
        return idLookup.get(id);
    }

}
