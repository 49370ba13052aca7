/*
 * Performs blocking HTTP calls with OkHttp and returns each outcome as one string: the response
 * text, an "image::" name for an image saved to disk, "no_image", an "error:" message, or "" for a
 * non-success status. RequestTask runs executeRequest through BackgroundTask and hands the string
 * to a Callback. Both request and executeRequest refuse to run on the main thread, so callers must
 * already be on a worker thread. The two helpers derive a file's extension and MIME type from its
 * path for multipart uploads.
 */
package app.http;

import android.net.TrafficStats;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.util.BackgroundTask;

public abstract class HttpRequests {
   
   /**
    * Returns everything from the last dot on, including the dot, so "Photo.JPG" gives ".jpg"; a
    * path with no dot makes lastIndexOf return -1 and substring throw.
    */
   public static String getFileExtension(String url) {
      url = url.toLowerCase( Locale.ROOT );
      int pos = url.lastIndexOf(".");
      String ext = url.substring(pos);
      return ext;
   }
   
   public static String getMimeType(String url) {
      url = url.toLowerCase( Locale.ROOT );
      int pos = url.lastIndexOf(".");
      String ext = MimeTypeMap.getFileExtensionFromUrl( url.substring(pos) );
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String type = mime.getMimeTypeFromExtension( ext );
      if( type==null || "".equals(type) ) type = "image/*";
      return type;
   }
   
   public static class RequestTask extends BackgroundTask {
      private Callback callback;
      public RequestTask(Callback callback) {
         this.callback = callback;
      }
      @Override
      public void onPreExecute() {}
      /**
       * params must be, in order, the method, the URL, a HashMap of form fields (or null) and a
       * LinkedHashMap of headers (or null). No work directory is passed on, so an image response
       * yields "no_image".
       */
      @Override
      public String doInBackground(Object... params) {
         String method = (String) params[0];
         String url = (String) params[1];
         HashMap req = (HashMap) (params[2]!=null ? params[2] : null);
         LinkedHashMap head = (LinkedHashMap) (params[3]!=null ? params[3] : null);
         String result = executeRequest(method, url, req, null, "", head);
         return result;
      }
      public void deliverResult(String result) {
         callback.onResult(result);
      }
      @Override
      public void onPostExecute(Object result) {
         deliverResult( (String) result );
      }
   }

   
   /* INTERFACE */


   public interface Callback {
      void onResult(String result);
   }
   
   
   /* HTTP REQUEST */

   
   public static String request(String callMethod, String path, HashMap params) {
      // Compares the main looper's thread with the current one; a call from the UI thread gets
      // "error:UIThread" and sends nothing.
      if( (Looper.getMainLooper().getThread()==Thread.currentThread()) ) {
         // error -- we want async call
         return "error:UIThread";
      }
      return executeRequest(callMethod, path, params, null, "", null);
   }
   
   /**
    * file is "fieldName::path" to upload one file as multipart, or "" for none; workDir receives
    * image responses. Any method other than "POST" is sent as a GET, the builder's default.
    */
   public static String executeRequest(String callMethod, String path, HashMap params, File workDir, String file, LinkedHashMap head) {
      String result = "";
      if( (Looper.getMainLooper().getThread()==Thread.currentThread()) ) {
         // error -- we want async call
         return "error:UIThread";
      }
      // create Okhttp instance
      TimeUnit unit = TimeUnit.MINUTES;
      // A new client is built for every call, with 3-minute connect, read and write timeouts and
      // no response cache.
      OkHttpClient httpClient = new OkHttpClient.Builder()
         .connectTimeout(3, unit)
         .readTimeout(3, unit)
         .writeTimeout(3, unit)
         .cache(null)
         .build();
      // Tags the socket traffic of this thread with its id, truncated to int, for Android's
      // network statistics.
      TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
      // construct request
      Request.Builder requestBuilder = new Request.Builder()
         .cacheControl(new CacheControl.Builder().noCache().build())
         .url(path);
      // add headers if any
      if(head!=null) {
         String name;
         // Headers are added in the map's iteration order; keys and values must be Strings or the
         // casts throw.
         for (Iterator<?> iterator = head.keySet().iterator(); iterator.hasNext(); ) {
            name = (String) iterator.next();
            requestBuilder.addHeader(name, (String) head.get((Object)name));
         }
      }
      // add params if post
      if ("POST".equals(callMethod)) {
         // add form or multipart
         RequestBody requestBody;
         // Only a value that splits into exactly two parts on "::" is treated as an upload;
         // anything else falls through to a plain form.
         if ( !"".equals(file) && file.split("::").length == 2 ) {
            // add file
            MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
               .setType(MultipartBody.FORM);
            // add file
            String[] parts = file.split("::");
            String fileName = parts[0];
            String filePath = parts[1];
            String fileType = getMimeType(filePath);
            String fileExt  = getFileExtension(filePath);
            File file_data = new File(filePath);
            // the extension already starts with a dot
            multiBuilder.addFormDataPart(fileName, "image"+fileExt, RequestBody.create( MediaType.get(fileType), file_data) );
            // add params
            String key;
            for (Iterator<?> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
               key = (String) iterator.next();
               multiBuilder.addFormDataPart(key, (String) params.get((Object) key));
            }
            requestBody = multiBuilder.build();
         }else{
            // add form
            FormBody.Builder formBody = new FormBody.Builder();
            // add params
            String key;
            if (params != null) {
               for (Iterator<?> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                  key = (String) iterator.next();
                  formBody.add(key, (String) params.get((Object) key));
               }
            }
            // create body from form
            requestBody = formBody.build();
         }
         // check for json request
         if( params!=null && params.containsKey("POST_JSON") ) {
            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            requestBuilder.post( RequestBody.create( (String) params.get("POST_JSON"), JSON) );
         }else{
            requestBuilder.post(requestBody);
         }
      }
      Request request = requestBuilder.build();
      try (Response response = httpClient.newCall(request).execute()) {
         if (response.isSuccessful()) {
            MediaType contentType = response.body().contentType();
            String responseType = contentType!=null ? contentType.toString() : "";
            // contentLength is -1 when the server sends no length, so only an explicit 0 triggers
            // "no_image".
            int responseSize = (int) response.body().contentLength();
            long timeStamp = System.currentTimeMillis();
            // check for image
            if( responseType.contains("image") ) {
               if( responseSize==0 || workDir==null ) return "no_image";
               String fileType  = "jpg";
               // The id lies between 1000 and 100000999; with 0.5 from Math.random it is 50001000,
               // giving "50001000_<millis>_file.jpg".
               int fileID   = ( (int) ((Math.random() * 100000000) + 1000) );
               // The returned name carries the "image::" prefix but no directory; the saved file
               // always gets a ".jpg" suffix regardless of the image type.
               String imageData = "image::"+fileID+"_"+timeStamp+"_file."+fileType;
               String imageFile = workDir.getAbsolutePath()+"/"+fileID+"_"+timeStamp+"_file."+fileType;
               InputStream is = response.body().byteStream();
               byte[] buffer = new byte[4096];
               int bytes;
               OutputStream output = new FileOutputStream( (new File(imageFile)) );
               while((bytes = is.read(buffer)) != -1) {
                  output.write(buffer, 0, bytes);
               }
               output.close();
               result = imageData;
            }else{
               // no image
               result = response.body().string();
            }
         }
      } catch (Exception e) {
         // Network, I/O and cast failures all end here and become "error:" followed by the
         // exception text.
         result = "error:"+e.toString();
      }
      return result;
   }
   
}
