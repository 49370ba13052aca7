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

import pd.b0_2;
import pd.c0_2;
import pd.d0_2;
import pd.d_2;
import pd.s_2;
import pd.x_2;
import pd.y_2;
import pd.z_2;

import app.util.BackgroundTask;

/**
 * Static helpers that run HTTP calls synchronously on the calling thread. Failures come back as
 * strings starting with "error:" rather than being thrown.
 */
public abstract class HttpRequests {
   
   /**
    * Returns the lower-cased text from the last dot, including the dot. For example, "a/Photo.JPG"
    * gives ".jpg".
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
      @Override
      public String doInBackground(Object... params) {
         // Expects the params in the order method, url, form map, header map; either map may be
         // null.
         String method = (String) params[0];
         String url = (String) params[1];
         HashMap req = (HashMap) (params[2]!=null ? params[2] : null);
         LinkedHashMap head = (LinkedHashMap) (params[3]!=null ? params[3] : null);
         // No work directory is passed, so an image response here always yields "no_image".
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
      // Network I/O is refused on the main thread, and the caller gets "error:UIThread" instead.
      if( (Looper.getMainLooper().getThread()==Thread.currentThread()) ) {
         // error -- we want async call
         return "error:UIThread";
      }
      return executeRequest(callMethod, path, params, null, "", null);
   }
   
   public static String executeRequest(String callMethod, String path, HashMap params, File workDir, String file, LinkedHashMap head) {
      String result = "";
      if( (Looper.getMainLooper().getThread()==Thread.currentThread()) ) {
         // error -- we want async call
         return "error:UIThread";
      }
      // create Okhttp instance
      TimeUnit unit = TimeUnit.MINUTES;
      z_2 httpClient = new z_2.a_2()
         .f(3, unit)
         .R(3, unit)
         .K(3, unit)
         .d(null)
         .c();
      // Tags this thread's socket traffic for TrafficStats, using the thread id cut to an int.
      TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
      // construct request
      b0_2.a_2 requestBuilder = new b0_2.a_2()
         .c(new d_2.a_2().d().a())
         .r(path);
      // add headers if any
      if(head!=null) {
         String name;
         for (Iterator<?> iterator = head.keySet().iterator(); iterator.hasNext(); ) {
            name = (String) iterator.next();
            requestBuilder.a(name, (String) head.get((Object)name));
         }
      }
      // add params if post
      if ("POST".equals(callMethod)) {
         // add form or multipart
         c0_2 requestBody;
         // The file is given as "fieldName::path", for example "photo::/sdcard/a.png". Anything
         // without exactly two parts falls back to a plain form.
         if ( !"".equals(file) && file.split("::").length == 2 ) {
            // add file
            y_2.a_2 multiBuilder = new y_2.a_2()
               .f(y_2.l);
            // add file
            String[] parts = file.split("::");
            // The first part names the form field, while the uploaded file name is always "image"
            // plus the extension, such as "image.png".
            String fileName = parts[0];
            String filePath = parts[1];
            String fileType = getMimeType(filePath);
            String fileExt  = getFileExtension(filePath);
            File file_data = new File(filePath);
            // the extension already starts with a dot
            multiBuilder.b(fileName, "image"+fileExt, c0_2.e( x_2.g(fileType), file_data) );
            // add params
            String key;
            for (Iterator<?> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
               key = (String) iterator.next();
               multiBuilder.a(key, (String) params.get((Object) key));
            }
            requestBody = multiBuilder.e();
         }else{
            // add form
            s_2.a_2 formBody = new s_2.a_2();
            // add params
            String key;
            if (params != null) {
               for (Iterator<?> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                  key = (String) iterator.next();
                  formBody.a(key, (String) params.get((Object) key));
               }
            }
            // create body from form
            requestBody = formBody.c();
         }
         // check for json request
         if( params!=null && params.containsKey("POST_JSON") ) {
            x_2 JSON = x_2.g("application/json; charset=utf-8");
            requestBuilder.j( c0_2.c( (String) params.get("POST_JSON"), JSON) );
         }else{
            requestBuilder.j(requestBody);
         }
      }
      b0_2 request = requestBuilder.b();
      try {
         d0_2 response = httpClient.a(request).j();
         // A non-success status leaves the result as "".
         if (response.N()) {
            String responseType = response.b().j().toString();
            int responseSize = (int) response.b().i();
            long timeStamp = System.currentTimeMillis();
            // check for image
            if( responseType.contains("image") ) {
               // An empty body or a missing work directory both give "no_image", and nothing is
               // written.
               if( responseSize==0 || workDir==null ) return "no_image";
               String fileType  = "jpg";
               // The id ranges from 1000 to 100000999, and the millisecond timestamp is added to
               // keep names distinct. An example is "12345678_1700000000000_file.jpg". The file is
               // saved as .jpg whatever the actual image type.
               int fileID   = ( (int) ((Math.random() * 100000000) + 1000) );
               // Only the file name is returned, after "image::". The caller resolves it against
               // workDir.
               String imageData = "image::"+fileID+"_"+timeStamp+"_file."+fileType;
               String imageFile = workDir.getAbsolutePath()+"/"+fileID+"_"+timeStamp+"_file."+fileType;
               InputStream is = response.b().b();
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
               result = response.b().v();
            }
         }
      } catch (Exception e) {
         // Any exception, including I/O while saving the image, is turned into an "error:" string.
         result = "error:"+e.toString();
      }
      return result;
   }
   
}
