/*
 * Registers collector plugins with an active or inactive status and records which plugins are
 * compatible with which collectors. A collector's compatible plugins are those with an entry for
 * it, optionally only the active ones. A demo plugin is registered inactive on construction, and
 * the demo mode switches flip plugins of class DemoPlugin to active and all others to inactive, or
 * the reverse.
 */
package service.collector.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;

public class CollectorPluginManager {

    public enum CollectorPluginStatus {
        ACTIVE,
        INACTIVE
    }

    /**
     * equals compares plugin and collector with their own equals, so compatible and incompatible
     * add and remove entries by value.
     */
    private static class CompatibilityEntry {
        private final CollectorPlugin plugin;
        private final Collector collector;

        private CompatibilityEntry(final CollectorPlugin plugin, final Collector collector) {
            assert plugin != null;
            assert collector != null;

            this.plugin = plugin;
            this.collector = collector;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CompatibilityEntry that = (CompatibilityEntry) o;
            return Objects.equals(plugin, that.plugin) && Objects.equals(collector, that.collector);
        }

        @Override
        public int hashCode() {
            return Objects.hash(plugin, collector);
        }
    }

    private final Map<CollectorPlugin, CollectorPluginStatus> collectorPlugins = new HashMap<>();
    /**
     * A set, so marking the same pair compatible twice keeps a single entry.
     */
    private final Collection<CompatibilityEntry> compatibilityEntries = new HashSet<>();

    public CollectorPluginManager() {
        this.collectorPlugins.put(new DemoPlugin(), CollectorPluginStatus.INACTIVE);
    }

    public void addCollectorPlugin(final CollectorPlugin collectorPlugin, final CollectorPluginStatus status) {
        this.collectorPlugins.put(collectorPlugin, status);
    }

    /**
     * Entries are removed by plugin identity (==), whereas incompatible matches by equals.
     */
    public void removeCollectorPlugin(final CollectorPlugin collectorPlugin) {
        this.collectorPlugins.remove(collectorPlugin);
        this.compatibilityEntries.removeIf(compatibilityEntry -> compatibilityEntry.plugin == collectorPlugin);
    }

    /**
     * Returns the map's live key view, not a copy; plugins added or removed later show through it.
     */
    public Collection<CollectorPlugin> getCollectorPlugins() {
        return this.collectorPlugins.keySet();
    }

    /**
     * The collector is matched by identity (==), and every entry's plugin is asserted to be
     * registered. The result is a fresh HashSet, so its order is not fixed.
     */
    public Collection<CollectorPlugin> getCompatiblePlugins(final Collector collector, final boolean includeInactivePlugins) {
        return this.compatibilityEntries.stream()
                .filter(compatibilityEntry -> compatibilityEntry.collector == collector)
                .filter(compatibilityEntry -> {
                    assert this.collectorPlugins.containsKey(compatibilityEntry.plugin);
                    return includeInactivePlugins || this.collectorPlugins.get(compatibilityEntry.plugin) == CollectorPluginStatus.ACTIVE;
                })
                .map(compatibilityEntry -> compatibilityEntry.plugin)
                .collect(Collectors.toSet());
    }

    public void compatible(final Collector collector, final CollectorPlugin collectorPlugin) {
        this.compatibilityEntries.add(new CompatibilityEntry(collectorPlugin, collector));
    }

    public void incompatible(final Collector collector, final CollectorPlugin collectorPlugin) {
        this.compatibilityEntries.remove(new CompatibilityEntry(collectorPlugin, collector));
    }

    public void activateDemoMode() {
        // Only values of existing keys are replaced, which HashMap allows during key-set iteration
        // without a ConcurrentModificationException.
        this.collectorPlugins.keySet().forEach(collectorPlugin -> {
            if (collectorPlugin.getClass() == DemoPlugin.class) {
                this.collectorPlugins.put(collectorPlugin, CollectorPluginStatus.ACTIVE);
            } else {
                this.collectorPlugins.put(collectorPlugin, CollectorPluginStatus.INACTIVE);
            }
        });
    }

    public void deactivateDemoMode() {
        this.collectorPlugins.keySet().forEach(collectorPlugin -> {
            if (collectorPlugin.getClass() == DemoPlugin.class) {
                this.collectorPlugins.put(collectorPlugin, CollectorPluginStatus.INACTIVE);
            } else {
                this.collectorPlugins.put(collectorPlugin, CollectorPluginStatus.ACTIVE);
            }
        });
    }
}
