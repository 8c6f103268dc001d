// Stand-in for Vystorm Core: PlaceholderNamespace, a plugin's %namespace_…% placeholders.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;

public interface PlaceholderNamespace {
    /** %namespace_name_args…%; a null result leaves the token as it is. */
    void resolver(String name, String descriptionRef, String usage, Function<PlaceholderContext, Object> resolver);

    /** %namespace_name%, the same for every viewer. */
    void global(String name, String descriptionRef, Supplier<Object> value);
}
