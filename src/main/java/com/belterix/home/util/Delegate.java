/*
 * Gets a request's result: the failing IOException or the Response.
 */
package com.belterix.home.util;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface Delegate {
    public void onFailure(Request request, IOException e);

    public void onSuccess(Response response);
}
