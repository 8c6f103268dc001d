// Stand-in for Vystorm Core: PanelSession, state kept per player and panel.
package Vystorm.vystorm_core.panel;

public interface PanelSession {
    <T> T get(String key);

    /** Stores the value; null removes the key. */
    void put(String key, Object value);
}
