/*
 * Tracks registered collectors and, for each collector and plugin pair, the page fetched for it.
 * Page records compare on collector, page and plugin, so lookups filter on collector and plugin
 * only. updatePage reloads the page of every matching record, from the demo proxy for the demo
 * plugin or through the collector's own init otherwise, and swaps in a new record. Getters return
 * unmodifiable copies, so callers cannot change the manager's sets through them.
 */
package service.collector.impl;

import com.gargoylesoftware.htmlunit.Page;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.impl.pageproxy.DemoHtmlPageProxy;

public class CollectorManager {

    /**
     * Equality includes the page, so two records for the same collector and plugin with different
     * pages can both sit in the set.
     */
    private static class CollectorPage {
        private final Collector collector;
        private final Page page;

        private final CollectorPlugin collectorPlugin;

        private CollectorPage(final Collector collector,
                              final Page page,
                              final CollectorPlugin collectorPlugin) {
            this.collector = collector;
            this.page = page;
            this.collectorPlugin = collectorPlugin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CollectorPage that = (CollectorPage) o;
            return Objects.equals(collector, that.collector) && Objects.equals(page, that.page) && Objects.equals(collectorPlugin, that.collectorPlugin);
        }

        @Override
        public int hashCode() {
            return Objects.hash(collector, page, collectorPlugin);
        }
    }

    /**
     * addCollectorPage adds without replacing, so an existing record for the same pair stays
     * beside the new one.
     */
    private final Collection<CollectorPage> pages = new HashSet<>();
    private final Collection<Collector> collectors = new HashSet<>();

    public void addCollector(final Collector collector) {
        this.collectors.add(collector);
    }

    public Collection<CollectorPage> getCollectorPages() {
        return this.pages.stream().collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Does nothing when no record exists for the pair. A failure while reloading any record is
     * rethrown as a RuntimeException, leaving records handled before it already replaced.
     */
    public void updatePage(final URL demoPageURL, final Collector collector, final CollectorPlugin collectorPlugin) {
        final Set<CollectorPage> collectorPages = this.pages
                .stream()
                .filter(collectorPage -> collectorPage.collector.equals(collector) && collectorPage.collectorPlugin.equals(collectorPlugin))
                .collect(Collectors.toUnmodifiableSet());

        if (collectorPages.isEmpty()) {
            return;
        }

        // Iterates over the copied set, which lets the loop remove and add records in this.pages
        // without disturbing the iteration.
        collectorPages
                .forEach(collectorPage -> {
                    try {
                        final Page page;

                        if (collectorPage.collectorPlugin instanceof DemoPlugin) {
                            page = new DemoHtmlPageProxy(demoPageURL).call(collectorPage.collector.getQueryURL());
                            // For the demo plugin the plugin itself is initialised with the new
                            // page, the collector's product and currency, and a logger named after
                            // the collector's class.
                            collectorPlugin.init(
                                    page,
                                    collectorPage.collector.getProduct(),
                                    collectorPage.collector.getCurrency(),
                                    LoggerFactory.getLogger(collectorPage.collector.getClass()));
                        } else {
                            // Other plugins take the page from collector.init; in
                            // BlockedWaitingCollector that call also attaches fresh change
                            // listeners and runs an extraction.
                            page = collector.init();
                        }

                        // The new record is built from the parameters, which equal the old
                        // record's collector and plugin by the filter above, so only the page
                        // changes.
                        this.pages.remove(collectorPage);
                        this.pages.add(new CollectorPage(collector, page, collectorPlugin));
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                });
    }

    public Collection<Collector> getCollectors() {
        return this.collectors.stream().collect(Collectors.toUnmodifiableSet());
    }

    public void addCollectorPage(final Page page, final Collector collector, final CollectorPlugin collectorPlugin) {
        this.pages.add(new CollectorPage(collector, page, collectorPlugin));
    }

    /**
     * Returns the page of any record for the pair; with several records, which page comes back
     * depends on HashSet iteration order.
     */
    public Optional<Page> getPage(final Collector collector, final CollectorPlugin collectorPlugin) {
        final Optional<CollectorPage> page = this.pages
                .stream()
                .filter(new Predicate<CollectorPage>() {
                    @Override
                    public boolean test(CollectorPage collectorPage) {
                        return collectorPage.collector.equals(collector) && collectorPage.collectorPlugin.equals(collectorPlugin);
                    }
                })
                .findAny();

        return page.map(collectorPage -> collectorPage.page);
    }
}
