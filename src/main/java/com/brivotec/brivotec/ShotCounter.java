package com.brivotec.brivotec;

/**
 * This file contains a class that keeps track of the number of shots and timeouts
 */
public class ShotCounter {
    // keep track of hits, ghost shots and light losses
    private int hits;
    private int shots;
    private int timeouts;

    // process a detected hit
    protected void recordHit() {
        hits += 1;
    }

    // process a ghost shot (a detection that is never placed as a hit)
    protected void recordGhostShot(boolean shot) {
        if (shot) {
            shots += 1;
        }
    }

    // get number of ghost shots recorded
    protected int getShotCount() {
        return shots;
    }

    // set shots to zero
    protected void resetShots() {
        shots = 0;
    }

    // reset hit and shot counters
    protected void resetAll() {
        hits  = 0;
        shots = 0;
    }

    // get number of hits recorded
    protected int getHitCount() {
        return hits;
    }

    // record that the light was lost (a timeout of the detection)
    protected void recordLightLoss(boolean timeOut) {
        if (timeOut) {
            timeouts += 1;
        }
    }

    // reset timeouts
    protected void resetTimeouts() {
        timeouts = 0;
    }

    // get number of timeouts since last reset
    protected int getTimeoutCount() {
        return timeouts;
    }

}
