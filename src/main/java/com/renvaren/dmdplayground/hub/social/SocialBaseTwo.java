/*
 * Declares an empty abstract class with no members.
 */
package com.renvaren.dmdplayground.hub.social;

public abstract class  SocialBaseTwo  {

}
