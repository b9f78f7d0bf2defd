/*
 * Callback base with empty defaults; subclasses override only what they need.
 */
package com.telnonor.client.interfaces;

public class HttpResponseHandler<K> {
    public void onSuccess(K result){

    }

    public void onFailure(int code, String error){

    }

    public void onProgress(int bytesWritten, int totalSize){

    }

}
