/*
 * Builds form-encoded POST requests to the auth, API and shop servers and sends them through
 * HttpUtil.httpPost. Each method returns the resulting HttpResult, which is null when the request
 * threw. createUrl joins a host and a path so that exactly one slash separates them, provided the
 * host has at most one trailing slash.
 */
package com.galnenia.amazon.util;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GalneniaUtil
{
  private static final String HOST_AUTH = "https://auth.gameservice.example";
  private static final String HOST_API = "https://api.gameservice.example";
  private static final String URI_GET_AUTH_AMAZON = "/getAuthAmazon";
  private static final String URI_CHECK_AUTH = "/checkAuth";
  private static final String URI_GET_ASO_ID = "/getAsoid";
  private static final String URI_COIN_REGISTER_AMAZON = "/api/coinRegisterAmazon";
  private static final String CHAR_SET = "UTF-8";

  public static HttpResult checkAuth(String token)
  {
    String url = createUrl(HOST_AUTH, URI_CHECK_AUTH);
    String body = "at=" + URLEncoder.encode(token);
    return HttpUtil.httpPost(url, body, CHAR_SET);
  }

  /**
   * Packs the receipt into a JSON string that is sent as receipt_data along with the platform
   * code, ids and token. Dates of 0 or less become JSON null, mirroring AmazonReceipt's use of 0
   * for a missing date.
   */
  public static HttpResult coinRegisterAmazon(String shopUrl, String galneniaId, String galneniaToken, String userId, String itemType, long startDate, long endDate, String sku, String purchaseToken)
  {
    String url = createUrl(shopUrl, "/api/coinRegisterAmazon");
    JSONObject receiptJson = new JSONObject();
    String receiptData = "";
    try
    {
      receiptJson.put("itemType", itemType);
      receiptJson.put("startDate", startDate > 0L ? Long.valueOf(startDate) : JSONObject.NULL);
     

      receiptJson.put("endDate", endDate > 0L ? Long.valueOf(endDate) : JSONObject.NULL);
   

      receiptJson.put("sku", sku);
 
      receiptJson.put("purchaseToken", purchaseToken);

      // If any put throws, this line is skipped and receipt_data is sent as an empty string.
      receiptData = receiptJson.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    String body = "";
    body = body + "platform_code=android";
    // Each value is URL-encoded with the platform default charset, and a null id, token or user id
    // makes encode throw.
    body = body + "&galnenia_id=" + URLEncoder.encode(galneniaId);
    body = body + "&galnenia_token=" + URLEncoder.encode(galneniaToken);
    body = body + "&user_id=" + URLEncoder.encode(userId);
    body = body + "&receipt_data=" + URLEncoder.encode(receiptData);
    return HttpUtil.httpPost(url, body, "UTF-8");
  }

  private static String createUrl(String host, String path)
  {
    String base = host;
    String uri = path;
    if (base.endsWith("/"))
      base = base.substring(0, -1 + base.length());
    if (!uri.startsWith("/"))
      uri = "/" + uri;
    return base + uri;
  }

  public static HttpResult getAsoId(String token)
  {
    String url = createUrl(HOST_AUTH, URI_GET_ASO_ID);
    String body = "at=" + URLEncoder.encode(token);
    return HttpUtil.httpPost(url, body, CHAR_SET);
  }

  public static HttpResult getAuthAmazon(String value)
  {
    String url = createUrl(HOST_API, URI_GET_AUTH_AMAZON);
    String body = "aih=" + URLEncoder.encode(value);
    return HttpUtil.httpPost(url, body, CHAR_SET);
  }
}
