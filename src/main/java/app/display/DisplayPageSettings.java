package app.display;

/**
 * Settings of a display page.
 */
public class DisplayPageSettings {
}
