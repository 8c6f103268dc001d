// Stand-in for Vystorm Core: PickVerdict, a pick check's answer for an aimed candidate.
package Vystorm.vystorm_core.picker;

/** allowed, or refused with the reason shown to the player. */
public record PickVerdict(boolean allowed, String reason) {
    public static PickVerdict ok() {
        return new PickVerdict(true, "");
    }

    public static PickVerdict deny(String reason) {
        return new PickVerdict(false, reason);
    }
}
