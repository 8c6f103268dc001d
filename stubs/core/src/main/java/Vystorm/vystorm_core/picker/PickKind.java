// Stand-in for Vystorm Core: PickKind, what a world pick aims at.
package Vystorm.vystorm_core.picker;

public enum PickKind {
    /** Block faces. */
    FACE
}
