/*
 * Builds signed links for an object storage service and uploads data to it with PUT.
 * getAuthorization computes an HMAC-SHA256 signature over the method, path, query and a few
 * headers. getUrl places that signature in the query of GET links, while uploads send it in an
 * Authorization header computed from the same length and content type as the request. Both public
 * uploads turn their source into an HttpEntity and meet in the private upload, which on success
 * gives the caller a newly signed GET link.
 */
package com.telnonor.client.interfaces;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

public class BaiduBosClient {
    private static final String BaseUrl = "http://bj.bcebos.com";
    private static final String APIKey = "YOUR_BOS_ACCESS_KEY";
    private static final String SecretKey = "YOUR_BOS_SECRET_KEY";
    private final static String urlpathhead = "v1";
    private final static String host = "bj.bcebos.com";
    protected static final String TAG = "BaiduBosClient";

    /**
     * This client belongs to this class alone and is separate from HttpBaseClient's; every upload
     * sets its timeout to ten minutes.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * For GET, the link carries the signature in its query and forces a download disposition. For
     * other types it is the bare object path, so the signature must travel as a header. The name
     * is form-encoded, so "a b/c.png" becomes "a+b%2Fc.png".
     */
    public static String getUrl(String bucketName, String fileName, String type) {
        String queryStr = "";
        if ("GET".equals(type)) {
            queryStr = "responseContentDisposition=attachment";
        }
        String retUrl;
        if ("GET".equals(type)) {
            String authorization = getAuthorization(bucketName, fileName, type, queryStr, "", "");
            retUrl = String.format("%s/%s/%s/%s?%s%sauthorization=%s"
                    , BaseUrl
                    , urlpathhead
                    , bucketName
                    , urlEncode(fileName)
                    , queryStr
                    , queryStr.equals("") ? "" : "&"
                    , urlEncode(authorization)
            );
        } else {
            retUrl = String.format("%s/%s/%s/%s"
                    , BaseUrl
                    , urlpathhead
                    , bucketName
                    , urlEncode(fileName)
            );
        }
        return retUrl;
    }

    /**
     * Returns "bce-auth-v1/key/time/expiry//signature" with the fifth field empty. The signing key
     * is the hex HMAC of the auth prefix under the secret key. The signature is the hex HMAC of
     * the canonical request under that hex key, and both steps share one timestamp.
     */
    private static String getAuthorization(String bucketName, String fileName, String method, String queryStr, String contentlength, String contenttype) {
        Date date = new Date();
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss");
        sdfdate.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdftime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // UTC to the second. Both formatters read the same Date, so the date and the time cannot
        // fall on opposite sides of midnight.
        String time = sdfdate.format(date) + "T" + sdftime.format(date) + "Z";

        //set the exprirationtime after the current time
        int expirationTimeInSeconds = 630720000;
        String authString = "bce-auth-v1/" + APIKey + "/" + time + "/" + expirationTimeInSeconds;
        String signingKey = sha256Hex(SecretKey, authString);
        //first ruler:the canonical request url
        String canonicalURI = "/" + urlpathhead + "/" + bucketName + "/" + urlEncode(fileName);

        //third ruler:canonical request headers
        List<String> canonicalHeaderlist = new ArrayList();
        canonicalHeaderlist.add("host:" + host);
        if (!contentlength.equals("")) {
            canonicalHeaderlist.add("content-length:" + contentlength);
        }
        if (!contenttype.equals(""))
            canonicalHeaderlist.add("content-type:" + urlEncode(contenttype).replace("%2f", "%2F"));

        String[] canonicalHeader = new String[canonicalHeaderlist.size()];
        for (int i = 0; i < canonicalHeaderlist.size(); i++) {
            canonicalHeader[i] = canonicalHeaderlist.get(i);
        }
        // Sorted in plain string order and joined by newlines with no trailing one. For example, a
        // PUT of 10 bytes of image/png yields content-length:10, then content-type:image%2Fpng,
        // then the host line.
        Arrays.sort(canonicalHeader);

        //fifth the canonical request

        String challenge = "";
        for (String hea : canonicalHeader) {
            if (challenge.equals("")) {
                challenge = hea;
            } else
                challenge += "\n" + hea;
        }
        // Four parts: method, encoded path, query (empty for PUT) and sorted headers. The request
        // must send exactly these values or the signature will not match.
        String canonicalRequest = method + "\n" + canonicalURI + "\n" + queryStr + "\n" + challenge;
        //sixth Signature


        String signature = sha256Hex(signingKey, canonicalRequest);
        //seventh Authorization
        String authorization = String.format("bce-auth-v1/%s/%s/%s/%s/%s", APIKey, time, expirationTimeInSeconds, "", signature);

        return authorization;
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
     * Uses the UTF-8 bytes of key, which in the second step are the hex text of the first HMAC,
     * not its raw bytes. Any exception yields an empty string.
     */
    private static String sha256Hex(String key, String datas) {
        String reString = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey;
            secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            mac.init(secretKey);
            byte[] bytes = mac.doFinal(datas.getBytes("UTF-8"));
            reString = new String(encodeHex(bytes, DIGITS_LOWER));
        } catch (Exception e) {
        }
        return reString;

    }

