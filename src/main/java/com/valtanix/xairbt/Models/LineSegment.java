/*
 * Stores a segment's two endpoints and, once at construction, derives the slope and y-intercept of
 * the line through them.
 */
package com.valtanix.xairbt.Models;

import android.graphics.PointF;

import com.valtanix.xairbt.Global.Helpers;

/**
 * A line segment between two points, with its slope and intercept.
 */
public class LineSegment
{
    public PointF pointA;
    public PointF pointB;
    public float slope;
    public float yIntercept;
    public boolean isVertical;

    public LineSegment(PointF pointA, PointF pointB)
    {
        this.pointA = pointA;
        this.pointB = pointB;

        float dx = pointA.x - pointB.x;

        // Near-zero dx is flagged as vertical rather than divided by.
        if (Helpers.FloatEqualsFloat(dx, 0.0f, 0.0000001f))
        {
            slope = Float.MAX_VALUE;
            isVertical = true;
            yIntercept = 0.0f;
        }
        else
        {
            // With A=(1,3) and B=(3,7), dx is -2, slope is (3-7)/-2=2 and yIntercept is 3-2*1=1.
            slope = (pointA.y - pointB.y) / dx;
            isVertical = false;
            yIntercept = pointA.y - (slope * pointA.x);
        }
    }
}
