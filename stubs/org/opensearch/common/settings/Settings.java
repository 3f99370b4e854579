// Host stand-in: node settings, keys to values.
package org.opensearch.common.settings;

import java.util.Map;

public record Settings(Map<?, ?> values) {

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
