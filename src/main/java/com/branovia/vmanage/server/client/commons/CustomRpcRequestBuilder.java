/*
 * Adds the CSRF token header to every RPC request that this builder finishes.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;

public class CustomRpcRequestBuilder extends RpcRequestBuilder {
	
	private CookiesUtils cookiesUtils = new CookiesUtils();

	@Override
	protected void doFinish(RequestBuilder rb) {
		super.doFinish(rb);
		// The cookie is read on each request, so a token refreshed by the server goes out with the
		// next call.
		rb.setHeader(cookiesUtils.getXsrf_header_param(), cookiesUtils.getCSRFToken());
	}
}
