/*
 * Lists five repeat modes, with no behaviour attached to them.
 */
package com.lanteza.meter;

enum RepeatMode
{
    Once,
    OnlyOnce,
    Continuous,
    Stop,
    None
}
