/*
 * A single hook through which a controller drops its view state on a section switch.
 */
package eu.beltelix.myava.javafx;

/**
 * A controller that drops its view state when the main window switches sections.
 */
public interface Cleanable {

    void clean();
}
