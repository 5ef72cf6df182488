/*
 * Constant names matched against API state strings through name().
 */
package de.evteno.tesla;

public interface TeslaApiDefines {
    enum TESLA_STATE{
        asleep,online,offline,updating

    }

    enum CHARGE_STATE{
        Charging,Complete,Disconnected,Stopped,NoPower,Starting
    }
}
