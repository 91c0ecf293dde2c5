package com.brivotec.brivotec;

/**
 * This file contains a class that keeps track of the number of shots and timeouts
 */
public class ShotCounter {
    // keep track of total shots and hits
    private int hits;
    private int shots;
    private int timeouts;

    // process a detected hit
    protected void recordHit(boolean hit) {
        if (hit) {
            hits += 1;
            shots += 1;
        }
    }

    // get number of shots recorded
    protected int getShots() {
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
    protected int getHits() {
        return hits;
    }

    // record that a timeout occurred
    protected void recordTimeout(boolean timeOut) {
        if (timeOut) {
            timeouts += 1;
        }
    }

    // reset timeouts
    protected void resetTimeouts() {
        timeouts = 0;
    }

    // get number of timeouts since last reset
    protected int getTimeouts() {
        return timeouts;
    }

}
