package com.brivotec.brivotec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds the smallest circle enclosing all shot positions, using Welzl's recursion.
 */
public class CircleFitter {

    // Helper to check if a point lies inside the circle; one on it counts despite rounding
    private static boolean isInside(Circle c, DoublePair p) {
        double dx = c.center.first - p.first;
        double dy = c.center.second - p.second;
        return (dx * dx + dy * dy) <= c.radius * c.radius + 1e-6;
    }

    // Shuffle then start recursion (Welzl's algorithm)
    private static Circle fitMinCircleShuffled(List<DoublePair> input) {
        // This shuffles the caller's list in place.
        Collections.shuffle(input); // randomize order to ensure expected O(n) time
        return minCircleRecursive(input, new ArrayList<>());
    }

    public static double computeDiameter(ArrayList<ShotRecord> shots) {
        // Fewer than two shots returns -1 as a no-group value.
        if (shots == null || shots.size() < 2) return -1.0;
        List<DoublePair> points = new ArrayList<>();
        for (ShotRecord sr : shots) {
            float x = sr.getPosition().x;
            float y = sr.getPosition().y;
            points.add(new DoublePair(x, y)); // convert float to double
        }
        Circle result = fitMinCircleShuffled(points);
        // Example: two shots 6 pixels apart give radius 3 and diameter 6.
        return result.radius * 2; // return diameter
    }

     // Returns exact circle for 0, 1, 2, or 3 boundary points
    private static Circle circleFromPoints(List<DoublePair> boundary) {
        if (boundary.isEmpty()) {
            return new Circle(new DoublePair(0, 0), 0);
        }
        if (boundary.size() == 1) {
            return new Circle(boundary.get(0), 0);
        }
        if (boundary.size() == 2) {
            DoublePair a = boundary.get(0), b = boundary.get(1);
            double cx = (a.first + b.first) / 2.0;
            double cy = (a.second + b.second) / 2.0;
            double r = Math.sqrt(Math.pow(a.first - b.first, 2) + Math.pow(a.second - b.second, 2)) / 2.0;
            return new Circle(new DoublePair(cx, cy), r);
        }

        // Circle through 3 points: each in format (px, py)
        DoublePair a = boundary.get(0), b = boundary.get(1), c = boundary.get(2);

        // Offsets relative to A
        double bx = b.first - a.first;
        double by = b.second - a.second;
        double cx = c.first - a.first;
        double cy = c.second - a.second;

        // Dot product terms
        double bd = (b.first + a.first) * bx + (b.second + a.second) * by;
        double cd = (c.first + a.first) * cx + (c.second + a.second) * cy;

        // A zero determinant means the three points lie on one line.
        double d = 2 * ((c.second - b.second) * bx - (c.first - b.first) * by); // determinant
        if (d == 0) {
            // Colinear points: degenerate case; the circle on the two farthest apart holds all three
            Circle best = circleFromPoints(Arrays.asList(a, b));
            Circle ac = circleFromPoints(Arrays.asList(a, c));
            Circle bc = circleFromPoints(Arrays.asList(b, c));
            if (ac.radius > best.radius) best = ac;
            if (bc.radius > best.radius) best = bc;
            return best;
        }

        double ux = (cy * bd - by * cd) / d;
        double uy = (bx * cd - cx * bd) / d;

        double r = Math.sqrt(Math.pow(ux - a.first, 2) + Math.pow(uy - a.second, 2));
        return new Circle(new DoublePair(ux, uy), r);
    }

    // Recursive Welzl's algorithm
    private static Circle minCircleRecursive(List<DoublePair> input, List<DoublePair> boundary) {
        // Base case: all points processed or boundary has 3 points
        if (input.isEmpty() || boundary.size() == 3) {
            return circleFromPoints(boundary);
        }
        // Select last point
        DoublePair p = input.remove(input.size() - 1);
        // Try circle without this point
        Circle d = minCircleRecursive(new ArrayList<>(input), new ArrayList<>(boundary));

        if (isInside(d, p)) {
            return d;
        }

        // Otherwise, point must be on boundary
        boundary.add(p);
        return minCircleRecursive(new ArrayList<>(input), boundary);
    }
}
