package com.lannebex.aeris.model;

/**
 * Position of a storm cell in an observation.
 */
public class CellPosition {
}
