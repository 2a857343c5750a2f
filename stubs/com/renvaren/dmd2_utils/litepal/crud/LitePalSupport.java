package com.renvaren.dmd2_utils.litepal.crud;

/**
 * Stand-in for the LitePal ORM's entity base class (org.litepal.crud.LitePalSupport, vendored here under
 * dmd2_utils; no registry serves LitePal). The launcher's models/ entities extend it and call none of its
 * members, so it holds none.
 */
public class LitePalSupport {
}
