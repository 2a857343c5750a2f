/*
 * Holds one instruction for the map: its distance, text, angle, icon, color, position and the
 * points to draw. Most fields are fixed by the constructor, but icon2 and distance2 are left at 0
 * and can only be given values afterwards through their setters.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import java.util.List;

import org.oscim.core.GeoPoint;

public class GPXInstruction {
    private final double distance;
    private final String instruction;
    private final double angle;
    private final int icon;
    /**
     * Not set by the constructor, so it reads 0 until setIcon2 is called; distance2 below behaves
     * the same way.
     */
    private int icon2;
    private double distance2;
    private final String color;
    /**
     * The list reference is kept as given and getPoints returns that same reference, so the caller
     * and this object share one list.
     */
    private final List<GeoPoint> pointsToDraw;
    private final GeoPoint position;

    public double getDistance() {
        return distance;
    }

    public String getInstruction() {
        return instruction;
    }

    public double getAngle() {
        return angle;
    }

    public int getIcon() {
        return icon;
    }

    public int getIcon2() {
        return icon2;
    }

    public void setIcon2(int icon2) {
        this.icon2 = icon2;
    }

    public double getDistance2() {
        return distance2;
    }

    public void setDistance2(double distance2) {
        this.distance2 = distance2;
    }

    public String getColor() {
        return color;
    }

    public List<GeoPoint> getPoints() {
        return pointsToDraw;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public GPXInstruction(double distance, String instruction, double angle, int icon, String color, List<GeoPoint> pointsToDraw, GeoPoint position) {
        this.distance = distance;
        this.instruction = instruction;
        this.angle = angle;
        this.icon = icon;
        this.color = color;
        this.pointsToDraw = pointsToDraw;
        this.position = position;
    }
}
