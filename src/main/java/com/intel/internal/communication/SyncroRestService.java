/*
 * One blocking REST request over HttpURLConnection: the URL, query parameters, headers and an
 * optional body are gathered first, and executeResponse sends them with the method whose code it
 * is given (1 GET, 2 POST, 3 PUT, 4 DELETE).
 */
package com.intel.internal.communication;

import com.intel.common.Settings;
import com.intel.exception.RestException;
import com.intel.util.JSONable;
import com.intel.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class SyncroRestService {

    private static final String[] METHODS = { null, "GET", "POST", "PUT", "DELETE" };

    private String mUrl;
    private StringBuilder mQuery = new StringBuilder();
    private Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private String mObject = null;

    public SyncroRestService(String url) {
        this.mUrl = url;
    }

    /**
     * Joins the base and each segment with '/'.
     */
    public SyncroRestService(String base, String... segments) {
        StringBuilder url = new StringBuilder(base);
        for (String segment : segments) {
            url.append('/').append(segment);
        }
        this.mUrl = url.toString();
    }

    public void addParam(String name, String value) {
        try {
            mQuery.append(mQuery.length() == 0 ? '?' : '&')
                  .append(URLEncoder.encode(name, "UTF-8")).append('=')
                  .append(URLEncoder.encode(value, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * Sets the request body.
     */
    public void setObject(String object) {
        this.mObject = object;
    }

    public ServiceResponse executeResponse(int method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + mQuery).openConnection();
        try {
            connection.setRequestMethod(METHODS[method]);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (mObject != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(mObject.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new ServiceResponse(code, read(in));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the request and fills a new T from a 2xx body; any other answer throws RestException.
     */
    public <T extends JSONable> T executeResponse(int method, Class<T> type)
            throws IOException, RestException, JSONException, ReflectiveOperationException {
        ServiceResponse response = executeResponse(method);
        if (response.getResponseCode() / 100 != 2) {
            Utils.errorMessage(response);
        }
        T result = type.getDeclaredConstructor().newInstance();
        result.jsonToObject(response.getJson());
        return result;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[Settings.BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
