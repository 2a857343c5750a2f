/*
 * Holds one instruction as text with its distance, angle, icon, colour, a list of points and a
 * position, all fixed at construction. Two extra values, icon2 and distance2, are not taken by the
 * constructor and stay 0 until setIcon2 and setDistance2 are called.
 */
package com.renvaren.dmd2_map.GpxManager;

import java.util.List;

import org.oscim.core.GeoPoint;

public class GPXInstruction {
    private final String instruction;
    private final int icon;
    private final String color;
    private final double distance;
    private final double angle;
    /**
     * Stored as the reference passed in, and getPoints returns that same list, so a change made
     * through either side is seen by both.
     */
    private final List<GeoPoint> pointsToDraw;
    private final GeoPoint position;
    private int icon2;
    private double distance2;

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

    public void setIcon2(int icon) {
        this.icon2 = icon;
    }

    public double getDistance2() {
        return distance2;
    }

    public void setDistance2(double distance) {
        this.distance2 = distance;
    }

    public String getColor() {
        return color;
    }

    public List<GeoPoint> getPoints() {
        return pointsToDraw;
    }

    public GeoPoint getPosition(){return position;}

    /**
     * Parameter order differs from field order: distance comes first, then text, angle, icon,
     * colour, points and position.
     */
    public GPXInstruction(double distance,String instruction,double angle,int icon,String color,List<GeoPoint> pointsToDraw, GeoPoint position){
        this.distance=distance;
        this.instruction=instruction;
        this.angle=angle;
        this.icon=icon;
        this.color=color;
        this.pointsToDraw=pointsToDraw;
        this.position=position;
    }
}
