/*
 * Describes one target zone, with its bounds, target type, scale and distance, and holds the
 * static helpers that build and search lists of zones. createTargets turns a flat coordinate array
 * into zones in three steps whose order matters: parseTargets makes one zone per group of four
 * values, sortByLeft orders them left to right, and assignIndices numbers them by that order.
 * findAt and findClosest resolve a touch point to a zone and rely on that left-to-right order when
 * choosing between targets in the same row. getHitZone classifies a point by sampling a template
 * bitmap.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZoneInfo
{

    private double distance;
    private double scale;
    private String label;

    private AppSettings.TargetType targetType;
    /**
     * Position in the left-to-right order set by assignIndices, zero until then; hasMatchingShot
     * compares it with a shot's ring index.
     */
    private int index;
    private Rect bounds;


    /**
     * Scale is derived from bounds and resolution first, so the stored distance is the distance
     * scale multiplied by that scale.
     */
    public ZoneInfo(AppSettings.TargetType targetType, Rect bounds, double resolution, double distanceScale)
    {
        this.targetType = targetType;
        this.bounds = bounds;
        initScale(resolution);
        setDistance(scale * distanceScale);
    }

    // Classifies a point by the colour of the zone template pixel under it; -1 if outside
    protected static int getHitZone(Context context, ZoneInfo zone, PointF position)
    {
        Point point = new Point();
        point.x = (int) position.x;
        point.y = (int) position.y;
        int result = -1;
        if (zone != null && zone.getBounds() != null)
        {
            Rect rect = zone.getBounds();
            int rectWidth = rect.right - rect.left;
            int rectHeight = rect.bottom - rect.top;
            point.x -= rect.left;
            point.y -= rect.top;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_b3uspsa_z);
            if (bitmap == null)
                return -1;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The template is decoded again on every call, and the offset into the zone is
            // rescaled from the zone's size to the bitmap's size: 20 px into a 100 px wide zone
            // maps to column 100 of a 500 px wide bitmap.
            point.x = point.x * width / rectWidth;
            point.y = point.y * height / rectHeight;
            // The strict comparisons leave out row and column 0 as well as points past the bitmap,
            // and all of these keep -1.
            if (point.x > 0 && point.x < width && point.y > 0 && point.y < height)
            {
                int pixel = bitmap.getPixel(point.x, point.y);
                boolean red = Color.red(pixel) > 128;
                boolean green = Color.green(pixel) > 128;
                boolean blue = Color.blue(pixel) > 128;
                // A channel counts as on above 128. Pure red splits at one fifth of the bitmap
                // height into 0 above and 1 below, green gives 2, blue 3 and black 4, and any
                // other mix stays -1.
                if (red && !green && !blue)
                    result = point.y < height / 5 ? 0 : 1;
                else if (!red && green && !blue)
                    result = 2;
                else if (!red && !green && blue)
                    result = 3;
                else if (!red && !green && !blue)
                    result = 4;
            }
        }
        return result;
    }

    private static int getBoundsLeft(ZoneInfo zone)
    {
        return zone.bounds.left;
    }


    static PointF getCenterOfRect(Rect rect)
    {
        RectF rectF = new RectF();
        rectF.top = rect.top;
        rectF.left = rect.left;
        rectF.right = rect.right;
        rectF.bottom = rect.bottom;
        return getAimPoint(rectF);
    }

    /**
     * The aim point is the horizontal middle, 34/75 of the height down from the top; for a 75 px
     * tall rect at top 0 it is 34 px down.
     */
    static PointF getAimPoint(RectF rect)
    {
        PointF aimPoint = new PointF();
        aimPoint.x = rect.left + rect.width() / 2;
        aimPoint.y = rect.top + 34 * rect.height() / 75;
        return aimPoint;
    }

    /**
     * Returns three fifths of the value, truncated by integer division: 100 gives 60, and 101
     * gives 60 as well.
     */
    static int scaleHeight(int initialValue)
    {
        return 45 * initialValue / 75;
    }

    private void setDistance(double distance)
    {
        this.distance = distance;
    }

    private void initScale(double resolution)
    {
        // B3 targets get 750 over the bounds height times resolution, rounded to a whole number,
        // so height 150 at resolution 1 gives 5. Other types use 1. The constructor multiplies the
        // distance scale by this value.
        scale = (targetType == AppSettings.TargetType.targetB3) ? Math.round(750 / (bounds.height() * resolution)) : 1.0;
        label = null;
    }

    protected static ZoneInfo findAt(Point position, ArrayList<ZoneInfo> regions)
    {
        // A null position or list gives null; otherwise the integer point is searched as a float
        // point.
        if (position == null || regions == null)
            return null;

        PointF positionF = new PointF(position.x, position.y);

        return findClosest(positionF, regions);
    }


    /**
     * Returns the zone containing the point, or else the nearest one by edge distance, and a lone
     * zone for any point. When the nearest zone is the leftmost or rightmost of those sharing its
     * row, a point more than half the gap to its neighbour beyond its outer edge gives null
     * instead.
     */
    protected static ZoneInfo findClosest(PointF position, ArrayList<ZoneInfo> regions)
    {
        if (position == null || regions == null || regions.isEmpty())
            return null;
        if (regions.size() == 1)
            return regions.get(0);

        int x = (int) position.x;
        int y = (int) position.y;

        double closestDistance = -1;
        ZoneInfo closest = null;

        for (ZoneInfo region : regions)
        {
            Rect rect = region.getBounds();
            if (rect.contains(x, y))
                return region;
            // Distance to the nearest vertical edge and nearest horizontal edge, zero along an axis
            // whose span holds the point; a point outside the rect on both axes yields the corner
            // distance.
            double dx = (x >= rect.left && x <= rect.right) ? 0 : Math.min(
                    Math.max(rect.left, x) - Math.min(rect.left, x),
                    Math.max(rect.right, x) - Math.min(rect.right, x)
            );
            double dy = (y >= rect.top && y <= rect.bottom) ? 0 : Math.min(
                    Math.max(rect.top, y) - Math.min(rect.top, y),
                    Math.max(rect.bottom, y) - Math.min(rect.bottom, y)
            );
            double d = Math.sqrt(dx * dx + dy * dy);

            // Ties keep the earlier zone, since only a strictly smaller distance replaces it.
            if (closestDistance < 0 || d < closestDistance)
            {
                closestDistance = d;
                closest = region;
            }
        }

        // The slice collects, in list order, every zone whose vertical span overlaps the closest
        // zone's, and that includes the closest zone itself.
        Rect rect = closest.getBounds();
        ArrayList<ZoneInfo> slice = new ArrayList<>();
        int i;
        for (i = 0; i < regions.size(); i++)
        {
            ZoneInfo z = regions.get(i);
            Rect r = z.getBounds();
            Rect overlap = new Rect(rect.left, r.top, rect.right, r.bottom);
            if (overlap.intersect(rect))
                slice.add(z);
        }

        if (slice.size() == 1)
            return closest;

        // Example for the leftmost zone: bounds from 100 to 200 and a neighbour starting at 260
        // leave a 60 px gap, so points from x 70 rightward are accepted and x 60 gives null.
        if (slice.indexOf(closest) == 0)
        {
            Rect r = slice.get(1).getBounds();
            if (x >= rect.left - (r.left - rect.right) / 2)
                return closest;
            else
                return null;
        }
        int ix = slice.indexOf(closest);
        if (ix == slice.size() - 1)
        {
            Rect r = slice.get(ix - 1).getBounds();
            if (x <= rect.right + (rect.left - r.right) / 2)
                return closest;
            else
                return null;
        }
        return closest;
    }

    /**
     * Reads the array as x, y, width, height groups and drops a trailing group of fewer than four
     * values: [10, 20, 30, 40] gives a rect from (10, 20) to (40, 60). Every zone is typed B3, and
     * the scale argument goes to the constructor as its resolution.
     */
    private static ArrayList<ZoneInfo> parseTargets(int[] coords, double scale, double distanceScale)
    {
        ArrayList<ZoneInfo> regions = new ArrayList<>();
        int i;
        for (i = 0; i + 3 < coords.length; i += 4)
        {
            int x = coords[i];
            int y = coords[i+1];
            int width = coords[i+2];
            int height = coords[i+3];
            Rect rect = new Rect();
            rect.left = x;
            rect.right = x + width;
            rect.top = y;
            rect.bottom = y + height;
            regions.add(new ZoneInfo(AppSettings.TargetType.targetB3, rect, scale, distanceScale));
        }
        return regions;
    }

    /**
     * Sorts in place and returns the same list; below API level 24 the list keeps its input order,
     * so the indices then follow the coordinate order.
     */
    protected static ArrayList<ZoneInfo> sortByLeft(ArrayList<ZoneInfo> regions)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Collections.sort(regions, Comparator.comparingInt(ZoneInfo::getBoundsLeft));
        return regions;
    }

    protected static ArrayList<ZoneInfo> assignIndices(ArrayList<ZoneInfo> regions)
    {
        if (regions != null)
        {
            int i;
            for (i = 0; i < regions.size(); i++)
            {
                regions.get(i).index = i;
            }
        }
        return regions;
    }

    protected static ArrayList<ZoneInfo> createTargets(int[] coords, double scale, double distanceScale)
    {
        // Indices are assigned after sorting, so on devices that sort, index 0 is the leftmost
        // zone.
        return assignIndices(sortByLeft(parseTargets(coords, scale, distanceScale)));
    }

    protected Rect getBounds()
    {
        return bounds;
    }

    protected PointF getCenter()
    {
        return getCenterOfRect(bounds);
    }

    protected double getDistance()
    {
        return distance;
    }

    /**
     * True if any shot has a ring index equal to this zone's index and has a zone; a null list
     * gives false.
     */
    protected boolean hasMatchingShot(ArrayList<ShotRecord> arrShots)
    {
        if (arrShots != null)
            for (ShotRecord arrShot : arrShots)
            {
                if (arrShot.getRingIndex() == index && arrShot.hasZone())
                    return true;
            }
        return false;
    }

    protected int getIndex()
    {
        return index;
    }

    protected double getScale()
    {
        return scale;
    }

}