    private final static char[] DIGITS_LOWER =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two characters, high nibble first. For 0xAB (-85), (0xF0 & -85) >>> 4 = 10
     * and 0x0F & -85 = 11, giving "ab"; the masks keep sign bits out of the index.
     */
    protected static char[] encodeHex(final byte[] data, final char[] toDigits) {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Locale.US keeps day and month names in English whatever the device language.
     */
    private final static String getGMTTime(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    /**
     * Reads the whole stream into memory so the length is known before signing. A read error
     * reaches hander as 500, and no request is sent.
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
        long contentLength = entity.getContentLength();
        upload(context, bucketName, fileName, contentLength, contentType, hander, entity, url);

    }

    private static void upload(Context context, final String bucketName, final String fileName, long contentLength, String contentType, HttpTextResponseHandler hander, HttpEntity entity, final String url) {

        // Signs the same length and content type that the entity and headers below carry.
        String authorization = getAuthorization(bucketName, fileName, "PUT", "", String.valueOf(contentLength), contentType);

        Header[] requestHeaders = {new BasicHeader("Authorization", authorization)
                , new BasicHeader("Content-Type", contentType)
                , new BasicHeader("Date", getGMTTime(new Date()))
                , new BasicHeader("Host", host)
                , new BasicHeader("Expect", "100-continue")
                , new BasicHeader("Connection", "Keep-Alive")};
        // The timeout is set on the static client, so it applies to every later upload of this
        // class.
        client.setTimeout(600000);


        client.put(context, url, requestHeaders, entity, contentType, new HttpBaseClient.HeldResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                L.e(TAG + String.format("上传文件[%s]失败,contentType[%s],statusCode[%s],responseBody[%s]"
                        , url, contentType, statusCode, responseBody), error.getMessage());
                if (hander != null)
                    hander.onFailure(statusCode, error.getMessage());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                String headerstr = "";
                for (Header h : headers) {
                    if (headerstr.equals(""))
                        headerstr = h.getName() + "[" + h.getValue() + "]";
                    else
                        headerstr += "," + h.getName() + "[" + h.getValue() + "]";
                }
                L.d(TAG + String.format("上传文件[%s]成功,%s", url, headerstr));
                if (hander != null)
                    hander.onSuccess(BaiduBosClient.getUrl(bucketName, fileName, "GET"));
            }
        });
    }

    /**
     * FileEntity reports the file's size as the length and reads the file when the request is
     * written.
     */
    public static void upload(Context context, final String bucketName, final String fileName, String filePath, String contentType, HttpTextResponseHandler hander) {
        File file = new File(filePath);
        HttpEntity entity = new FileEntity(file, contentType);
        String url = getUrl(bucketName, fileName, "PUT");
        long contentLength = entity.getContentLength();
        upload(context, bucketName, fileName, contentLength, contentType, hander, entity, url);
    }
}
