package com.syvatro.staug.analytics;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers that build analytics strings and values from events.
 */
public class AnalyticsEventHelper
{

	/**
	 * Creates a products string representing the purchased product. Format:
	 *
	 * purchaseType;productId[.marketplace][;units;price]
	 * The units and price are only added for a completed purchase.
	 *
	 * @param lastEvent Event providing the product information
	 * @return null if the event is not a purchase start or purchase complete event
	 */
	public static String getProductsString(TrackEvent lastEvent) {
		// Stays null unless the event is a purchase start or purchase complete.
		String productsString = null;

		if (lastEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
				lastEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
			// Example: productId "p1", marketplace androidStore, completed with 1 unit at "2.99"
			// gives "<type>;p1.androidStore;1;2.99".
			productsString = String.format(Locale.US, "%s;%s", lastEvent.purchaseType,
					lastEvent.productId);

			// NONE has an empty label, so neither the dot nor a suffix is added.
			if (lastEvent.marketplace != null && !Strings.isNullOrEmpty(lastEvent.marketplace.toString())) {
				productsString = String.format(Locale.US, "%s.%s", productsString, lastEvent.marketplace.toString());
			}

			if (lastEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
				// A null price becomes an empty field, so the string then ends in ";".
				productsString = String.format(Locale.US, "%s;%d;%s", productsString, lastEvent.units, Strings.nullToEmpty(lastEvent.price));
			}
		}

		return productsString;
	}

	public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
		// Micros are millionths: "2990000" gives 2.99. Text that is not a number throws
		// NumberFormatException.
		double price = Double.parseDouble(priceAmountMicros) / 1000000;

		// No thousands separator and decimals up to *_micros_ precison
		String pattern = "#.######";
		// Trailing zeros are dropped, so 3.0 formats as "3". The separator follows the default
		// locale's symbols.
		DecimalFormat purchaseFormatter = new DecimalFormat(pattern);

