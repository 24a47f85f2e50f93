/*
 * Holds the headers and parameters of an HTTP message. Every header method delegates to one
 * HeaderGroup made in the constructor, and the parameters are created lazily on first read.
 * Subclasses reach both through the protected fields, and AbstractExecutionAwareRequest.clone
 * replaces them with copies so a clone shares no headers with its source. The static b() only
 * hands out one shared empty array.
 */
package calvedor.org.apache.http.message;

import calvedor.org.apache.http.Header;
import calvedor.org.apache.http.HeaderIterator;
import calvedor.org.apache.http.HttpMessage;
import calvedor.org.apache.http.params.BasicHttpParams;
import calvedor.org.apache.http.params.HttpParams;

/**
 * Written in place of HttpCore's class (left out of the relocated jar): the headers and
 * parameters of a message, kept in a {@link HeaderGroup}, and the flow guard BasicHeaderElement
 * reads.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpMessage implements HttpMessage {

    // Not null: BasicHeaderElement keeps its value and parameters and compares them.
    private static final String[] GUARD = new String[0];

    /**
     * Set in the constructor; AbstractExecutionAwareRequest.clone swaps in a copy for the clone.
     */
    protected HeaderGroup headergroup;
    /**
     * Stays null until getParams or setParams is called; getParams fills it with a BasicHttpParams
     * on first use.
     */
    protected HttpParams params;

    protected AbstractHttpMessage() {
        this.headergroup = new HeaderGroup();
    }

    public static String[] b() {
        return GUARD;
    }

    @Override
    public boolean containsHeader(final String name) {
        return this.headergroup.containsHeader(name);
    }

    @Override
    public Header[] getHeaders(final String name) {
        return this.headergroup.getHeaders(name);
    }

    @Override
    public Header getFirstHeader(final String name) {
        return this.headergroup.getFirstHeader(name);
    }

    @Override
    public Header getLastHeader(final String name) {
        return this.headergroup.getLastHeader(name);
    }

    @Override
    public Header[] getAllHeaders() {
        return this.headergroup.getAllHeaders();
    }

    @Override
    public void addHeader(final Header header) {
        this.headergroup.addHeader(header);
    }

    @Override
    public void addHeader(final String name, final String value) {
        // Appends, so a second header with the same name is kept next to the first; setHeader goes
        // through updateHeader instead.
        this.headergroup.addHeader(new BasicHeader(name, value));
    }

    @Override
    public void setHeader(final Header header) {
        this.headergroup.updateHeader(header);
    }

    @Override
    public void setHeader(final String name, final String value) {
        this.headergroup.updateHeader(new BasicHeader(name, value));
    }

    @Override
    public void setHeaders(final Header[] headers) {
        this.headergroup.setHeaders(headers);
    }

    @Override
    public void removeHeader(final Header header) {
        this.headergroup.removeHeader(header);
    }

    @Override
    public void removeHeaders(final String name) {
        // Walks only the headers with the given name and removes them through the iterator;
        // nextHeader must come before remove on each step.
        for (final HeaderIterator it = this.headergroup.iterator(name); it.hasNext(); ) {
            it.nextHeader();
            it.remove();
        }
    }

    @Override
    public HeaderIterator headerIterator() {
        return this.headergroup.iterator();
    }

    @Override
    public HeaderIterator headerIterator(final String name) {
        return this.headergroup.iterator(name);
    }

    @Override
    public HttpParams getParams() {
        // Also reached after setParams(null), so the next call makes a fresh, empty
        // BasicHttpParams.
        if (this.params == null) {
            this.params = new BasicHttpParams();
        }
        return this.params;
    }

    @Override
    public void setParams(final HttpParams params) {
        this.params = params;
    }
}
