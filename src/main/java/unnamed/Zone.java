package unnamed;

import java.util.EnumSet;

/**
 * Members {@link #X}, {@link #Y}, {@link #Z} and {@link #M}.
 *
 * <p>Predefined combinations ({@link #XY_SET}, {@link #XYZ_SET}, {@link #XYM_SET},
 * {@link #ALL_SET}) are exposed as {@link EnumSet}s on the enum.
 */
public enum Zone {
  X, Y, Z, M;

  /**
   * These sets are public and mutable, so a change made through one is seen by every user.
   */
  public static final EnumSet XY_SET = EnumSet.of(X, Y);
  public static final EnumSet XYZ_SET = EnumSet.of(X, Y, Z);
  public static final EnumSet XYM_SET = EnumSet.of(X, Y, M);
  public static final EnumSet ALL_SET = EnumSet.of(X, Y, Z, M);
}
