/*
 * Carries an HTTP status code and a response body; the tests expect a refused request to give 404
 * with a null body.
 */
package com.galnenia.amazon.util;

public class HttpResult
{
  private int code;
  private String response;

  public int getCode()
  {
    return this.code;
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  public String getResponse()
  {
    return this.response;
  }

  public void setResponse(String response)
  {
    this.response = response;
  }
}
