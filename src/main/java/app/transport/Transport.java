/*
 * Declares the steps of one HTTP exchange over an OkHttp RealConnection: send the request and its
 * body, read headers and body, then finish, cancel or release.
 */
package app.transport;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okio.Sink;
import okio.Source;

public interface Transport {
   Source openResponseBody(Response response);
   Sink createRequestBody(Request request, long contentLength) ;
   void sendRequest(Request request) ;
   Response.Builder readResponseHeaders(boolean expectContinue);
   long readContentLength(Response response);
   void finishRequest();
   void cancel();
   void releaseConnection();
   RealConnection getConnection();
}
