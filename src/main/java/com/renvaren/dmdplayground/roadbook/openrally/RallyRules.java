/*
 * Holds a route's rally rules, starting from the defaults a route gets when its file sets none;
 * GpxParser.readRules overwrites only the attributes it finds. The fields are public, the mode and
 * offCourseM setters filter their input, and the boolean setters store whatever they receive.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

public class RallyRules {
    /**
     * isFia compares this with "fia" case-insensitively. Any other value, including the default,
     * is not FIA mode.
     */
    public String mode = "training";
    public boolean allowMap = true;
    public boolean showPath = true;
    public boolean showPosition = true;
    public boolean showRadii = false;
    public boolean revealWpm = false;
    public boolean voice = false;
    public boolean penalties = true;
    public boolean chrono = false;
    public boolean offCourse = false;
    /**
     * Through the setter only positive values are accepted, so this stays 100 unless a positive
     * number is set.
     */
    public int offCourseM = 100;
    public boolean allowNavPoint = false;
    public boolean allowFollow = true;
    public boolean shortPink = true;

    public void setShowRadii(boolean b) { showRadii = b; }
    public void setVoice(boolean b) { voice = b; }

    public int getOffCourseM() {
        return offCourseM;
    }

    public boolean isAllowFollow() {
        return allowFollow;
    }

    public boolean isAllowMap() {
        return allowMap;
    }
    public boolean isAllowNavPoint() {
        return allowNavPoint;
    }
    public boolean isChrono() {
        return chrono;
    }

    public boolean isFia() {
        return "fia".equalsIgnoreCase(mode);
    }

    public boolean isOffCourse() {
        return offCourse;
    }

    public boolean isPenalties() {
        return penalties;
    }

    public boolean isRevealWpm() {
        return revealWpm;
    }

    /**
     * True when shortPink is set or the mode is FIA, so FIA mode turns this on even when shortPink
     * is false.
     */
    public boolean isShortPinkOrFia() {
        return shortPink || isFia();
    }

    public boolean isShowPath() {
        return showPath;
    }

    public boolean isShowPosition() {
        return showPosition;
    }

    public boolean isShowRadii() {
        return showRadii;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setAllowFollow(boolean allowFollow) {
        this.allowFollow = allowFollow;
    }

    public void setAllowMap(boolean allowMap) {
        this.allowMap = allowMap;
    }

    public void setAllowNavPoint(boolean allowNavPoint) {
        this.allowNavPoint = allowNavPoint;
    }

    public void setChrono(boolean chrono) {
        this.chrono = chrono;
    }

    /**
     * A null or empty value leaves the current mode, so a blank mode attribute keeps "training".
     */
    public void setMode(String mode) {
        if (mode != null && !mode.isEmpty()) {
            this.mode = mode;
        }
    }

    public void setOffCourse(boolean offCourse) {
        this.offCourse = offCourse;
    }

    public void setOffCourseM(int offCourseM) {
        if (offCourseM > 0) {
            this.offCourseM = offCourseM;
        }
    }

    public void setPenalties(boolean penalties) {
        this.penalties = penalties;
    }

    public void setRevealWpm(boolean revealWpm) {
        this.revealWpm = revealWpm;
    }

    public void setShortPink(boolean shortPink) {
        this.shortPink = shortPink;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public void setShowPosition(boolean showPosition) {
        this.showPosition = showPosition;
    }
}
