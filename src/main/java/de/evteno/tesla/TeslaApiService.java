/*
 * Singleton that polls the vehicle list on one background thread, hands each detected change to a
 * consumer through STATE_CHANGE_INFO_QUEUE, and forwards TeslaApi commands to the live API. Each
 * cycle stores the latest basic info per vehicle, fetches full data for online vehicles, and
 * compares both against the previous values to decide whether to publish a StateChangeInfo.
 * INACTIVE_MAP implements a sleep window: once a parked, locked, non-charging vehicle is marked,
 * full-data requests are skipped between 3 and 20 minutes after the mark so the car can fall
 * asleep. Polling stays idle until startService is called.
 */
package de.evteno.tesla;

import de.evteno.tesla.api.FullVehicleData;
import de.evteno.tesla.api.VehicleData;
import de.evteno.tesla.api.VehiclesResponse;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TeslaApiService implements TeslaApi {




    /**
     * Logs under TeslaLiveApi's logger name, so level settings for that name govern this class
     * too.
     */
    private static final Logger LOGGER = Logger.getLogger(TeslaLiveApi.class.getName());

    private static TeslaApiService INSTANCE = null;
    /**
     * Synchronized lazy creation guarantees that only one instance, and so only one scheduled
     * polling task, exists.
     */
    public static synchronized TeslaApiService getInstance()
    {
        if(INSTANCE == null) {
            INSTANCE = new TeslaApiService();
        }
        return INSTANCE;
    }

    /**
     * Vehicle id to the instant it was marked for sleep; an entry persists until unmuteVehicle
     * removes it.
     */
    private final Map<String, Instant> INACTIVE_MAP = new ConcurrentHashMap<>();

    public void markVehicleInactive(final String id)
    {
        // An existing mark is kept, so repeated calls never push the sleep window later.
        if(! INACTIVE_MAP.containsKey(id))
        {
            var instant = Instant.now();
            INACTIVE_MAP.put(id, instant);
            LOGGER.log(Level.FINE, "vehicle " + id + " marked INACTIVE instant=" + instant);
            LOGGER.log(Level.FINE, "INACTIVE_MAP (2): " + INACTIVE_MAP);
        }
    }



    public void unmuteVehicle(final String id_s) {
        if(id_s == null) return;
        INACTIVE_MAP.remove(id_s);
        LOGGER.info("UNMUTED vehicle " + id_s);
    }

    /**
     * Muted only inside the window from 3 to 20 minutes after the mark: marked at t, a call at t+5
     * min returns true, at t+1 min or t+25 min false. An expired entry stays, so the window won't
     * restart until the vehicle is unmuted.
     */
    public boolean isMute(final String id_s)
    {
        var instant = INACTIVE_MAP.get(id_s);
        if(instant != null)
        {
            var now = Instant.now();
            return now.isBefore(instant.plus(20, ChronoUnit.MINUTES)) && now.isAfter(instant.plus(3, ChronoUnit.MINUTES));
        }
        return false;
    }

    /**
     * Latest info per vehicle id and when it was stored; read together by callStateChangeListeners
     * to build each StateChangeInfo.
     */
    private final ConcurrentHashMap<String, Instant> LAST_BASIC_VEHICLE_INFO_TS = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, BasicVehicleInfo> LAST_BASIC_VEHICLE_INFO = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, Instant> LAST_EXTENDED_VEHICLE_INFO_TS = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ExtendedVehicleInfo> LAST_EXTENDED_VEHICLE_INFO = new ConcurrentHashMap<>();

    /**
     * Field initializers run before this body, so teslaApi, the maps and the queue exist before
     * the task is scheduled.
     */
    private TeslaApiService() {
        Runnable task = () -> {
            Instant startTime;
            Instant endTime;
            try {
                // While paused the task still fires on schedule but does no work.
                if (!PAUSED.get()) {
                    startTime = Instant.now();
                    VehiclesResponse vehicles = getVehicles();
                    endTime = Instant.now();
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.INFO, "getVehicles took: " + Duration.between(startTime, endTime) + ", data: " + vehicles);
                    }

                    List<VehicleData> vehicleDataList = vehicles.response();
                    for (VehicleData vehicleData : vehicleDataList) {
                        boolean stateChange = false;
                        {

                            var basicVehicleInfo = VehicleInfo.ofVehicleData(vehicleData);
                            String id = basicVehicleInfo.id();
                            String state = basicVehicleInfo.state();
                            String vehicleName = basicVehicleInfo.vehicleName();
                            // put returns the previous value, which is null the first time a
                            // vehicle is seen, so its first poll always counts as a change.
                            var oldBasicVehicleInfo = LAST_BASIC_VEHICLE_INFO.put(id, basicVehicleInfo);
                            LAST_BASIC_VEHICLE_INFO_TS.put(id, Instant.now());
                            if (!basicVehicleInfo.equals(oldBasicVehicleInfo)) {
                                stateChange = true;
                                // Any change in id, name or state clears a pending sleep mark.
                                unmuteVehicle(id);
                                // state has changed => update the info
                                LOGGER.log(Level.INFO, "basic state change detected");
                            }


                            // Case-sensitive match; for asleep, offline or updating vehicles the
                            // extended info from an earlier poll stays stored and is reused in
                            // notifications.
                            if (state.equals(TeslaApiDefines.TESLA_STATE.online.name())) {
                                startTime = Instant.now();
                                FullVehicleData fullVehicleData = getFullVehicleData(id);
                                endTime = Instant.now();
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.INFO, "getFullVehicleData from " + vehicleName + " took: " + Duration.between(startTime, endTime) + ", fullVehicleData: " + fullVehicleData);
                                }
                                // Runs before listeners are called; a notification later in this
                                // cycle unmutes the vehicle again, cancelling a mark just set
                                // here.
                                this.handleSleepTry(vehicleData, fullVehicleData);

                                // Null, for example while the vehicle is muted, leaves the stored
                                // extended info untouched; continue skips the notification check
                                // below, so it is done here first.
                                if(fullVehicleData == null)
                                {
                                    if(stateChange) { callStateChangeListeners(id); }
                                    continue;
                                }

                                var extendedVehicleInfo = VehicleInfo.ofFullVehicleData(fullVehicleData);
                                var oldExtendedVehicleInfo = LAST_EXTENDED_VEHICLE_INFO.put(id, extendedVehicleInfo);
                                LAST_EXTENDED_VEHICLE_INFO_TS.put(id, Instant.now());
                                if (!extendedVehicleInfo.equals(oldExtendedVehicleInfo))
                                {
                                    stateChange = true;
                                    LOGGER.log(Level.INFO, "extended state change detected");
                                }
                            }
                            if (stateChange) {
                                callStateChangeListeners(id);
                            }
                        }
                    }

                }
            }
            catch (RuntimeException | InterruptedException e)
            {
                LOGGER.log(Level.INFO, e.getMessage());
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }

        };
        // First run after 2 seconds, then every 15; with one thread runs never overlap, and a run
        // blocked on the queue delays the next.
        executor.scheduleAtFixedRate(task, 2, 15, TimeUnit.SECONDS);
    }

    /**
     * put blocks until a consumer takes the item, so without a reader polling stalls at the first
     * change.
     */
    public final SynchronousQueue<StateChangeInfo> STATE_CHANGE_INFO_QUEUE = new SynchronousQueue<>();
    private void callStateChangeListeners(String id) throws InterruptedException {
        // Publishing any change clears the sleep mark, so a vehicle showing activity is polled
        // fully again.
        unmuteVehicle(id);
        var basicVehicleInfo = LAST_BASIC_VEHICLE_INFO.get(id);
        var basicVehicleInfoTimestamp = LAST_BASIC_VEHICLE_INFO_TS.get(id);

        var extendedVehicleInfo = LAST_EXTENDED_VEHICLE_INFO.get(id);
        var extendedVehicleInfoTimestamp = LAST_EXTENDED_VEHICLE_INFO_TS.get(id);

        // Published when at least one of the two infos is known; the other fields may be null.
        if(basicVehicleInfo !=null || extendedVehicleInfo != null) {
            var stateChangeInfo = new StateChangeInfo(basicVehicleInfoTimestamp, basicVehicleInfo, extendedVehicleInfoTimestamp, extendedVehicleInfo);
            this.STATE_CHANGE_INFO_QUEUE.put(stateChangeInfo);
        }
    }

    /**
     * Marks the vehicle for sleep when it is online, parked, locked and not charging, and
     * otherwise clears its mark; with null data it changes nothing, which keeps the mark while
     * muted.
     */
    private void handleSleepTry(VehicleData vehicleData, FullVehicleData fullVehicleData) {
        if(vehicleData == null || fullVehicleData == null)
        {
            return;
        }

        var currentDataState = vehicleData.state();
        var id = vehicleData.id_s();
        var vehicleName = vehicleData.display_name();

        boolean tryToSleep = false;

        if(currentDataState.equals(TeslaApiDefines.TESLA_STATE.online.name())) {
// if vehicle is locked, parked and not charging, allow it to go to sleep
            Boolean locked = fullVehicleData.vehicle_state().locked();
            String shiftState = fullVehicleData.drive_state().shift_state();
            // A missing shift state counts as parked.
            boolean shiftState_P = shiftState == null || shiftState.equals("P");
            LOGGER.log(Level.FINE, "locked: " + locked);
            LOGGER.log(Level.FINE, "shiftStateParked: " + shiftState_P);
            // Compared ignoring case against "Charging"; other charge states allow sleep.
            var charging = fullVehicleData.charge_state().charging_state().equalsIgnoreCase(TeslaApiDefines.CHARGE_STATE.Charging.name());

            if (shiftState_P && locked && !charging) {
                tryToSleep = true;
                LOGGER.log(Level.FINE, "INACTIVE_MAP (1): " + INACTIVE_MAP);
                // not already tried to sleep
                if(! INACTIVE_MAP.containsKey(id)) {
                    LOGGER.log(Level.INFO, "Vehicle is parked and locked => try to let car fall asleep: " + id + " (" + vehicleName + ") at " + Instant.now());
                    markVehicleInactive(id);
                }
            }
        }
        // Any vehicle not meeting all sleep conditions, including one not online, loses its mark.
        if(! tryToSleep) {
            LOGGER.log(Level.FINE, "removing car " + id + " (" + vehicleName + ") from try to fall asleep list");
            unmuteVehicle(id);
        }

    }


    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Starts true, so the scheduled task does nothing until startService.
     */
    private static final AtomicBoolean PAUSED = new AtomicBoolean(true);
    private final TeslaApi teslaApi = TeslaApi.getLiveApi();

    public void startService()
    {
        PAUSED.set(false);
    }

    public void pauseService()
    {
        PAUSED.set(true);
    }

    public void endService()
    {
        // Interrupts a run blocked on the queue; because the executor is static, polling for the
        // singleton does not resume afterwards.
        executor.shutdownNow();
    }

    @Override
    public Boolean startCharge(String id_s) {
        return teslaApi.startCharge(id_s);
    }

    @Override
    public Boolean stopCharge(String id_s) {
        return teslaApi.stopCharge(id_s);
    }

    @Override
    public Boolean setChargeLimit(String id_s, int chargeLimit) {
        return teslaApi.setChargeLimit(id_s, chargeLimit);
    }

    @Override
    public Boolean wakeUp(String id_s) {
        // Unmuting first means full data is fetched normally after a wake request.
        unmuteVehicle(id_s);
        return teslaApi.wakeUp(id_s);
    }

    @Override
    public FullVehicleData getFullVehicleData(String id) {
        // Inside the sleep window no request is sent, and null is returned instead.
        if(isMute(id)) {
            LOGGER.info("car " + id + " is muted!");
            return null;
        }
        return teslaApi.getFullVehicleData(id);
    }

    @Override
    public VehiclesResponse getVehicles() {
        return teslaApi.getVehicles();
    }

    @Override
    public void refreshToken() {
        teslaApi.refreshToken();
    }
}
