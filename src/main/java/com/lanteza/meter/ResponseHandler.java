package com.lanteza.meter;

/** Handler for a response. */
interface ResponseHandler {
    /**
     * Receives the decoded response once a request finishes.
     */
    void handle(JsonEncoder response);
}
