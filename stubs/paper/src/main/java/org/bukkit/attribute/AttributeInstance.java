// Stand-in for the Paper API: org.bukkit.attribute.AttributeInstance, implemented by the stand-in server.
package org.bukkit.attribute;

public interface AttributeInstance {
    /** The value after modifiers (none here: the base value). */
    double getValue();
}
