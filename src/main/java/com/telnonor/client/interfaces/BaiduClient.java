/*
 * Uploads to an object storage interface that authorizes requests only through the URL. getUrl
 * signs method, bucket and object with HMAC-SHA1 and puts the key and signature in the query. A
 * link signed for PUT uploads, and one signed for GET downloads; uploads add no auth headers. Both
 * public uploads build an HttpEntity and meet in the private upload, which on success hands the
 * caller a GET link.
 */
package com.telnonor.client.interfaces;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

public class BaiduClient {
    private static final String BaseUrl = "http://bcs.duapp.com";
    private static final String APIKey = "YOUR_BCS_API_KEY";
    private static final String SecretKey = "YOUR_BCS_SECRET_KEY";

    private static AsyncHttpClient client = new AsyncHttpClient();
    protected static final String TAG = "BaiduClient";

    /**
     * The canonical string uses the raw file name while the path uses the encoded one. No time
     * enters it, so the same inputs always give the same link.
     */
    public static String getUrl(String bucketName, String fileName, String type) {
        // Canonicalized string to sign

        String canonicalString = String.format("MBO\nMethod=%s\nBucket=%s\nObject=/%s\n", type, bucketName, fileName);

        String sign = hmac_sha1(SecretKey, canonicalString);

        // Base64 output can contain '+', '/' and '=', which must be encoded to survive in the
        // query.
        sign = urlEncode(sign);

        return String.format("%s/%s/%s?sign=MBO:%s:%s", BaseUrl, bucketName, urlEncode(fileName), APIKey, sign);
    }

    private static String urlEncode(String signature) {
        try {
            signature = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signature;
    }


    /**
     * Base64 without line breaks keeps the signature on one line; any exception yields an empty
     * string.
     */
    private static String hmac_sha1(String key, String datas) {
        String reString = "";
        try {
            byte[] data = key.getBytes("UTF-8");
            SecretKey secretKey = new SecretKeySpec(data, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] text = datas.getBytes("UTF-8");
            text = mac.doFinal(text);
            reString = Base64.encodeToString(text, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return reString;

    }

    /**
     * Reads the stream fully so the entity has a known length. A read failure reaches hander as
     * 500, and no request is made.
     */
    public static void upload(Context context, final String bucketName, final String fileName, InputStream instream, String contentType, HttpTextResponseHandler hander) {

        String url = getUrl(bucketName, fileName, "PUT");
        InputStreamEntity entity = null;
        try {
            byte[] bytes = Util.readAll(instream);
            entity = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
        } catch (IOException e) {
            L.e(TAG + String.format("上传文件[%s]失败,contentType[%s],error[%s]"
                    , url, contentType, e.toString()));
            if (hander != null)
                hander.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        upload(context, bucketName, fileName, contentType, hander, entity, url);

    }

    private static void upload(Context context, final String bucketName, final String fileName, String contentType, HttpTextResponseHandler hander, HttpEntity entity, final String url) {
        // Uses this class's client with the library's default timeout; HeldResponseHandler keeps
        // the callback reachable until it finishes.
        client.put(context, url, entity, contentType, new HttpBaseClient.HeldResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                L.e(TAG + String.format("上传文件[%s]失败,contentType[%s],statusCode[%s],responseBody[%s]"
                        , url, contentType, statusCode, responseBody), error);
                if (hander != null)
                    hander.onFailure(statusCode, error.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                String contentMD5 = "";
                String version = "";
                // Looks for the Content-MD5 and x-bs-version headers, which are used only in the
                // success log.
                for (int i = 0; i < headers.length; i++) {
                    if (headers[i].getName().equals("Content-MD5")) {
                        contentMD5 = headers[i].getValue();
                        break;

                    } else if (headers[i].getName().equals("x-bs-version")) {
                        version = headers[i].getValue();
                        break;
                    }
                }
                L.d(TAG + String.format("上传文件[%s]成功,contentType[%s],Content-MD5[%s],x-bs-version[%s]"
                        , url, contentType, contentMD5, version));
                if (hander != null)
                    hander.onSuccess(BaiduClient.getUrl(bucketName, fileName, "GET"));
            }
        });
    }

    /**
     * FileEntity reports the file size as the length and reads the file when the request is
     * written.
     */
    public static void upload(Context context, final String bucketName, final String fileName, String filePath, String contentType, HttpTextResponseHandler hander) {
        File file = new File(filePath);
        HttpEntity entity = new FileEntity(file, contentType);
        String url = getUrl(bucketName, fileName, "PUT");
        upload(context, bucketName, fileName, contentType, hander, entity, url);
    }


}
