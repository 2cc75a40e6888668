package util;

/**
 * Times a request.
 */
public class Stopwatch {
}
