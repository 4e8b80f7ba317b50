/*
 * Holds one store product's type, id, price and text fields, built either from a JSON details
 * string or from an Amazon Item. Type maps the store strings "inapp" and "subs" to enum values.
 * toString returns the JSON the product was built from; for an Item-built product it encodes the
 * fields to JSON once and caches the result.
 */
package com.syvatro.staug.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	public enum Type {
		SINGLE ("inapp"),
		SUBSCRIPTION ("subs");
		
		private String _type;
		private Type (String type) {
			_type = type;
		}
		
		@Override
		public String toString() {
			return _type;
		}
		
		/**
		 * Compares content, so any CharSequence works; null or a string matching neither value
		 * throws IllegalArgumentException.
		 */
		public static Type fromString(CharSequence type) {
			if (type != null) {
				for (Type t : Type.values()) {
					if (t.toString().contentEquals(type)) {
						return t;
				    }
				}
			}
			throw new IllegalArgumentException ("Unknown product type");
		}
	}
	
	public final Type type;
	public final String id;
	public final String price;
	public final String priceAmountMicros;
	public final String priceCurrencyCode;
	public final String title;
	public final String description;
	/**
	 * Cached JSON text; the JSON constructor sets it, otherwise toString fills it lazily.
	 */
	private String _json;
	
	public Product(String json) throws JSONException {
		_json = json;
		JSONObject jsonObj = new JSONObject(_json);
		// optString returns an empty string for a missing key instead of throwing, so only
		// malformed JSON or an unknown type fails here.
		id = jsonObj.optString("productId");
		type = Type.fromString(jsonObj.optString("type"));
		price = jsonObj.optString("price");
		priceAmountMicros = jsonObj.optString("price_amount_micros");
		priceCurrencyCode = jsonObj.optString("price_currency_code");
		title = jsonObj.optString("title");
		description = jsonObj.optString("description");
	}
	
	public Product(Item item) throws IllegalArgumentException {
		id = item.getSku();
		price = item.getPrice();
		// An Item supplies no micros amount or currency code, so both stay null.
		priceAmountMicros = null;
		priceCurrencyCode = null;
		title = item.getTitle();
		description = item.getDescription();
		// ENTITLED maps to SINGLE and SUBSCRIPTION to SUBSCRIPTION; any other Item type throws.
		if (item.getItemType() == Item.ItemType.ENTITLED) {
			type = Product.Type.SINGLE;
		} else if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
			type = Product.Type.SUBSCRIPTION;
		} else {
			throw new IllegalArgumentException ("We don't support such item type: " + item.getItemType());
		}
	}

	@Override
	public String toString() {
		if (_json == null) {
			JSONObject jsonObj = new JSONObject();
			try {
			
				String keys[] = {
						"productId",
						"type",
						"price",
						"title",
						"description",
						"price_amount_micros",
						"price_currency_code"
							};
				String values[] = {
						id,
						type.toString(),
						price,
						title,
						description,
						priceAmountMicros,
						priceCurrencyCode
							};
				
				for (int i=0;i<keys.length;i++) {
					// putOpt skips null values, so an Item-built product's JSON leaves out the two
					// price fields.
					jsonObj.putOpt(keys[i], values[i]);
				}
			
				_json = jsonObj.toString();
			} catch (JSONException e) {
				// On an encoding error _json stays null, so this returns null and the encoding is
				// tried again on the next call.
				DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
			}
		}
		return _json;
	}
}
