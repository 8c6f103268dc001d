// Stand-in for the Paper API: org.bukkit.entity.GlowItemFrame.
package org.bukkit.entity;

public interface GlowItemFrame extends ItemFrame {
}
