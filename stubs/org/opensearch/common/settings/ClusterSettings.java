// Host stand-in: hands new setting values to the registered consumers.
package org.opensearch.common.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ClusterSettings {

    private final List<Consumer<Settings>> consumers = new ArrayList<>();

    public <T> void addSettingsUpdateConsumer(Setting<T> setting, Consumer<T> consumer) {
        consumers.add(settings -> consumer.accept(setting.get(settings)));
    }

    public void applySettings(Settings settings) {
        // Runs every consumer, even for unchanged values, unlike OpenSearch.
        consumers.forEach(consumer -> consumer.accept(settings));
    }
}
