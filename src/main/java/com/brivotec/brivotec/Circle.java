/*
 * Pairs a center point with a radius to describe one circle.
 */
package com.brivotec.brivotec;

class Circle {
    DoublePair center;
    double radius;

    public Circle(DoublePair center, double radius) {
        this.center = center;
        this.radius = radius;
    }
}
