/*
 * Holder describing one HTTP call: method, URL, parameters, headers, optional raw body, timeout
 * and content type. It is built through the factory overloads and read by the sender, and Gson can
 * turn it into JSON and back.
 */
package it.innova.ambiente.logic;

import com.google.gson.Gson;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HTTPRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    private String method = "";
    private String url = "";
    private Map<String, Object> params;
    private Map<String, Object> headers;
    private String rawPayload = "";
    private int timeout = 0;
    private String contentType;

    /**
     * These defaults apply to every factory: form content type, empty raw payload and empty maps.
     */
    public HTTPRequest(){
        this.rawPayload = "";
        this.contentType = "application/x-www-form-urlencoded";
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
    }

    /**
     * Joins username:password, Base64-encodes it with the platform default charset, and stores
     * "Basic <token>" under Authorization in the current headers map. For example, "u" and "p"
     * give "Basic dTpw".
     */
    public void setBasicAuth(String username, String password){

        String basicAuthToken = username + ":" + password;

        byte[] encodedAuth;

        // API level 26 and above has java.util.Base64; older Android uses its own encoder with
        // NO_WRAP, so the token has no line breaks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
             encodedAuth = Base64.getEncoder().encode(
                    basicAuthToken.getBytes());
        }else{
            encodedAuth = android.util.Base64.encode(
                    basicAuthToken.getBytes(), android.util.Base64.NO_WRAP);
        }

        String authHeader = "Basic " + new String(encodedAuth);
        this.headers.put("Authorization", authHeader);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setRawPayload(String rawPayload){
        this.rawPayload = rawPayload;
    }

    public String getRawPayload(){
        return this.rawPayload;
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public int getTimeout(){
        return this.timeout;
    }

    public void setContentType(String contentType){
        this.contentType = contentType;
    }

    public String getContentType(){
        return this.contentType;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    /**
     * Replaces the default headers map with the caller's map, so a later setBasicAuth writes into
     * that same map.
     */
    public static  HTTPRequest factory(String method, String url, Map<String, Object> params, Map<String, Object> headers){
        HTTPRequest request = new HTTPRequest();
        request.method = method;
        request.url = url;
        request.params = params;
        request.headers = headers;
        return request;
    }

    /**
     * Keeps the empty default headers map.
     */
    public static  HTTPRequest factory(String method, String url, Map<String, Object> params){

        HTTPRequest request = new HTTPRequest();
        request.method = method;
        request.url = url;
        request.params = params;
        return request;
    }

    public static  HTTPRequest factory(String method, String url){
        HTTPRequest request = new HTTPRequest();
        request.method = method;
        request.url = url;
        return request;
    }

    /**
     * Gson writes every non-null instance field, headers included, so an Authorization value set
     * by setBasicAuth appears in the output.
     */
    public String toJSON(){
        return new Gson().toJson(this);
    }

    /**
     * Gson uses the no-argument constructor, so fields missing from the JSON keep its defaults.
     */
    public static HTTPRequest factoryFromJSON(String json){
        return new Gson().fromJson(json, HTTPRequest.class);
    }
}
