package service.collector.impl.pageproxy;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.URL;

import service.collector.exception.CallException;

/**
 * Loads the URL in its own WebClient with JavaScript on. The client is left open, so the page's
 * scripts keep changing the page after it has been loaded.
 */
public class HtmlPageProxy implements PageProxy<HtmlPage> {

    @Override
    public HtmlPage call(URL url) throws CallException {
        WebClient webClient = new WebClient();
        webClient.getOptions().setJavaScriptEnabled(true);
        webClient.getOptions().setCssEnabled(false);
        webClient.getOptions().setThrowExceptionOnScriptError(false);

        try {
            Page page = webClient.getPage(url);
            if (!page.isHtmlPage()) {
                webClient.close();
                throw new CallException(String.format("Not an HTML page: %s", url));
            }
            return (HtmlPage) page;
        } catch (IOException | FailingHttpStatusCodeException exception) {
            webClient.close();
            throw new CallException(String.format("Could not load %s: %s", url, exception.getMessage()));
        }
    }
}
