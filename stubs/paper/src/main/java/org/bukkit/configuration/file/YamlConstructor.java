// Stand-in for the Paper API: org.bukkit.configuration.file.YamlConstructor, plain values from YAML nodes.
package org.bukkit.configuration.file;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;

class YamlConstructor extends SafeConstructor {
    YamlConstructor(LoaderOptions loaderOptions) {
        super(loaderOptions);
    }

    public Object construct(Node node) {
        return constructObject(node);
    }

    /** Resolves merge keys ("<<") of the mapping in place. */
    public void flatten(MappingNode node) {
        flattenMapping(node);
    }
}
