// Stand-in for Vystorm Core: FallbackContext, what a context fallback gets instead of a panel.
package Vystorm.vystorm_core.panel;

import java.util.Optional;

public interface FallbackContext {
    PanelSession session();

    /** The Result Core carries to this opening (e.g. of a world pick), if any. */
    Optional<Result> result();

    /** The fallback showed the result itself; Core does not show it again. */
    void resultShown();
}
