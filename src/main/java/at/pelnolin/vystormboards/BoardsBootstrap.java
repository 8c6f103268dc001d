/*
 * Gatekeeper plugin class: without Vystorm Core it runs LiteMode; it refuses to start unless Vystorm
 * Core is at least MIN_CORE, otherwise it creates BoardsPlugin and forwards enable and disable to it.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.CoreApi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Minimal Bukkit entry point for boards. Checks the Core version and then
 * hands the lifecycle to {@link BoardsPlugin}.
 */
public final class BoardsBootstrap extends JavaPlugin {
    static final String MIN_CORE = "0.65.0";
    private Object delegate;
    private Runnable shutdown;

    /**
     * The BoardsPlugin instance while enabled; null before enable, after a refused enable and
     * after disable.
     */
    public Object fullPlugin() {
        return delegate;
    }

    @Override
    public void onEnable() {
        if (getServer().getPluginManager().getPlugin("VystormCore") == null) {
            LiteMode lite = new LiteMode(this);
            shutdown = lite::disable;
            lite.enable();
            return;
        }
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        BoardsPlugin full = new BoardsPlugin(this);
        delegate = full;
        shutdown = full::onDisable;
        full.onEnable();
    }

    @Override
    public void onDisable() {
        delegate = null;
        // shutdown is set only in lite mode or after the version check passes, so the onDisable that
        // disablePlugin triggers after a refusal calls nothing.
        if (shutdown != null) {
            shutdown.run();
        }
        shutdown = null;
    }
}