		return purchaseFormatter.format(price);
	}

	private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
		Locale locale = MainApplication.getAppContext().getResources().getConfiguration().locale;

		if (formattedPrice != null) {
			// Strips digits, dots, commas, whitespace and '+', so "$ 1,99" leaves "$".
			String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

			//find which locale in the device the currency is used
			for (Locale availableLocale : NumberFormat.getAvailableLocales()) {
				// The first locale whose symbol matches, in either form, wins; locales sharing a
				// symbol resolve to whichever is listed first.
				if (NumberFormat.getCurrencyInstance(availableLocale).getCurrency().getSymbol(availableLocale).equals(currencySymbol) ||
						NumberFormat.getCurrencyInstance(availableLocale).getCurrency().getSymbol().equals(currencySymbol)) {
					return availableLocale;
				}
			}
			DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.",
					formattedPrice, locale.toString());
		}

		// The device locale is used when the price is null or its symbol matches no locale.
		return locale;
	}

	public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
		Locale locale = getLocaleOfFormattedPrice(formattedPrice);

		return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
	}

	public static String getPriceFromFormattedPrice(String formattedPrice) {
		if (formattedPrice == null) {
			return null;
		}
		formattedPrice = formattedPrice.trim();
		String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
		// Example: "12,50 €" puts the symbol at position 6, so the text before it, "12,50",
		// becomes "12.50".
		int currencySymbolPos = formattedPrice.indexOf(currencySymbol);
		String priceString;

		//the currency symbol is at the start of the price
		if (currencySymbolPos == 0) {
			priceString = formattedPrice.substring(currencySymbol.length()).trim();
		} else {
			priceString = formattedPrice.substring(0, currencySymbolPos).trim();
		}

		//in case of comma is the decimal separator it's replaced by dot
		priceString = priceString.replaceAll(",", ".");

		return priceString;
	}

	/**
	 * The folio fixes only the axis; the flipped state comes from the device. Example:
	 * PORTRAIT_FLIPPED with LANDSCAPE_ONLY gives LANDSCAPE_FLIPPED. Other settings pass the device
	 * orientation through.
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioOrientations, AnalyticsOrientation deviceOrientation) {
		AnalyticsOrientation folioOrientation = deviceOrientation;
		if (folioOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			if (deviceOrientation.isFlipped()) {
				folioOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
			} else {
				folioOrientation = AnalyticsOrientation.LANDSCAPE;
			}
		} else if (folioOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			if (deviceOrientation.isFlipped()) {
				folioOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
			} else {
				folioOrientation = AnalyticsOrientation.PORTRAIT;
			}
		}
		return folioOrientation;
	}

	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent trackEvent, TrackEvent trackEventWithUpdatedAttributes) {
		trackEvent.networkStatus = trackEventWithUpdatedAttributes.networkStatus;
		// Only the first event type decides; an empty type list throws.
		if (TrackEventType.isFolioRelatedEvent(trackEvent.eventTypes.get(0))) {
			trackEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(trackEvent.folioSupportedOrientations, trackEventWithUpdatedAttributes.orientation);
		} else {
			trackEvent.orientation = trackEventWithUpdatedAttributes.orientation;
		}
	}

	/**
	 * Creates a page name for Omniture
	 *
	 * @param event TrackEvent providing the information used to generate the page name
	 * @return string containing the Omniture page name
	 */
	public static String getOmniturePageName(TrackEvent event) {
		// Example: name "View", folio "F", stack title "S" gives "View | F | S". The stack id is
		// used only when the title is empty.
		String pageName = event.getName();

		if (!Strings.isNullOrEmpty(event.folioName)) {
			pageName += " | " + event.folioName;

			if (!Strings.isNullOrEmpty(event.stackTitle)) {
				pageName += " | " + event.stackTitle;
			} else if (!Strings.isNullOrEmpty(event.stackId)) {
				pageName += " | " + event.stackId;
			}
		}

		return pageName;
	}

	public static String getEventContext(TrackEvent event) {
		boolean isOverlayEvent = false;
		String eventContext = null;
		// Only the first event type is used; the result is null when its short name is null or
		// empty.
		String inEventType = event.eventTypes.get(0).getShortEventName();
		if (inEventType != null && inEventType.length() > 0) {
			// Each part is cut to a UTF-8 byte budget: 10 for the type, 27 folio, 25 stack, 3
			// screen, 25 overlay.
			eventContext = trim(inEventType, 10);

			if (!Strings.isNullOrEmpty(event.folioName)) {
				eventContext += " | " + trim(event.folioName, 27);

				if (!Strings.isNullOrEmpty(event.stackTitle)) {
					eventContext += " | " + trim(event.stackTitle, 25);
					isOverlayEvent = true;
				} else if (!Strings.isNullOrEmpty(event.stackId)) {
					eventContext += " | " + trim(event.stackId, 25);
					isOverlayEvent = true;
				}

				// Screen and overlay are added only when a stack title or id was present.
				if (isOverlayEvent) {
					if (!Strings.isNullOrEmpty(event.screenId)) {
						eventContext += " | " + trim(event.screenId, 3);
					}

					if (!Strings.isNullOrEmpty(event.overlayName)) {
						eventContext += " | " + trim(event.overlayName, 25);
					}
				}
			}
		}

		return eventContext;
	}

	// Ensure string is within byte limit.
	// Truncate on a character boundary so the result stays a valid string.
	// The upper bits of the byte at the start of a sequence tell how long the sequence is.
	private static String trim(String s, int bytes) {
		try {
			int charCount = 0;
			byte[] utf8Bytes = s.getBytes("UTF-8");
			// Strings already within the budget are returned unchanged.
			if (utf8Bytes.length > bytes) {
				for (int i = 0; i <= bytes; ) {
					c0_test:
					{
						if ((utf8Bytes[i] & 0x80) == 0) {
							i++;
							break c0_test;
						} else if ((utf8Bytes[i] & 0xE0) == 0xC0) {
							i += 2;
							break c0_test;
						} else if ((utf8Bytes[i] & 0xF0) == 0xE0) {
							i += 3;
							break c0_test;
						} else {
							i += 4;
						}
					}
					if (i <= bytes) {
						// A four-byte sequence is two chars (a surrogate pair) in the string.
						charCount += Character.charCount(s.codePointAt(charCount));
					}
				}
				s = s.substring(0, charCount);
			}
		} catch (UnsupportedEncodingException ex) {
			// Java always supports UTF-8, so this branch is not expected to run.
			s = "";
		}

		return s;
	}

	/**
	 * Does the given trackingType represent a tracking event that changes data
	 * which needs to be persisted in the database?
	 *
	 * @param trackingType type of the tracking event
	 * @return true if the tracking event's data needs to be persisted
	 */
	public static boolean isPersistedData(int trackingType) {
		// Any type not listed returns false, so a new persisted type has to be added here.
		switch (trackingType) {
			case 2:
			case 30:
			case 18:
			case 3:
			case 33:
			case 42:
			case 25:
				return true;
			default:
				return false;
		}
	}
}
