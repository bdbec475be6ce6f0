/*
 * Sends one request described by an HTTPRequest and returns the whole answer body as UTF-8 text.
 * send opens the connection and applies the method, timeout and headers. For a POST it writes the
 * raw payload, or a body that formEncode or Gson builds from the params when no payload is set. It
 * then reads the error or normal stream to its end and wraps the text in an HTTPResponse, dropping
 * the status code.
 */
package it.innova.ambiente.logic;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an HTTPRequest over HttpURLConnection.
 */
public class HTTP {

    /**
     * Sends the request and reads the body of the answer, also when its status is an error.
     * A POST carries the raw payload when one is set, else the params: as JSON for the content
     * type application/json, form-encoded otherwise.
     */
    public static HTTPResponse send(HTTPRequest request) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        con.setRequestMethod(request.getMethod());
        // A timeout of zero or less keeps the connection's own defaults, which for
        // HttpURLConnection mean waiting without limit.
        if (request.getTimeout() > 0) {
            con.setConnectTimeout(request.getTimeout());
            con.setReadTimeout(request.getTimeout());
        }
        if (request.getHeaders() != null) {
            for (Map.Entry<String, Object> header : request.getHeaders().entrySet())
                con.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
        }

        if (HTTPRequest.POST.equals(request.getMethod())) {
            String payload = request.getRawPayload();
            // An empty raw payload counts as none, so the params are sent instead.
            if (payload == null || payload.isEmpty())
                payload = "application/json".equals(request.getContentType()) ? new Gson().toJson(request.getParams()) : formEncode(request.getParams());
            // This is set after the header loop, so it replaces any Content-Type header the
            // request carried.
            con.setRequestProperty("Content-Type", request.getContentType());
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
        }

        // For a status of 400 or more getInputStream throws, so the error stream is read instead.
        // That stream can be null when the answer has no body, which leaves the body empty.
        InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
        }
        con.disconnect();
        return new HTTPResponse(body.toString("UTF-8"));
    }

    /**
     * Joins the params as key=value pairs separated by '&', with both sides URL-encoded in UTF-8,
     * in the map's iteration order. A null map gives an empty string, and a null value is sent as
     * the text null. Example: {essid=home net} becomes essid=home+net.
     */
    private static String formEncode(Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        }
        return form.toString();
    }
}
