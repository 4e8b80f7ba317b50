/*
 * Fetches the information for one folio by product id from the distribution service and merges it
 * into the local library. doWork first looks up a cached Folio row and then requests the
 * descriptor. It validates the response through checkResponse and handleException, and keeps the
 * first descriptor that passes the rendition filter. Next it re-registers store receipts,
 * synchronises subscriptions, refreshes entitlements and applies the store price and description.
 * Finally it updates or creates the Folio in the LibraryModel and persists the model.
 * checkForInterruption is called between stages, and getFolio exposes the resulting folio once
 * doWork returns.
 */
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
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void> {

	@SuppressWarnings("unused")
	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	RenditionUtils _renditionUtils;

	@Inject
	DistributionService _distributionService;

	@Inject
	FolioFactory _folioFactory;

	@Inject
	SettingsService _settingsService;

	/**
	 * The single key used for the database lookup, the distribution request, the entitlement query
	 * and the store product query.
	 */
	private final String _productId;
	/**
	 * If this is already set when doWork starts, the database lookup is skipped. After a normal
	 * run it holds the updated or newly created folio. After the removal path it still holds the
	 * folio that was just unpersisted.
	 */
	protected Folio _existingFolio = null;
	private LibraryModel _libraryModel;

	public GetFolioInfo(LibraryModel libraryModel, String productId) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
		_productId = productId;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	public Folio getFolio() {
		return _existingFolio;
	}

	@Override
	public void doWork() throws Throwable {
		// check for cached folio
		if (_existingFolio == null) {
			// check if a folio with the same productId exists in the folio table
			try {
				// Only the first matching row is used if several share the product id. A
				// SQLException is logged and swallowed, which leaves _existingFolio null, so the
				// run continues as if the folio were new.
				List<Folio> folioList = Folio.getDao().queryForEq("productId", _productId);
				if (folioList != null && folioList.size() > 0) {
					_existingFolio = folioList.get(0);
				} else {
					_existingFolio = null;
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
			}
		}
		// The distribution request is made whether or not a cached folio was found.
		DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);

		try {
			// On a failed check the exception is logged, possibly shown to the user, and then
			// rethrown, so doWork ends without touching the library.
			checkResponse(response);
		} catch (DistributionException exception) {
			handleException(exception, response);
			throw exception;
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
		checkForInterruption();

		FolioDescriptor descriptor = null;
		boolean shouldPersist = false;
		// A 304 response passes checkResponse. If isHttpSuccessful rejects it, this block is
		// skipped, descriptor stays null, and the IllegalArgumentException at the end is thrown.
		if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
			if (response.descriptors.size() > 0) {
				final List<FolioDescriptor> filteredDescriptors = _renditionUtils
						.filterFolioByRenditions(response.descriptors);
				if (!filteredDescriptors.isEmpty()) {
					descriptor = filteredDescriptors.get(0);
				}
			}
			// The server answered successfully but no descriptor survived filtering, so the local
			// copy is removed from the model and from storage. The method then returns normally.
			// If there is no local copy, control falls through to the IllegalArgumentException
			// instead.
			if (descriptor == null && _existingFolio != null) {
				// Folio does not exist on pub service, remove
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				return;
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
		checkForInterruption();

		// A descriptor with an empty productId skips entitlement and price work and leaves
		// shouldPersist false. The folio is still updated or created below, but the library is not
		// persisted.
		if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {
			// The folio was paid before and is free now, so clear its price.
			if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree) {
				// Example: a cached paid folio now arrives with isFree set, so its price is
				// cleared here. updatePrice may still overwrite it below if the store returns a
				// price.
				descriptor.price = "";
			}

			// Update entitlements
			final Map<Subscription.SubscriptionHashKey, Subscription> existingSubscriptions = _libraryModel.getSubscriptions().clone();

			List<Receipt> receipts;
			try {
				// With no purchasing service or an interrupted lookup, receipts stays null.
				// Receipt registration and subscription cleanup are then skipped entirely, so no
				// subscription is removed in that case.
				receipts = _purchasingServiceFactory.getPurchasingService() != null
						? _purchasingServiceFactory.getPurchasingService().getReceipts()
						: null;
			} catch (InterruptedException ex) {
				DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
						"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				receipts = null;
			}

			if (receipts != null) {
				boolean subscriptionsHaveChanged = false;
				for (Receipt receipt : receipts) {
					if (receipt.type == Product.Type.SINGLE) {
						if (receipt.productId.equals(descriptor.productId)) {
							// See if we already have an entitlement type
							final String foundEntitlementType = (_existingFolio != null)
									? _existingFolio.getEntitlementType()
									: null;

							// If the found entitlement type is empty, or set to UNSYNCED, try registering again.
							// There's no need to re-register a "receipt"-type entitlement.
							if (Strings.isNullOrEmpty(foundEntitlementType)
									|| foundEntitlementType.equals("UNSYNCED")) {

								try {
									// Run the receipt back against the pub service
									_entitlementService.registerReceipt(descriptor.id, receipt);
									descriptor.entitlementType = "receipt";
								} catch (Exception e) {
									// On any other error the folio is marked as unsynced
									if (e instanceof ViewerException
											&& ((((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
													|| (((ViewerException) e)
															.getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
													|| (((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))) {
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
												"Receipt validation for %s failed. Folio not marked entitled.",
												descriptor.productId);
									} else {
										descriptor.entitlementType = "UNSYNCED";
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
												"Receipt validation for %s failed. Folio marked as unsynced.",
												descriptor.productId);
									}
								}
							}
						}
					} else if (receipt.type == Product.Type.SUBSCRIPTION) {

						// The Subscription is built from the receipt to get its hash key. A new
						// subscription joins the model only if registration succeeds, while an
						// existing one is updated in place from the receipt.
						Subscription subscription = _folioFactory.createSubscription(receipt);
						if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
							// Run the receipt back against the pub service
							try {
								_entitlementService.registerSubscriptionReceipt(receipt);

								_libraryModel.addSubscriptions(_key, Lists.newArrayList(subscription));

								subscriptionsHaveChanged = true;
							} catch (Exception e) {
								DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
										"Receipt validation for subscription %s failed. Not added to subscription list",
										receipt.productId);
							}

						} else {
							Subscription existingSubscription = _libraryModel.getSubscriptions()
									.get(subscription.getHashKey());
							boolean updated = existingSubscription.updateWith(_key, receipt);
							subscriptionsHaveChanged |= updated;
						}
						// The key is removed from the snapshot even when registration failed, so
						// only subscriptions with no matching receipt count as stale.
						existingSubscriptions.remove(subscription.getHashKey());
					}
				}

				if (existingSubscriptions.size() > 0) {
					ArrayList<Subscription> removed = new ArrayList<Subscription>(existingSubscriptions.values());
					_libraryModel.removeSubscriptions(_key, removed);

					for (Subscription subscription : removed) {
						subscription.unpersist();
					}
				}
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
				checkForInterruption();
			}

			// The lookup covers this product alone and uses the first entitlement returned. An
			// empty list clears entitlementType to "", while a null list keeps whatever the
			// receipt step set.
			List<Entitlement> entitlements = _entitlementService
					.getEntitlements(Arrays.asList(new String[] { descriptor.productId }));

			if (entitlements != null) {
				Entitlement rootEntitlement = entitlements.size() > 0 ? entitlements.get(0) : null;
				if (rootEntitlement != null) {
					descriptor.entitlementType = Strings.nullToEmpty(rootEntitlement.type);
					descriptor.subscriberId = Strings.nullToEmpty(rootEntitlement.subscriberId);
					descriptor.subscriberType = Strings.nullToEmpty(rootEntitlement.subscriberType);
				} else {
					descriptor.entitlementType = "";
				}
			}
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
			checkForInterruption();

			List<Product> products = getProductInfo(_productId);
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
			checkForInterruption();

			// A null list, from a missing purchasing service or an interruption, leaves price and
			// description untouched. More than one product is only logged, and an empty list
			// clears the price.
			if (products != null) {
				if (products.size() > 1) {
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
				} else if (products.size() == 1) {
					Product productInfo = products.get(0);
					// If we got price information back from the store, keep it in the descriptor.
					updatePrice(descriptor, productInfo.price);
					updateStoreDescription(descriptor, productInfo.description);
				} else {
					// No ProductInfo response, reset price back to ""
					updatePrice(descriptor, null);
				}
			}

			// save the library after all processing is done
			shouldPersist = true;
		}

		// This is reached when the response did not count as successful, or no descriptor survived
		// filtering and there was no local folio to remove.
		if (descriptor == null) {
			throw new IllegalArgumentException("No folio found with the provided productId");
		}

		// Either way _existingFolio ends up referring to the folio now held by the library, which
		// is what getFolio returns.
		if (_existingFolio != null) {
			_existingFolio.updateWith(_key, descriptor);
		} else {
			Folio newFolio = _folioFactory.createFolio(descriptor);
			_libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
			_existingFolio = newFolio;
		}

		if (shouldPersist) {
			_libraryModel.persist();
		}
	}

	/**
	 * Returns null when there is no purchasing service or the store call is interrupted. The
	 * interruption is logged and not rethrown.
	 */
	private List<Product> getProductInfo(String productId) {
		List<Product> products = null;
		try {
			products = _purchasingServiceFactory.getPurchasingService() != null
					? _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId))
					: null;
		} catch (InterruptedException ex) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
					"Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		return products;
	}

	/**
	 * The checks run in order: an expired ticket gives INVALID_TICKET; a null response, or a
	 * success code with null descriptors, gives UNKNOWN_ERROR; any other non-success code except
	 * 304 gives BAD_RESPONSE. Example: a 500 response produces BAD_RESPONSE carrying 500.
	 */
	private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
		if (response != null) {
			if (response.ticketIsExpired) {
				throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
						"UpdateLibrary failed due to expired ticket", null, null, 0);
			}
		}
		if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
					"UpdateLibrary Failed due to null response", null, null, 0);
		}
		if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
					"UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
		}
	}

	private void handleException(DistributionException exception, DistributionService.GetFoliosResponse response) {
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, exception, "Unable to check response code after attempting to "
				+ "get folios from distribution server. Response: %s", response);

		// The error is always logged, but a dialog is offered only when the library has no folios
		// yet or the ticket is invalid.
		if ((_libraryModel.getFolios().isEmpty()) || (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)) {
			Activity currentActivity = MainApplication.getCurrentActivity();
			// The dialog is shown only from a LibraryActivity that has not disabled native alerts,
			// and it is built on that activity's UI thread through runOnUiThread.
			if (currentActivity != null && currentActivity instanceof LibraryActivity
					&& !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = exception.getUserFacingErrorMessage();

						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(message);
						builder.setNegativeButton(R.string.close, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}

	// Stores the given price in the descriptor, or "" if there is none.
	private void updatePrice(FolioDescriptor folio, String price) {
		if (!Strings.isNullOrEmpty(price)) {
			folio.price = price;
		} else {
			folio.price = "";
		}
	}

	/**
	 * After this call the field is never null: a null or empty description is stored as "".
	 */
	private void updateStoreDescription(FolioDescriptor folio, String storeDescription) {
		if (!Strings.isNullOrEmpty(storeDescription)) {
			folio.storeDescription = storeDescription;
		} else {
			folio.storeDescription = "";
		}
	}
}
