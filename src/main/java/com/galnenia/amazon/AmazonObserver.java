/*
 * Keeps one Amazon store user together with that user's game account id and token, and gives the
 * user a private preferences file named after them. That file holds the pending receipts
 * (PurchaseBackup) and the purchase updates offset. PurchaseBackup is handed this observer when it
 * is built, and the tests expect a new observer for the same user to see the receipts an earlier
 * one saved.
 */
package com.galnenia.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Offset;
import com.galnenia.amazon.util.PurchaseBackup;

/**
 * The current Amazon user and game account, with that user's own preferences: the pending
 * receipts (PurchaseBackup) and the purchase updates offset.
 */
public class AmazonObserver
{
  private static final String OFFSET_KEY = "Offset";
  private Context context;
  private String currentUser;
  private String galneniaId;
  private String galneniaToken;
  private PurchaseBackup purchaseList;

  public AmazonObserver(Context context, String currentUser, String galneniaId, String galneniaToken)
  {
    this.context = context;
    this.currentUser = currentUser;
    this.galneniaId = galneniaId;
    this.galneniaToken = galneniaToken;
    // Handed this observer after every field above is set.
    this.purchaseList = new PurchaseBackup(this);
  }

  public String getCurrentUser()
  {
    return this.currentUser;
  }

  public String getGalneniaId()
  {
    return this.galneniaId;
  }

  public String getGalneniaToken()
  {
    return this.galneniaToken;
  }

  public PurchaseBackup getPurchaseList()
  {
    return this.purchaseList;
  }

  public SharedPreferences getCurrentUserSharedPreferences()
  {
    // The file name is a fixed prefix followed by the user id, so users "keeper" and "another"
    // never share pending receipts or offsets.
    return this.context.getSharedPreferences("AmazonPurchase_" + this.currentUser, Context.MODE_PRIVATE);
  }

  public SharedPreferences.Editor getCurrentUserSharedPreferencesEditor()
  {
    return getCurrentUserSharedPreferences().edit();
  }

  public void writeOffset(Offset offset)
  {
    // Saves the offset's string form with a synchronous commit; the tests expect an
    // Offset("offset-2") to read back as "offset-2".
    getCurrentUserSharedPreferencesEditor().putString(OFFSET_KEY, offset.toString()).commit();
  }
}
