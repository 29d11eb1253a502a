package net.dortenex.myfamily.services;

/**
 * The run chosen by the booster setting: a high-accuracy fix and a 200 m exit fence around it, so
 * leaving the spot starts another run at once.
 */
public class LocationTimerBoosterService extends LocationTimerService {

    @Override
    protected boolean isBooster() {
        return true;
    }
}
