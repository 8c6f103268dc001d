// Stand-in for Vystorm Core: PanelOpenResult, how a panel open went.
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult {
    /** Nothing was shown. */
    NONE,
    /** The panel is shown. */
    PANEL,
    /** The spec's fallback ran instead. */
    FALLBACK
}
