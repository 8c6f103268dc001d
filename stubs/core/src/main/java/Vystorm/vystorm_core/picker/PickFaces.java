// Stand-in for Vystorm Core: PickFaces, which block faces a face pick accepts.
package Vystorm.vystorm_core.picker;

public enum PickFaces {
    /** Every face. */
    ALL,
    /** Only the four horizontal faces. */
    SIDES
}
