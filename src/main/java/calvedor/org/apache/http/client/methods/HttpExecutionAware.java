/*
 * Lets a request report whether it was aborted and be handed a Cancellable.
 */
package calvedor.org.apache.http.client.methods;

import calvedor.org.apache.http.concurrent.Cancellable;

public interface HttpExecutionAware {
   boolean isAborted();

   void setCancellable(Cancellable cancellable);
}
