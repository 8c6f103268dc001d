// Stand-in for Vystorm Core: RankingInfo, how a ranking is labelled, ordered and formatted.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** label may be a Lang.ref token. */
public record RankingInfo(String label, String description, Order order, Format format) {
    public enum Order { ASCENDING, DESCENDING }

    public enum Format { NUMBER, DECIMAL, DURATION_MILLIS, DURATION_TICKS, DISTANCE_BLOCKS }
}
