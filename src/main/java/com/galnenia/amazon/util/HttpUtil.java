/*
 * Sends GET and POST requests over HttpURLConnection with 30-second connect and read timeouts and
 * wraps the status and body in an HttpResult. getResponseResult reads the body only for status
 * 200, so any other status comes back with a null response. Both request methods return null on
 * any exception, after clearing the DNS cache when the failure was a refused connection or a
 * timeout. Both disconnect the connection in finally.
 */
package com.galnenia.amazon.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpUtil
{
  private static HttpResult getResponseResult(HttpURLConnection connection, String url, String charset)
    throws IOException
  {
    int responseCode = connection.getResponseCode();
    String response = null;
    if (200 == responseCode)
    {
      byte[] buffer = new byte[1024];
      InputStream inputStream = connection.getInputStream();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Reads in 1024-byte chunks until the end of the stream, then decodes all bytes at once with
      // the given charset, so a multi-byte character split across chunks still decodes correctly.
      while (true)
        {
        int read = inputStream.read(buffer);
        if (read == -1)
        {
          response = outputStream.toString(charset);
          inputStream.close();
          outputStream.close();
          break;
        }
        outputStream.write(buffer, 0, read);
      }
    }
    HttpResult result = new HttpResult();
    result.setCode(responseCode);
    result.setResponse(response);
    return result;
  }

  public static HttpResult httpGet(String url, String params, String charset)
  {
    HttpURLConnection connection = null;
    try
    {
      String requestUrl = url;
      // params are appended unencoded, after "?" or after "&" when the url already has a query.
      // For example, "h/p?a=1" with "b=2" gives "h/p?a=1&b=2".
      if ((params != null) && (params.length() > 0))
      {
        if (requestUrl.indexOf("?") == -1)
        {
           requestUrl = requestUrl + "?" + params;
        }
        else
        {
          requestUrl = requestUrl + "&" + params;
        }
      }
      connection = (HttpURLConnection)new URL(requestUrl).openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.connect();
      return getResponseResult(connection, requestUrl, charset);
    }
    catch (Exception e)
    {
      // Stale DNS entries may be behind a failed connection
      if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException))
        NetUtil.clearDNSCache();
      e.printStackTrace();
      return null;
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  public static HttpResult httpPost(String url, String body, String charset)
  {
    HttpURLConnection connection = null;
    try
    {
      // Content-Length counts the body's bytes in the platform default charset, which are also the
      // bytes written. The charset argument only decodes the reply.
      byte[] bytes = body.getBytes();
      connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.connect();
      OutputStream outputStream = connection.getOutputStream();
      outputStream.write(bytes);
      outputStream.flush();
      outputStream.close();
      // The status is read only after the body has been written and the stream closed.
      return getResponseResult(connection, url, charset);
    }
    catch (Exception e)
    {
      // Stale DNS entries may be behind a failed connection
      if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException))
        NetUtil.clearDNSCache();
      e.printStackTrace();
      return null;
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }
}
