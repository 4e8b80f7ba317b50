// Stand-in for the Amazon In-App Purchasing SDK's item (com.amazon.inapp.purchasing), which no
// package registry serves. Written from its callers in this tree (purchasing.Product,
// purchasing.AmazonPurchasingManager): a store item as the item data request describes it.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType {
		ENTITLED,
		SUBSCRIPTION,
		CONSUMABLE
	}

	private final String _sku;
	private final ItemType _itemType;
	private final String _price;
	private final String _title;
	private final String _description;

	public Item(String sku, ItemType itemType, String price, String title, String description) {
		_sku = sku;
		_itemType = itemType;
		_price = price;
		_title = title;
		_description = description;
	}

	public String getSku() {
		return _sku;
	}

	public ItemType getItemType() {
		return _itemType;
	}

	/** The price as the store shows it, formatted with its currency. */
	public String getPrice() {
		return _price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
