/*
 * Registers an Amazon receipt with the shop server and turns the server's JSON reply into a
 * ResultCode. coinRegister first adds the receipt to the observer's purchase list. It then posts
 * the receipt through GalneniaUtil up to three times and reads each HTTP 200 reply with
 * checkResponse. A network-type result, a non-200 status or a request that threw leads to another
 * attempt, and any other code ends the loop at once.
 */
package com.galnenia.amazon.util;

import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonUtil
{
  private static final int HTTP_RETRY_COUNT = 3;

  
  /**
   * Maps the top-level receipt_result_code to a ResultCode. If that code matches none of the
   * listed ones, it scans the receipt_result array, and the first entry whose result_code is 10001
   * or 20001 decides the result. When nothing matches, the result is SUCCESS. A null body,
   * malformed JSON or a missing key gives ERROR_PURCHASE_NETWORK, so coinRegister retries it.
   */
  private static ResultCode checkResponse(String response)
  {
    if (response == null){
      return ResultCode.ERROR_PURCHASE_NETWORK;
    }
    try
    {
      JSONObject json = new JSONObject(response);
      String code = json.getString("receipt_result_code");
      int i;
      if (code.equals("10001")) {
        return ResultCode.ERROR_PURCHASE_NETWORK;
      	}
      if (code.equals("10002")) 
      	{
        return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
      	}
      if (code.equals("20001"))
      	{
        return ResultCode.ERROR_PURCHASE_INVALID_RECEIPT;
      	}
      if (code.equals("20002"))
      	{
          return ResultCode.ERROR_PURCHASE_NETWORK;
      	}
      if (code.equals("20003"))
      	{
          return ResultCode.ERROR_PURCHASE_NETWORK;
      	}
      if (code.equals("20004"))
      	{
          return ResultCode.ERROR_PURCHASE_NETWORK;
      	}
      if (code.equals("30001"))
      	{
          return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
      	}
      if (code.equals("30002"))
      	{
          return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
      	}
      if (code.equals("30003"))
      	{
          return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
      	}
      if (code.equals("40001"))
      {
        return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
      }
      if (code.equals("40002"))
      {
        return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
      }
      if (code.equals("40003"))
      {
        return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
      }
      // For example, receipt_result_code 20005 with entries whose result_codes are 00000 and 20001
      // gives ERROR_PURCHASE_INVALID_RECEIPT.
      JSONArray results = json.getJSONArray("receipt_result");
      for (i = 0; i < results.length(); i++)
      {
        JSONObject result = results.getJSONObject(i);
        String resultCode = result.getString("result_code");
        if (resultCode.equals("10001"))
          return ResultCode.ERROR_PURCHASE_NETWORK;
        if (resultCode.equals("20001"))
          return ResultCode.ERROR_PURCHASE_INVALID_RECEIPT;
      }
    }
    catch (JSONException e)
    {		  
    	e.printStackTrace();
      	return ResultCode.ERROR_PURCHASE_NETWORK;
    
    }
    
    return ResultCode.SUCCESS;
  }

  public static ResultCode coinRegister(AmazonObserver observer, String shopUrl, AmazonReceipt receipt)
  {

	  // The receipt is queued before any request, so it stays on the list if every attempt fails.
	  observer.getPurchaseList().add(receipt);
	
	  for (int i = 0; i < 3; i++)
	  {
		  HttpResult result = GalneniaUtil.coinRegisterAmazon(shopUrl,
				  								observer.getGalneniaId(), 
				  								observer.getGalneniaToken(),
				  								observer.getCurrentUser(), 
				  								receipt.getItemTypeString(), 
				  								receipt.getStartDateTime(), 
				  								receipt.getEndDateTime(), 
				  								receipt.getSku(), 
				  								receipt.getPurchaseToken());
	      // A null result means the request threw. That case and any non-200 status each use up
	      // one attempt without inspecting a body.
	      if (result != null && result.getCode() == 200)
	      {
	         ResultCode code = checkResponse(result.getResponse());
	         // The receipt stays queued only while the outcome may still change on a retry
	         if ((code != ResultCode.ERROR_PURCHASE_NETWORK) 
	         && (code != ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN) 
	         && (code != ResultCode.ERROR_PURCHASE_NOT_LOGIN) 
	         && (code != ResultCode.ERROR_PURCHASE_UNKNOWN)){
	        		 observer.getPurchaseList().remove(receipt);
	         }
	        if (code != ResultCode.ERROR_PURCHASE_NETWORK){
	               return code;
	        }
	     }
	   }
	
	
	// Reached after three attempts that never produced a non-network code.
	return ResultCode.ERROR_PURCHASE_NETWORK;

	  
  }
  

}
