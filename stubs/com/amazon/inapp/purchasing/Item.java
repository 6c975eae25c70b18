// Stand-in for Amazon in-app purchasing (billing): the kinds of item.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}
}
