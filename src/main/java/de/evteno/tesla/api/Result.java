/*
 * Holds a boxed Boolean result, so callers must handle null as well as true and false.
 */
package de.evteno.tesla.api;

public record Result(
        Boolean result
) {
}
