package it.innova.ambiente.logic;

/**
 * What HTTP.send read back from a request.
 */
public class HTTPResponse {

    private final String body;

    HTTPResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
