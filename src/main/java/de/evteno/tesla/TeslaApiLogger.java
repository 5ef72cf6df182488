/*
 * Console loop that starts the polling service, prints each state change it publishes, and ends
 * the service once any input is typed.
 */
package de.evteno.tesla;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TeslaApiLogger {
    public static void main(String[] args) throws IOException, InterruptedException {
        var tas = TeslaApiService.getInstance();
        tas.startService();
        while(System.in.available() == 0)
        {
            // The one-second timeout lets the loop recheck standard input; each poll also releases
            // the service thread blocked on put.
            StateChangeInfo stateChangeInfo = tas.STATE_CHANGE_INFO_QUEUE.poll(1, TimeUnit.SECONDS);
            if(stateChangeInfo != null) {
                System.out.println(stateChangeInfo);
            }

        }
        tas.endService();

    }
}
