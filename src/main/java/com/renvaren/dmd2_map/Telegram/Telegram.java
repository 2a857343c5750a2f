/*
 * Declares a public class named Telegram that has no members.
 */
package com.renvaren.dmd2_map.Telegram;

public class Telegram {

}
