// Stand-in for Vystorm Core: Result, the outcome of a panel action or pick, shown to the player.
package Vystorm.vystorm_core.panel;

/** message may be a Lang.ref token; "" shows nothing. */
public record Result(boolean success, String message) {
    public static Result ok() {
        return new Result(true, "");
    }

    public static Result ok(String message) {
        return new Result(true, message == null ? "" : message);
    }

    public static Result error(String message) {
        return new Result(false, message == null ? "" : message);
    }
}
