// Stand-in for Vystorm Core: PickCandidate, what a world pick's callbacks get.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.PanelSession;

public interface PickCandidate {
    /** What is aimed at. */
    Picked target();

    /** The panel session when the pick came from a panel, else null. */
    PanelSession session();
}
