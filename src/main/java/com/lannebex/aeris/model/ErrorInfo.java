/*
 * Code and description of an error carried in a failed reply envelope.
 */
package com.lannebex.aeris.model;

public class ErrorInfo {
    public String code;
    public String description;
}
