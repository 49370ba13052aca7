package app.http2;

/** The status code and body of one HttpRequest.get(). */
public class HttpResponse {
    public final int responseCode;
    public final String body;

    public HttpResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }
}
