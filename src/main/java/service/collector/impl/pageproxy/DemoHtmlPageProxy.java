/*
 * Loads the one demo page whatever URL is asked for, so collectors read that page instead.
 */
package service.collector.impl.pageproxy;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.net.URL;

import service.collector.exception.CallException;

/**
 * Answers every URL with the demo page
 */
public class DemoHtmlPageProxy implements PageProxy<HtmlPage> {

    private final URL demoPageURL;

    public DemoHtmlPageProxy(URL demoPageURL) {
        this.demoPageURL = demoPageURL;
    }

    @Override
    public HtmlPage call(URL url) throws CallException {
        // The url argument is ignored; each call makes a new HtmlPageProxy and so opens a new web
        // client.
        return new HtmlPageProxy().call(demoPageURL);
    }
}
