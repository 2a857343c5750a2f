/*
 * Abstract class with no members; it holds no state or behavior.
 */
package com.renvaren.dmdplayground;

public abstract class BaseHolder {

}
