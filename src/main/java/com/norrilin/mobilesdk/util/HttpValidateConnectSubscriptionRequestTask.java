/*
 * Fetches the subscriptions resource from a base URL with HTTP Basic credentials and reports
 * either the response body or an exception message to a NetworkListener. The caller sets the base
 * URL, username and password through the setters before execute. sendRequest runs on the
 * background thread and deliverResult on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpValidateConnectSubscriptionRequestTask extends AsyncTask<String, Void, String>
{

   private Context  context;
   /**
    * Appended directly to baseUrl, with no separator added.
    */
   private String   subscriptionsPath = "/subscriptions";
   private String   baseUrl = "";
   private String   username = "";
   private String   password = "";
   private String   licenseKey = "";
   private static final String logTag = HttpValidateConnectSubscriptionRequestTask.class.getName();
   /**
    * Stays 200 unless there is no network (0) or an exception is caught (4).
    */
   private int  	errorCode = 200;
   public NetworkListener listener;

   @Override
   protected String doInBackground(String... params)
   {
      return sendRequest(params);
   }

   @Override
   protected void onPostExecute(String result)
   {
      deliverResult(result);
   }

   public HttpValidateConnectSubscriptionRequestTask(Context context)
   {
      this.context = context;
   }

   public void setBaseUrl(String url)
   {
      this.baseUrl = url;
   }

   public void setUsername(String username)
   {
      this.username = username;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public void setLicenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
   }

   public void setListener(NetworkListener listener)
   {
      this.listener = listener;
   }

   protected String sendRequest(String... params)
   {
      if(!Utils.isNetworkAvailable(context))
      {
         errorCode = 0;
         return "CSSNProcessingErrorCouldNotReachServer";
      }
      String accept = "application/json";

      OkHttpClient client = new OkHttpClient();
      Formatter fmt = new Formatter();
      try
      {
         String url = baseUrl + subscriptionsPath;
         String credentials = Credentials.basic(username, password);
         Request request = new Request.Builder()
            .header("Authorization", credentials)
            .addHeader("Accept", accept)
            .url(url)
            .build();
         // The body is returned for any completed response whatever its HTTP status, so a rejected
         // login still arrives with errorCode 200; only exceptions set errorCode 4.
         return client.newCall(request).execute().body().string();
      }
      catch(ProtocolException e)
      {
         // ProtocolException is caught before the IOException it extends, and ParseException and
         // Exception catch the rest; each branch logs the error and returns its message with
         // errorCode 4.
         Utils.log(logTag, "failed: " + e.getMessage());
         errorCode = 4;
         return e.getMessage();
      }
      catch(IOException e)
      {
         Utils.log(logTag, "failed: " + e.getMessage());
         errorCode = 4;
         return e.getMessage();
      }
      catch(ParseException e)
      {
         Utils.log(logTag, "failed: " + e.getMessage());
         errorCode = 4;
         return e.getMessage();
      }
      catch (Exception e)
      {
         Utils.log(logTag, "failed: " + e.getMessage());
         errorCode = 4;
         return e.getMessage();
      }
      finally
      {
         // Closes the formatter on every path, including returns from the try block.
         fmt.close();
      }
   }

   protected void deliverResult(String result)
   {
      // The listener receives the result and errorCode on the main thread.
      super.onPostExecute(result);
      if (listener != null)
      {
         listener.onResult(result, errorCode);
      }
   }
}
