// Stand-in for the Paper API: org.bukkit.attribute.Attributable.
package org.bukkit.attribute;

public interface Attributable {
    /** The instance, or null when this object lacks the attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
