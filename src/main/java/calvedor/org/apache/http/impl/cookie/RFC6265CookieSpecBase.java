/*
 * Passes its attribute handlers unchanged to RFC6265CookieSpec, adding no behaviour of its own.
 */
package calvedor.org.apache.http.impl.cookie;

import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;

public class RFC6265CookieSpecBase extends RFC6265CookieSpec {
		
		
	public RFC6265CookieSpecBase(final CommonCookieAttributeHandler... attributeHandlers) {
		super(attributeHandlers);
	}
}
