/*
 * Plain holder for two doubles kept in package-visible mutable fields.
 */
package com.brivotec.brivotec;

class DoublePair {
    double first;
    double second;

    public DoublePair(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
