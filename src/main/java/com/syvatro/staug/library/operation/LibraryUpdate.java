package com.syvatro.staug.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.entitlement.Entitlement;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.exceptions.DistributionException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.Product;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.purchasing.Receipt;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void>
{
	@Inject DistributionService _distributionService;
	@Inject EntitlementService _entitlementService;
	@Inject FolioFactory _folioFactory;
	@Inject PersistenceManager _persistenceManager;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject RenditionUtils _renditionUtils;
	@Inject SettingsService _settingsService;
	private LibraryModel _libraryModel;
	
	public LibraryUpdate(LibraryModel libraryModel)
	{
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_libraryModel);
	}

	Map<String, Folio> _pendingRemovals = null;
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
	
	@Override
	public void doWork() throws Throwable
	{
		boolean shouldPersistManually = false;
		// Working copy of the library's folios. Entries are removed as the server lists them, so
		// whatever is left after the list is processed is treated as no longer listed by the
		// server.
		_pendingRemovals = _libraryModel.getFolios().clone();
		_pendingFolioUpdates = HashMultimap.create();

		DistributionService.GetFoliosResponse glr = null;

		// A failed or rejected folio list does not abort the update. Store and entitlement data is
		// still refreshed for the folios already held, and the error is rethrown only after
		// persisting.
		DistributionException deferredException = null;

		// In this mode glr stays null, so the fallback branch below runs, no 304 cleanup happens
		// and no exception is deferred.
		if (_settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated()) {
			// Content viewer without authentication: skip fetching the folio list
		} else {
			glr = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
			try {
				checkResponse(glr);
			} catch (DistributionException e) {
				deferredException = e;
				handleException(e, glr);	
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()"); checkForInterruption();


		// The full reconcile needs a 2xx response with a descriptor list. A 304 or any failure
		// falls through to the branch that only refreshes store data for known folios.
		if (glr != null && glr.descriptors != null && HttpUtils.isHttpSuccessful(glr.responseCode)) {
			shouldPersistManually = processLatestFolioList(glr);
		} else {
			if (glr != null && glr.responseCode == 304) {
				// On 304 nothing has been taken out of _pendingRemovals, so every folio is a
				// candidate here, not just the unlisted ones.
				shouldPersistManually = removeUnavailableFolios();
			}
			// In the event that all else fails or we can't check for updates,
			// process pending updates for the remaining folios that don't have updates.
			for (Folio f : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(f.getProductId())) {
					// A descriptor carrying only the id. It collects price and entitlement data
					// later and is then applied to the matching folio.
					FolioDescriptor folioDescriptor = new FolioDescriptor();
					folioDescriptor.id = f.getId();
					_pendingFolioUpdates.put(f.getProductId(), folioDescriptor);
				}
				checkForInterruption();
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()"); checkForInterruption();

		if (!_settingsService.isAdobeContentViewer()) {
			if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions()) shouldPersistManually = true;

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()"); checkForInterruption();

			if (_pendingFolioUpdates.size() > 0) {
				updatePendingFolioDescriptorsWithEntitlements();
				
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()"); checkForInterruption();

				List<Product> products = getProducts();

				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()"); checkForInterruption();

				if (products != null) {
					for (Product product : products) {
						String productId = product.id;
						Collection<FolioDescriptor> folioDescriptorsToUpdate = _pendingFolioUpdates.get(productId);
						// get() returns a live view of the multimap. Its entries are removed with
						// removeAll after the loop, not inside it, so the iteration is not
						// disturbed.
						for (FolioDescriptor f : folioDescriptorsToUpdate) {
							updatePrice(f, product.price, product.priceAmountMicros, product.priceCurrencyCode);
							updateStoreDescription(f, product.description);
							applyDescriptorForFolio(f);
						}
						_pendingFolioUpdates.removeAll(productId);
					}

					// We didn't find any products for these remaining folios
					Collection<FolioDescriptor> remainingFolioDescriptors = _pendingFolioUpdates.values();
					Iterator<FolioDescriptor> remainingFolioDescriptorIterator = remainingFolioDescriptors.iterator();
					while (remainingFolioDescriptorIterator.hasNext()) {
						FolioDescriptor f = remainingFolioDescriptorIterator.next();
						updatePrice(f, null, null, null);
						applyDescriptorForFolio(f);
						// Removing through the values() iterator also removes the entry from
						// _pendingFolioUpdates.
						remainingFolioDescriptorIterator.remove();
					}
				}

				shouldPersistManually = true; // we don't know if applyDescriptorForFolio was called above
			}
		}

		// Entries can still be here in content viewer mode, or when no product list was obtained.
		// Those are applied without store prices. Only entries whose folio was found are removed.
		if (_pendingFolioUpdates.size() > 0) {
			Collection<FolioDescriptor> remainingFolioDescriptors = _pendingFolioUpdates.values();
			Iterator<FolioDescriptor> remainingFolioDescriptorIterator = remainingFolioDescriptors.iterator();
			while (remainingFolioDescriptorIterator.hasNext()) {
				FolioDescriptor remainingFolio = remainingFolioDescriptorIterator.next();
				boolean didApply = applyDescriptorForFolio(remainingFolio);
				if (didApply) {
					remainingFolioDescriptorIterator.remove();
				}
			}
			shouldPersistManually = true;
		}
		
		// Persist only when some step reported a change or applied descriptors.
		if(shouldPersistManually) {
			_libraryModel.persist();
		}
		
		_pendingRemovals = null;
		_pendingFolioUpdates = null;

		if(deferredException != null) {
			throw deferredException;
		}
	}
	
	private boolean removeUnavailableFolios() throws SQLException
	{
		List<Folio> folioRemovalList = new ArrayList<Folio>();

		// See if any of our "non-viewable" folios did not come back
		// in our folio list. This indicates we should remove them.
		for (Folio f : _pendingRemovals.values()) {
			// Viewable folios are never removed here. Only non-viewable ones whose current server
			// version is -1 are removed.
			if (!f.isViewable() && f.getCurrentServerVersion() == -1) {
				folioRemovalList.add(f);
			}
		}

		boolean shouldPersistManually = false;

		if(folioRemovalList.size() > 0) {
			_libraryModel.removeFolios(_key, folioRemovalList);
			for(Folio folio : folioRemovalList) {
				folio.unpersist();
			}
			shouldPersistManually = true;
		}
		
		return shouldPersistManually;
	}

	protected boolean processLatestFolioList(DistributionService.GetFoliosResponse newFolios) throws SQLException
	{
		boolean shouldPersistManually = false;
		List<Folio> folioAdditionList = new ArrayList<Folio>();
		List<Folio> folioRemovalList = new ArrayList<Folio>();

		// Descriptors dropped by the rendition filter leave their folio in _pendingRemovals, so
		// that folio is marked for deletion or removed below.
		for (FolioDescriptor folioDescriptor : _renditionUtils.filterFolioByRenditions(newFolios.descriptors)) {
			Folio f = _pendingRemovals.get(folioDescriptor.id);

			if (f != null) {
				// We already have this folio in our library
				boolean updateResult = processUpdatedFolioDetails(folioDescriptor, f);
				if (updateResult) {
					// We detected a change in the folio.
					shouldPersistManually = true;
				}
			} else {
				// A folio we don't know about is available from the distribution server
				Folio folio = _folioFactory.createFolio(folioDescriptor);

				folioAdditionList.add(folio);

				if (!Strings.isNullOrEmpty(folioDescriptor.productId)) {
					// Add it to the pending folio update list so its store metadata (price, etc) can be filled in later
					_pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
				}
			}
		}

		// We've processed all folios which differ from our server last updated.
		// Any folios left were not listed by the server,
		// so mark these for deletion.
		for (Folio f : _pendingRemovals.values()) {
			// A viewable folio is only marked for deletion, so it stays in the library until that
			// deletion is handled. A non-viewable one is dropped at once.
			if (f.isViewable()) {
				// If one of the folios we have are currently viewable, then
				// we should remove it gracefully.
				f.markForDeletion(_key);
			} else {
				// Otherwise, if it's not viewable we remove it immediately from our record.
				folioRemovalList.add(f);
			}
		}

		if (folioAdditionList.size() > 0) {
			_libraryModel.addFolios(_key, folioAdditionList);
			shouldPersistManually = true;
		}

		if (folioRemovalList.size() > 0) {
			_libraryModel.removeFolios(_key, folioRemovalList);
			for(Folio folio : folioRemovalList) {
				folio.unpersist();
			}
			shouldPersistManually = true;
		}
		
		// The date is stored only after additions and removals are applied. The next getFolios
		// call sends it.
		_libraryModel.setServerLastModifiedDate(_key, newFolios.lastModified);

		return shouldPersistManually;
	}

	private boolean processUpdatedFolioDetails(FolioDescriptor folioDescriptor, Folio f)
	{
		boolean shouldPersistManually = false;

		// If we are not free, but the server claims we are,
		// then clear out the pricing information.
		if (!f.isFree() && folioDescriptor.isFree) {
			// Empty strings, not null, so later string handling does not see null prices.
			folioDescriptor.price = "";
			folioDescriptor.priceAmountMicros = "";
			folioDescriptor.priceCurrencyCode = "";
		}

		// Removing the id here keeps this folio from being treated as unlisted, whichever branch
		// runs next.
		_pendingRemovals.remove(folioDescriptor.id);

		// The update waits only when both sides have a product id. Otherwise the descriptor is
		// applied at once, without store or entitlement data.
		if (!Strings.isNullOrEmpty(f.getProductId()) && !Strings.isNullOrEmpty(folioDescriptor.productId)) {
			// The product IDs on both sides are populated we can match folios to products
			_pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
		} else {
			// One or both are empty --> update now.
			boolean updateResult = f.updateWith(_key, folioDescriptor);
			if (updateResult) {
				shouldPersistManually = true;
			}
		}

		return shouldPersistManually;
	}

	private List<Product> getProducts()
	{
		List<Product> products = null;

		try {
			// Returns null when there is no purchasing service or the call is interrupted. The
			// caller then skips the product pass and leaves entries for the final apply step.
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}

		return products;
	}

	private void updatePendingFolioDescriptorsWithEntitlements()
	{
		// Clone the pending updates so entitled descriptors can be removed from the copy
		// while the original is read.
		Multimap<String, FolioDescriptor> requestFolioDescriptors = HashMultimap.create(_pendingFolioUpdates);
		List<Entitlement> entitlements = null;

		try {
			entitlements = _entitlementService.getEntitlements();
		} catch (EntitlementException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
		}

		// If the entitlements could not be fetched, no descriptor's entitlement type is changed.
		if (entitlements != null) {
			for (Entitlement entitlement : entitlements) {
				// Find the folioDescriptors from the pendingFolios that match the entitlement
				Collection<FolioDescriptor> folioDescriptorsToUpdate = _pendingFolioUpdates.get(entitlement.productId);
				for (FolioDescriptor f : folioDescriptorsToUpdate) {
					// Null entitlement fields become empty strings.
					f.entitlementType = Strings.nullToEmpty(entitlement.type);
					f.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					f.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					requestFolioDescriptors.remove(entitlement.productId, f);
				}
				// get() returns an empty collection for an unknown product id, which is what this
				// check detects.
				if (folioDescriptorsToUpdate.isEmpty()) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
				}
			}

			// Now we know what we were able to entitle.
			// Anything that's left in requestFolioDescriptors means they are not entitled
			// unless they were marked as "UNSYNCED".
			// When marked as "unsynced", we ignore them. They are already entitled, but pending sync.
			// Otherwise, we clear their entitlement type because we aren't entitled.
			Collection<FolioDescriptor> remainingFolioDescriptors = requestFolioDescriptors.values();
			for (FolioDescriptor f : remainingFolioDescriptors) {
				Folio folioToEvaluate = _libraryModel.getFolios().get(f.id);
				// The folio's current type is checked, not the descriptor's. A descriptor set to
				// "UNSYNCED" during receipt handling is cleared here unless its folio already had
				// that type.
				if (!"UNSYNCED".equals(folioToEvaluate.getEntitlementType())) {
					// Clear out this folio's entitlement type because we weren't entitled
					// to it through the entitlement service.
					f.entitlementType = "";
				}
			}
		}
	}

	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
	{
		boolean shouldPersistManually = false;

		// Attempt to register receipts
		List<Receipt> receipts = null;
		
		// Clone the subscription map so we can remove entries from it as we determine
		// that a subscription is still valid.
		Map<Subscription.SubscriptionHashKey, Subscription> previousSubscriptions = _libraryModel.getSubscriptions().clone();
		
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}

		if (receipts != null) {
			// Go through the receipts we have and attempt to register them.
			for (Receipt receipt : receipts) {
				if (receipt.type == Product.Type.SINGLE) {
					// Only the first pending descriptor for the product id takes the receipt.
					FolioDescriptor folioDescriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
					if(folioDescriptor != null) {
						Folio folioToEvaluate = _libraryModel.getFolios().get(folioDescriptor.id);
						String effectiveEntitlementType = folioToEvaluate.getEntitlementType();
						// A receipt is registered only when the folio has no entitlement yet or is
						// still "UNSYNCED".
						if (Strings.isNullOrEmpty(effectiveEntitlementType) || effectiveEntitlementType.equals("UNSYNCED")) {
							try {
								_entitlementService.registerReceipt(folioDescriptor.id, receipt);
								folioDescriptor.entitlementType = "receipt";
							} catch (Exception e) {
								// Registration failed, either locally or remotely.
								if (e instanceof ViewerException
										&& (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
										|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
										|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
									// The receipt was rejected: leave the folio not entitled.
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
								} else {
									// For all other validation errors, we can't tell for sure if this receipt was modified.
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
									// Only the three rejection codes above leave the folio
									// unentitled. Any other failure marks the descriptor
									// "UNSYNCED".
									folioDescriptor.entitlementType = "UNSYNCED";
								}
							}
						}
					} else {
						DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
					}
				} else if (receipt.type == Product.Type.SUBSCRIPTION) {
					Subscription subscription = _folioFactory.createSubscription(receipt);
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
						// We might not know about this subscription, have it validate it with the entitlement service.
						try {
							_entitlementService.registerSubscriptionReceipt(receipt);
							// The receipt validated internally if we got here.
							// Create a subscription out of the receipt.
							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							shouldPersistManually = true;
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
						}
					} else {
						final Subscription existingSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
						// Update the details on the subscription from the receipt.
						boolean updateResult = existingSubscription.updateWith(_key, receipt);
						if (updateResult) {
							shouldPersistManually = true;
						}
					}
					
					// Removed whether or not registration succeeded. A subscription that was
					// already known is kept.
					previousSubscriptions.remove(subscription.getHashKey());
				}
			}
		}
		
		// Any previous subscriptions we still have were not matched up with a receipt.
		// So we should remove them.
		if(receipts != null && previousSubscriptions.size() > 0) {
			ArrayList<Subscription> subscriptions = new ArrayList<Subscription>(previousSubscriptions.values());
			_libraryModel.removeSubscriptions(_key, subscriptions);
			for(Subscription subscription : subscriptions) {
				subscription.unpersist();
			}
		}

		return shouldPersistManually;
	}

	private boolean applyDescriptorForFolio(FolioDescriptor remainingFolio)
	{
		boolean isDescriptorValid = false;

		// Grab our Folio object from the libraryModel so we can update it
		Folio existingFolio = _libraryModel.getFolios().get(remainingFolio.id);
		if (existingFolio != null) {
			// The result of updateWith is ignored. This method reports only whether the folio was
			// found.
			existingFolio.updateWith(_key, remainingFolio);
			isDescriptorValid = true;
		} else {
			isDescriptorValid = false;
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
					remainingFolio.id);
		}

		return isDescriptorValid;
	}

	private void checkResponse(DistributionService.GetFoliosResponse glr) throws DistributionException
	{
		// Order matters. An expired ticket is reported first, then a missing response or a 2xx
		// without descriptors, then any non-2xx other than 304. A 304 passes.
		if(glr != null && glr.ticketIsExpired) {
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
		} else if(glr == null || HttpUtils.isHttpSuccessful(glr.responseCode) && glr.descriptors == null) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
		} else if(!HttpUtils.isHttpSuccessful(glr.responseCode) && glr.responseCode != 304) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, glr.responseCode);
		}
	}

	private void handleException(final DistributionException e, final DistributionService.GetFoliosResponse glr)
	{
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", glr);
		// Show if folios is empty, or if there is an expired ticket
		if (_libraryModel.getFolios().isEmpty() || (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)) {
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if(currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
				// The dialog is built on the activity's UI thread, as Android requires for views.
				// e and currentActivity are final so the Runnable can capture them.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        String errorMessage = e.getUserFacingErrorMessage();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
                        dialogBuilder.setMessage(errorMessage);
                        dialogBuilder.setNegativeButton(R.string.OK, null);
                        dialogBuilder.create().show();                        
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}
	
	/**
	 * A null or empty value becomes "", so descriptors never hold null price fields.
	 */
	private void updatePrice(FolioDescriptor folioDescriptor, String price, String priceAmountMicros, String priceCurrencyCode)
	{
		if (!Strings.isNullOrEmpty(price)) {
			folioDescriptor.price = price;
		} else {
			folioDescriptor.price = "";
		}

		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			folioDescriptor.priceAmountMicros = priceAmountMicros;
		} else {
			folioDescriptor.priceAmountMicros = "";
		}

		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			folioDescriptor.priceCurrencyCode = priceCurrencyCode;
		} else {
			folioDescriptor.priceCurrencyCode = "";
		}
	}

	private void updateStoreDescription(FolioDescriptor folioDescriptor, String storeDescription)
	{
		// A null or empty description becomes "".
		if (!Strings.isNullOrEmpty(storeDescription)) {
			folioDescriptor.storeDescription = storeDescription;
		} else {
			folioDescriptor.storeDescription = "";
		}
	}
}
