/*
 * Names four promotion stages; the constants carry no values or behavior.
 */
package com.lanteza.meter;

enum PromoStage {
    None,
    Launch,
    Done,
    Banner;
}
