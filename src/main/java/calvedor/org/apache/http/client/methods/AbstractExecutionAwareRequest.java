package calvedor.org.apache.http.client.methods;

import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.client.utils.CloneUtils;
import calvedor.org.apache.http.concurrent.Cancellable;
import calvedor.org.apache.http.message.AbstractHttpMessage;

import me.quanebex.matrix.Check;

/**
 * Written in place of HttpClient's class (left out of the relocated jar): abort and cancel of a
 * request, a clone with its own headers, and the guard HttpEntityEnclosingRequestBase reads.
 */
public abstract class AbstractExecutionAwareRequest extends AbstractHttpMessage
        implements HttpExecutionAware, Cloneable, HttpRequest {

    // Not null: HttpEntityEnclosingRequestBase.clone returns a copy with its own entity.
    private static final Check[] CHECKS = new Check[0];

    private Cancellable cancellable;
    private boolean aborted;

    protected AbstractExecutionAwareRequest() {
        super();
    }

    public static Check[] a() {
        return CHECKS;
    }

    public void abort() {
        final Cancellable current;
        synchronized (this) {
            if (this.aborted) {
                return;
            }
            this.aborted = true;
            current = this.cancellable;
        }
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public synchronized boolean isAborted() {
        return this.aborted;
    }

    @Override
    public void setCancellable(final Cancellable cancellable) {
        synchronized (this) {
            if (!this.aborted) {
                this.cancellable = cancellable;
                return;
            }
        }
        cancellable.cancel();
    }

    /** Cancels what runs and clears the aborted state, so the request can be used again. */
    public void reset() {
        final Cancellable current;
        synchronized (this) {
            current = this.cancellable;
            this.cancellable = null;
            this.aborted = false;
        }
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final AbstractExecutionAwareRequest clone = (AbstractExecutionAwareRequest) super.clone();
        clone.headergroup = this.headergroup.copy();
        clone.params = CloneUtils.cloneObject(this.params);
        return clone;
    }
}
