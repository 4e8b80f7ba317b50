package com.syvatro.staug.jsapi;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioPurchase;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationOwner;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for JS services that report folio state. It turns Folio properties into JSON fields and
 * forwards folio and operation signals to sendFolioUpdate.
 */
public abstract class FolioApiService extends JsApiService
{

	/**
	 * List of folio properties that cause a notification to be sent if the state is
	 * changed
	 */
	protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");
	
	/**
	 * Keys are folio property names, as used in change signals and getFolioJsonValue. Values are
	 * the field names sent to JavaScript, e.g. "canDownload" goes out as "isDownloadable". This
	 * map's iteration order is unspecified, so getFolioJson field order is not stable.
	 */
	protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
		put("id", "id");
		put("downloadSize", "downloadSize");
		put("magazineTitle", "title");
		put("canDownload", "isDownloadable");
		put("isViewable", "isViewable");
		put("canArchive", "isArchivable");
		put("canUpdate", "isUpdatable");
		put("productId", "productId");
		put("folioNumber", "folioNumber");
		put("date", "publicationDate");
		put("description", "folioDescription");
		put("price", "price");
		put("filter", "filter");
		put("targetDimensions", "targetDimensions");
		put("canPurchase", "isPurchasable");
		put("entitlementType", "entitlementType");
		put("hasSections", "hasSections");
		put("isFree", "broker");
		put("isCompatible", "isCompatible");
		put("state", "state");
		put("currentTransactions", "currentTransactions");
		put("isThirdPartyEntitled", "isThirdPartyEntitled");
		put("storeDescription", "description");
	}};

	/**
	 * Must run before addFolioSignals, otherwise null handlers are registered. The handlers are
	 * kept in fields so removeFolioSignals can remove the same instances.
	 */
	protected void init()
	{
		_folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> data)
			{
				onFolioChanged(data);
			}
		};

		_folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
			@Override
			public void onDispatch(List<Operation<?>> data)
			{
				onFolioCurrentOperationsChanged(data);
			}
		};
	}

	// <editor-fold desc="Folio signal handlers">
	protected void onFolioChanged(List<PropertyChange<Folio>> signalData)
	{
		JSONObject data;
		try
		{
			data = new JSONObject();
			boolean stateChanged = false;
			Folio folio = null;
			for (PropertyChange<Folio> change : signalData)
			{
				// The folio is taken from the first change, and every change in the batch is
				// treated as belonging to it.
				if (folio == null)
				{
					folio = change.getChangedObject();
				}
				String name = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
				// Derived properties such as price, state or entitlementType ignore the new value
				// and are read from the folio.
				Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());
				// Properties without a JS name, or with a null value, are left out.
				if (name != null && value != null)
				{
					data.put(name, value);
				}
				stateChanged = stateChanged || FOLIO_STATE_PROPERTIES.contains(change.getPropertyName());

				// isThirdPartyEntitled is derived from the entitlement type, so it is resent
				// whenever that changes.
				if ("entitlementType".equals(change.getPropertyName()))
				{
					data.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
				}
			}
			if (stateChanged)
			{
				// State is recomputed from the folio, not taken from the change. A null state from
				// an archiving folio removes the key, because JSONObject.put with null removes the
				// mapping.
				data.put("state", getFolioState(folio));
			}

			// An empty batch leaves folio null and sends nothing.
			if (folio != null && data.length() > 0)
			{
				sendFolioUpdate(data, folio);
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	protected void onFolioCurrentOperationsChanged(List<Operation<?>> signalData)
	{
		// Only the first operation's owner is checked. An empty list or a non-folio owner sends
		// nothing.
		if (signalData.size() > 0)
		{
			OperationOwner owner = signalData.get(0).getOwner();
			if (owner instanceof Folio)
			{
				Folio folio = (Folio) owner;
				JSONArray transactions = new JSONArray();

				// The whole current operation key set is sent, not just the added or removed
				// entry.
				for (String t : folio.getCurrentOperations().keySet())
				{
					transactions.put(t);
				}
				JSONObject data = new JSONObject();
				try
				{
					data.put("currentTransactions", transactions);
					sendFolioUpdate(data, folio);
				}
				catch (JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		}
	}
	// </editor-fold>
	
	protected void addFolioSignals(Folio folio)
	{
		if (folio != null)
		{
			folio.getChangedSignal().add(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
		}
	}

	protected void removeFolioSignals(Folio folio)
	{
		if (folio != null)
		{
			folio.getChangedSignal().remove(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
		}
	}

	/**
	 *  Builds up a folio json object and populates all fields
	 *
	 *  @param folio
	 *
	 *  @return JSONObject generated from the folio data
	 *
	 *  @throws JSONException
	 */
	protected JSONObject getFolioJson(Folio folio) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put("type", "Folio");
		for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet() )
		{
			Object value = getFolioJsonValue(folio, entry.getKey(), null);
			// A null value removes the key, so missing folio data and an archiving state are
			// omitted rather than sent as null.
			data.put(entry.getValue(), value);
		}
		return data;
	}

	protected String getFolioBroker(Folio folio)
	{
		// Although the JS key is "isFree", the value sent is this broker string.
		return folio.isFree() ? "noChargeStore" : "appleStore";
	}

	/**
	 * Returns a code whose range tells JavaScript the phase, or null while the folio is being
	 * archived. An active operation wins over the stored flags. For example, a downloading folio
	 * gives 201, above the 200 of a merely downloadable one. Operations other than the three
	 * listed leave 0 and fall through to the flag checks.
	 */
	protected Integer getFolioState(Folio folio)
	{
		//STATE
		//  > 1000 = viewable/selectable/archivable
		//  > 300 = updating
		//  > 200 = downloading
		//  > 100 = purchasing/restoring/processing
		//  > 50 = waiting to update
		//  > 0 = not started/archiving
		Integer state = 0;
		Operation currentOperation = folio.getCurrentStateChangingOperation();

		if (currentOperation != null)
		{
			if (currentOperation instanceof BaseFolioDownload)
			{
				state = 201;
			}
			else if (currentOperation instanceof FolioPurchase)
			{
				state = 101;
			}
			else if (currentOperation instanceof FolioArchive)
			{
				// Once a folio is being archived, it will not be visible anymore.
				// Perhaps a more truthful solution would be to not send an
				// isViewable flag back from the app.
				return null;
			}
		}

		if (state == 0)
		{
			// Checked in priority order: installed, then downloadable, then purchasable.
			if (folio.isInstalled())
			{
				state = 1000;
			}
			else if (folio.canDownload())
			{
				state = 200;
			}
			else if (folio.canPurchase()) {
				state = 100;
			}
			else
			{
				// TODO what is the correct behavior here
				state = 50;
			}
		}

		return state;
	}

    /**
     * Returns an integer value that corresponds to entitlement type string.
     * Values for this method are documented and expected by sprites to determine
     * the type of subscription the user is in.
     *
     * @param folio {Folio}
     * @return {int} A value corresponding to the entitlementType string key.
     */
    @SuppressWarnings("ConstantConditions")
    protected int getFolioEntitlementType(Folio folio)
    {
        String entitlementType = folio.getEntitlementType();
        // An unrecognised non-empty type returns 0. The isFree fallback applies only when the type
        // is null or empty. Example: "subscription" gives 3.
        if (!Strings.isNullOrEmpty(entitlementType))
        {
            if (entitlementType.equals("free"))
            {
                return 1;
            }
            else if (entitlementType.equals("receipt"))
            {
                return 2;
            }
            else if (entitlementType.equals("subscription"))
            {
                return 3;
            }
			else if (entitlementType.equals("integrator"))
			{
				return 4;
			}
            else if (entitlementType.equals("promotion"))
            {
                return 5;
            }
        }
        // Fall back on isFree property if EntitlementType is not set.
        else if (folio.isFree())
        {
            return 1;
        }
        return 0;
    }

    /**
     * Folio price depends on this property. If the folio is free then the return value
     * is the localized free price string, otherwise it returns the price property value.
     */
    protected String getFolioPrice(Folio folio)
    {
        // Free folios get a localized string from app resources instead of the price property.
        if (folio.isFree())
        {
			// TODO - Ideally we would just return free rather than a string already
			// formatted thru localized resource. There needs to be a neat way to
			// do this across platforms.
            return MainApplication.getAppContext().getResources().getString(2131296268);
        }
        else
        {
            return folio.getPrice();
        }
    }

	/**
	 * Helper function to generate a folio property value
	 */
	@SuppressWarnings("ConstantConditions")
	protected Object getFolioJsonValue(Folio folio, String propertyName, Object propertyValue)
	{
		// Unrecognised property names return null, which onFolioChanged skips.
		Object value = null;
		if (propertyName.equals("id"))
		{
			// A non-null propertyValue, the new value from a change, wins. Otherwise the current
			// folio value is read.
			value = propertyValue == null ? folio.getId() : propertyValue;
		}
		else if (propertyName.equals("downloadSize"))
		{
			value = propertyValue == null ? folio.getDownloadSize() : propertyValue;
		}
		else if (propertyName.equals("magazineTitle"))
		{
			value = propertyValue == null ? folio.getMagazineTitle() : propertyValue;
		}
		else if (propertyName.equals("canDownload"))
		{
			value = propertyValue == null ? folio.canDownload() : propertyValue;
		}
		else if (propertyName.equals("isViewable"))
		{
			value = propertyValue == null ? folio.isViewable() : propertyValue;
		}
		else if (propertyName.equals("canArchive"))
		{
			value = propertyValue == null ? folio.canArchive() : propertyValue;
		}
		else if (propertyName.equals("canUpdate"))
		{
			value = propertyValue == null ? folio.canUpdate() : propertyValue;
		}
		else if (propertyName.equals("canPurchase"))
		{
			value = propertyValue == null ? folio.canPurchase() : propertyValue;
		}
		else if (propertyName.equals("productId"))
		{
			value = propertyValue == null ? folio.getProductId() : propertyValue;
		}
		else if (propertyName.equals("folioNumber"))
		{
			value = propertyValue == null ? folio.getFolioNumber() : propertyValue;
		}
		else if (propertyName.equals("date"))
		{
			if (propertyValue != null && propertyValue instanceof Date)
			{
				// Dates are sent as milliseconds since the epoch.
				value = ((Date)propertyValue).getTime();
			}
			else
			{
				value = folio.getDate() == null ? null : folio.getDate().getTime();
			}
		}
		else if (propertyName.equals("description"))
		{
			value = propertyValue == null ? folio.getDescription() : propertyValue;
		}
		else if (propertyName.equals("filter"))
		{
			value = propertyValue == null ? folio.getFilter() : propertyValue;
		}
		else if (propertyName.equals("targetDimensions"))
		{
			if (propertyValue == null)
			{
				value = folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString();
			}
			else
			{
				value = propertyValue;
			}
		}
		else if (propertyName.equals("isCompatible"))
		{
			value = propertyValue == null ? folio.isCompatible() : propertyValue;
		}
		else if (propertyName.equals("hasSections"))
		{
			value = false; // TODO currently there is no way to have sections
		}
		else if (propertyName.equals("isFree"))
		{
			value = getFolioBroker(folio);
		}
		else if (propertyName.equals("price"))
		{
			value = getFolioPrice(folio);
		}
		else if (propertyName.equals("entitlementType"))
		{
			value = getFolioEntitlementType(folio);
		}
		else if (propertyName.equals("state"))
		{
			value = getFolioState(folio);
		}
		else if (propertyName.equals("currentTransactions"))
		{
			JSONArray transactions = new JSONArray();
			value = transactions;
			for (String t : folio.getCurrentOperations().keySet())
			{
				transactions.put(t);
			}
		}
		else if (propertyName.equals("isThirdPartyEntitled"))
		{
			value = "integrator".equals(folio.getEntitlementType());
		}
		else if (propertyName.equals("storeDescription"))
		{
			value = propertyValue == null ? folio.getStoreDescription() : propertyValue;
		}
		return value;
	}

	/**
	 * This method must be implemented in derived classes in their own specific manner to
	 * pass back a folio data object to the JS layer.
	 *
	 * @param data The JSON Object containing the folio data
	 */
	protected abstract void sendFolioUpdate(JSONObject data, Folio folio) throws JSONException;

	// signal handlers
	private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
	private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

}
