// Host stand-in: a setting read from settings by its key.
package org.opensearch.common.settings;

import java.util.function.Function;

public record Setting<T>(String key, Function<String, T> parser) {

    public enum Property {
        NodeScope,
        Dynamic
    }

    /**
     * Drops properties; OpenSearch keeps them, updating only Dynamic settings at runtime.
     */
    public static Setting<Integer> intSetting(String key, int defaultValue, int minValue, Property... properties) {
        return new Setting<>(key, value -> {
            int parsed = value == null ? defaultValue : Integer.parseInt(value);
            if (parsed < minValue) {
                throw new IllegalArgumentException("[" + key + "] must be >= " + minValue + ", got " + parsed);
            }
            return parsed;
        });
    }

    public T get(Settings settings) {
        return parser.apply(settings.get(key));
    }
}
