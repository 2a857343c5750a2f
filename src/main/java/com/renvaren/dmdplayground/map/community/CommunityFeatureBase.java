/*
 * Empty abstract type that this package's extra constructors accept and pass over.
 */
package com.renvaren.dmdplayground.map.community;

public abstract class CommunityFeatureBase {
}
