package com.renvaren.dmdplayground.roadbook;

/**
 * Acción del rodillo de papel y de los contadores del roadbook, disparada por teclas.
 */
public enum RoadbookCommand {
    PAPER_UP,
    PAPER_DOWN,
    INCREASE_TOTAL,
    DECREASE_TOTAL,
    INCREASE_PARTIAL,
    DECREASE_PARTIAL,
    RESET_TOTAL,
    RESET_PARTIAL,
    ADJUST_TRIP_TO_TOP_ROW,
    INVERT_PAPER,
    RESUME_FOLLOW;

    /** Todas las acciones, en orden de declaración. */
    public static RoadbookCommand[] all() {
        return new RoadbookCommand[]{
                RoadbookCommand.PAPER_UP,
                RoadbookCommand.PAPER_DOWN,
                RoadbookCommand.INCREASE_TOTAL,
                RoadbookCommand.DECREASE_TOTAL,
                RoadbookCommand.INCREASE_PARTIAL,
                RoadbookCommand.DECREASE_PARTIAL,
                RoadbookCommand.RESET_TOTAL,
                RoadbookCommand.RESET_PARTIAL,
                RoadbookCommand.ADJUST_TRIP_TO_TOP_ROW,
                RoadbookCommand.INVERT_PAPER,
                RoadbookCommand.RESUME_FOLLOW
        };
    }

    /** Acciones de rodillo/contador: admiten repetición al mantener pulsada la tecla. */
    public boolean isPaperOrTripAdjust() {
        // Only paper moves and ±adjustments repeat. Resets, inversion, follow and trip-to-row act
        // once per press.
        switch (this) {
            case PAPER_UP:
            case PAPER_DOWN:
            case INCREASE_TOTAL:
            case DECREASE_TOTAL:
            case INCREASE_PARTIAL:
            case DECREASE_PARTIAL:
                return true;
            case ADJUST_TRIP_TO_TOP_ROW:
                return false;
            default:
                return false;
        }
    }
}
