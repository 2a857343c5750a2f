/*
 * Turns routing turn instructions into things the trip planner can show. Icon bitmaps come from
 * InstructionIconGenerator, and sentences come from Android string resources. getIndicationText
 * matches known instruction strings exactly. It passes strings that start with "Take exit " to
 * getExitText and falls back to the straight-ahead text for anything else. getExitText reads the
 * trailing number and picks a dedicated string for exits 1 to 8, or a formatted string for any
 * other number.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvaren.dmd2launcher.Map.GpxManager.InstructionIconGenerator;
import com.renvaren.dmd2launcher.R;

public class Utils {
    public static Bitmap getInstructionBitmap(int size, String instruction)
    {
        return InstructionIconGenerator.getAndroidBitmap(size,instruction);
    }
    public static String getIndicationText(Context context,String indication)
    {
        // A switch on a null String throws NullPointerException. Null or empty input becomes
        // "default", which matches no case label, so it ends at the straight-ahead text instead.
        if (indication==null||indication.isEmpty())
            indication="default";

        switch (indication) {

            // Matching is exact and case-sensitive. "Left" or "left " with a trailing space
            // matches nothing here and goes to the default branch.
            case "Route Destination":
            case "destination":
            case "finish":
                return context.getString(R.string.map_route_planner_instruction_destination);

            case "exit left":
                return context.getString(R.string.map_route_planner_instruction_exit_left);
            case "exit right":
                return context.getString(R.string.map_route_planner_instruction_exit_right);
            case "u-turn":
                return context.getString(R.string.map_route_planner_instruction_uturn);
            case "right":
                return context.getString(R.string.map_route_planner_instruction_turn_right);
            case "left":
                return context.getString(R.string.map_route_planner_instruction_turn_left);
            case "slight right":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_right);
            case "slight left":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_left);
            case "sharp right":
                return context.getString(R.string.map_route_planner_instruction_turn_right_sharp);
            case "sharp left":
                return context.getString(R.string.map_route_planner_instruction_turn_left_sharp);
            case "straight":
            case "keep straight":
                return context.getString(R.string.map_route_planner_instruction_straight);
            case "keep right":
                return context.getString(R.string.map_route_planner_instruction_keep_right);
            case "keep left":
                return context.getString(R.string.map_route_planner_instruction_keep_left);
            case "continue":
                return context.getString(R.string.map_route_planner_instruction_keep_same_road);

            default:
                // For example, "Take exit 3" goes to getExitText. Any other unknown value leaves
                // the switch and gets the straight text below.
                if (indication.startsWith("Take exit ")) {
                    return getExitText(context,indication);
                }

        }
        // Reached for "default" (null or empty input) and for any instruction string not listed
        // above.
        return context.getString(R.string.map_route_planner_instruction_straight);
    }
    private static String getExitText(Context context,String indication)
    {
        try {
            // Removes the 10-character prefix and trims, so "Take exit 12 " parses to 12. A
            // remainder that is not a number throws NumberFormatException, which is caught below.
            int exitNumber = Integer.parseInt(indication.substring("Take exit ".length()).trim());
            switch ((exitNumber)) {
                // The default label is written first, but the numbered cases still match. Any
                // number outside 1 to 8, such as 0, -1 or 12, reaches here and is formatted into
                // the take_exit_n string.
                default:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_n, exitNumber);
                case 1:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_1);
                case 2:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_2);
                case 3:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_3);
                case 4:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_4);
                case 5:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_5);
                case 6:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_6);
                case 7:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_7);
                case 8:
                    return context.getString(R.string.map_route_planner_instruction_take_exit_8);

            }
        } catch (NumberFormatException e) {
            // For example, "Take exit two" or "Take exit " with nothing after it gives the
            // straight-ahead text.
            return context.getString(R.string.map_route_planner_instruction_straight);
        }
    }
}
