/*
 * Holds the receipt fields that are sent to the shop server: item type, subscription start and
 * end, SKU and purchase token. It is built either from an Amazon Receipt or from stored primitive
 * values. Its getters turn a missing date into 0, and the primitive constructor turns 0 back into
 * no date, so both forms round-trip through the same long values.
 */
package com.galnenia.amazon.util;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;

public class AmazonReceipt
{
  private Item.ItemType itemType;
  private Date startDate;
  private Date endDate;
  private String sku;
  private String purchaseToken;

  public AmazonReceipt(Receipt receipt)
  {
    SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
    this.itemType = receipt.getItemType();
    // A receipt without a subscription period leaves both dates null.
    if (subscriptionPeriod == null)
    {
      this.startDate = null;
      this.endDate = null;
    }
    else
    {
      this.startDate = subscriptionPeriod.getStartDate();
      this.endDate = subscriptionPeriod.getEndDate();
    }
    this.sku = receipt.getSku();
    this.purchaseToken = receipt.getPurchaseToken();
  }

  public AmazonReceipt(String itemTypeName, long startTime, long endTime, String sku, String purchaseToken)
  {
    // An unknown or null type name makes valueOf throw, and the type then falls back to
    // CONSUMABLE.
    try
    {
      Item.ItemType parsedItemType = Item.ItemType.valueOf(itemTypeName);
      this.itemType = parsedItemType;
    }
    catch (Exception e)
    {
    	  this.itemType = Item.ItemType.CONSUMABLE;
    }

    // A time of zero or less means no date, matching the 0 that the getters return for a null
    // date.
    if (startTime > 0L)
      this.startDate = new Date(startTime);
    else
      this.startDate = null;
    if (endTime > 0L)
      this.endDate = new Date(endTime);
    else
      this.endDate = null;
    this.sku = sku;
    this.purchaseToken = purchaseToken;
  }
  
  public long getEndDateTime()
  {
    return this.endDate != null ? this.endDate.getTime() : 0L;
  }

  public Item.ItemType getItemType()
  {
    return this.itemType;
  }

  public String getItemTypeString()
  {
    return this.itemType.name();
  }

  public String getPurchaseToken()
  {
    return this.purchaseToken;
  }

  public String getSku()
  {
    return this.sku;
  }

  public long getStartDateTime()
  {
    return this.startDate != null ? this.startDate.getTime() : 0L;
  }
}
