package com.lannebex.aeris.model;

/**
 * Index data of a response item.
 */
public class IndiceData {
}
