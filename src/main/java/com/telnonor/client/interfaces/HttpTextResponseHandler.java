/*
 * Specializes the callback for String results, such as the links that uploads return.
 */
package com.telnonor.client.interfaces;

public class HttpTextResponseHandler extends HttpResponseHandler<String> {
    @Override
    public void onSuccess(String result) {

    }

    @Override
    public void onFailure(int code, String error) {

    }

}
