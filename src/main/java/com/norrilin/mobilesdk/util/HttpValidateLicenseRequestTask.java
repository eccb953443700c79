/*
 * Asks a license service for the details of a license key with an HttpURLConnection GET to a host
 * set through setHost. The key from setCredentials is sent in a LicenseKey Authorization header.
 * The response is read line by line into one string, and errors become their exception message
 * with errorCode 4. As in the other tasks, onPostExecute passes the result and errorCode to the
 * NetworkListener on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Formatter;

public class HttpValidateLicenseRequestTask extends AsyncTask<String, Void, String>
{

   private Context  context;
   /**
    * The %s is replaced by host alone, so host carries no scheme or path.
    */
   private String   urlTemplate = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
   private String   host = "";
   private String   credentials = "";
   private static final String logTag = HttpValidateLicenseRequestTask.class.getName();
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

   public HttpValidateLicenseRequestTask(Context context)
   {
      this.context = context;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public void setCredentials(String credentials)
   {
      this.credentials = credentials;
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
      Formatter fmt = new Formatter();
      HttpURLConnection urlConnection = null;
      try
      {
         String url = fmt.format(urlTemplate, host).toString();
         // The key is encoded with Encoding.encode; unlike in the image task, line breaks are not
         // stripped here.
         String credentialsHeader = "LicenseKey " + Encoding.encode(this.credentials.getBytes());

         URL myUrl = new URL(url);
         // No request method is set, so HttpURLConnection sends a GET.
         urlConnection = (HttpURLConnection) myUrl.openConnection();
         urlConnection.setRequestProperty("Authorization", credentialsHeader);

         // getInputStream throws an IOException for error statuses, which lands in the catch below
         // with errorCode 4.
         BufferedReader reader = new BufferedReader(new InputStreamReader(
                 urlConnection.getInputStream()
              )
           );
           StringBuilder sb = new StringBuilder();
           String line;
           while ((line = reader.readLine()) != null) {
               // Every line gets a trailing newline, so a non-empty result always ends with one.
               sb.append(line + "\n");
           }
           reader.close();
           return sb.toString();
      }
      catch(ProtocolException e)
      {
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
         fmt.close();
         if(urlConnection != null)
         {
            // Disconnect runs on every path, releasing the connection even after a failure.
            urlConnection.disconnect();
         }
      }
   }

   protected void deliverResult(String result)
   {
      super.onPostExecute(result);
      if (listener != null)
      {
         listener.onResult(result, errorCode);
      }
   }
}
