package app.transport;

import ee.w_2;
import ee.y_2;

import pd.b0_2;
import pd.d0_2;

public interface Transport {
   y_2 openResponseBody(d0_2 response);
   w_2 createRequestBody(b0_2 request, long contentLength) ;
   void sendRequest(b0_2 request) ;
   d0_2.a_2 readResponseHeaders(boolean expectContinue);
   long readContentLength(d0_2 response);
   void finishRequest();
   void cancel();
   void releaseConnection();
   ud.f_2 getConnection();
}
