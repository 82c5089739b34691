/*
 * Plain mutable value holder for a circle, a centre point and a radius.
 */
package com.valtanix.xairbt.Models;

import android.graphics.PointF;

/**
 * Abstraction of a circle.
 */
public class Circle
{
    public PointF centre;
    public float radius;

    public Circle(float centreX, float centreY, float radius)
    {
        this.centre = new PointF(centreX, centreY);
        this.radius = radius;
    }
}
