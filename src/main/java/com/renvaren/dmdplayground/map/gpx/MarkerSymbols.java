/*
 * Pairs marker symbol display names with icon resource ids in two parallel public arrays, so the
 * entry at index i of symbolNames names the icon at index i of symbolIds. Holds no logic; callers
 * look a symbol up by its position in one array and read the other array at that position.
 */
package com.renvaren.dmdplayground.map.gpx;

import com.renvaren.dmdplayground.ResourceIds;

/**
 * Declared abstract with only static members, so the class is never instantiated and serves purely
 * as a holder for the two shared tables.
 */
public abstract class MarkerSymbols {
    /**
     * Any name added, removed or reordered here must be mirrored in symbolIds at the same index,
     * because the shared position is the only link between a name and its icon; for example "Red
     * Flag" at index 2 pairs with ResourceIds.redFlag at index 2.
     */
    public static final String[] symbolNames = new String[]{"Circle with X", "Crossing", "Red Flag", "Green Flag", "Blue Flag", "Flag", "Danger", "Block Green", "Turn Left", "Turn Right", "Straight", "U-Turn", "Slow Down", "Water Crossing", "Toll Booth", "Fence", "Bridge", "Ferry", "Dam", "Gas Station", "Parking", "Car Repair", "Restaurant", "Coffee", "Lodging", "Campground", "RV Park", "Drinking Water", "Picnic Area", "Restrooms", "Shopping", "Bank", "Pharmacy", "Hospital", "Police", "Telephone", "Information", "Airport", "Anchor", "Summit", "Mountain Pass", "Scenic Area", "Lake", "River", "Swim", "Cave", "Park", "Tree", "Ruins", "Church", "Museum", "Cemetery", "Fishing", "Amusement Park", "Military", "Off Road", "Home", "Work", "Very Easy", "Easy", "Medium", "Hard", "Very Hard", "Extreme", "Paved", "Gravel", "Dirt", "Sand", "Rock", "Grass", "Mud", "Snow", "Ice"};
    // Resource ids in the same order as symbolNames.
    public static final int[] symbolIds = new int[]{ResourceIds.circleWithX, ResourceIds.crossing, ResourceIds.redFlag, ResourceIds.greenFlag, ResourceIds.blueFlag, ResourceIds.flag, ResourceIds.danger, ResourceIds.blockGreen, ResourceIds.turnLeft, ResourceIds.turnRight, ResourceIds.straight, ResourceIds.uTurn, ResourceIds.slowDown, ResourceIds.waterCrossing, ResourceIds.tollBooth, ResourceIds.fence, ResourceIds.bridge, ResourceIds.ferry, ResourceIds.dam, ResourceIds.gasStation, ResourceIds.parking, ResourceIds.carRepair, ResourceIds.restaurant, ResourceIds.coffee, ResourceIds.lodging, ResourceIds.campground, ResourceIds.rvPark, ResourceIds.drinkingWater, ResourceIds.picnicArea, ResourceIds.restrooms, ResourceIds.shopping, ResourceIds.bank, ResourceIds.pharmacy, ResourceIds.hospital, ResourceIds.police, ResourceIds.telephone, ResourceIds.information, ResourceIds.airport, ResourceIds.anchor, ResourceIds.summit, ResourceIds.mountainPass, ResourceIds.scenicArea, ResourceIds.lake, ResourceIds.river, ResourceIds.swim, ResourceIds.cave, ResourceIds.park, ResourceIds.tree, ResourceIds.ruins, ResourceIds.church, ResourceIds.museum, ResourceIds.cemetery, ResourceIds.fishing, ResourceIds.amusementPark, ResourceIds.military, ResourceIds.offRoad, ResourceIds.home, ResourceIds.work, ResourceIds.veryEasy, ResourceIds.easy, ResourceIds.medium, ResourceIds.hard, ResourceIds.veryHard, ResourceIds.extreme, ResourceIds.paved, ResourceIds.gravel, ResourceIds.dirt, ResourceIds.sand, ResourceIds.rock, ResourceIds.grass, ResourceIds.mud, ResourceIds.snow, ResourceIds.ice};
}
