package service.collector.impl.pageproxy;

import java.net.URL;

import service.collector.exception.CallException;

/**
 * Loads the page of a URL
 *
 * @param <T> type of the loaded page
 */
public interface PageProxy<T> {

    /**
     * @throws CallException if the page could not be loaded
     */
    T call(URL url) throws CallException;
}
