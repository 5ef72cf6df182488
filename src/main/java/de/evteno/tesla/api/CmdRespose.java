/*
 * Wrapper whose single response component nests a Result carrying the command's success flag.
 */
package de.evteno.tesla.api;

public record CmdRespose(
        Result response
) {
}
