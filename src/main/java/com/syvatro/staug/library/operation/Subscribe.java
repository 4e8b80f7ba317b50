/*
 * Applies the result of a subscription purchase to the library model, running as an
 * Operation<Void> whose owner is that model. The constructor stores the model, the product id and
 * the purchase response. The entitlement service and folio factory are filled in by member
 * injection, so injection must happen before doWork runs. doWork branches on the response code. An
 * OK response with a receipt either registers a new subscription and adds it to the model, or
 * updates an existing one. Three known non-OK codes are only logged, and any other code fails with
 * a PurchasingException.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.purchasing.PurchasingService;
import com.syvatro.staug.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
  private LibraryModel _libraryModel;
  private PurchasingService.PurchaseResponse _response;
  private String _productId;
  
  @Inject EntitlementService _entitlementService;
  @Inject FolioFactory _folioFactory;
  
  protected Subscribe(LibraryModel libraryModel, 
                      String productId, 
                      PurchasingService.PurchaseResponse response) 
  {
    super(true);
    _libraryModel = libraryModel;
    _response = response;
    _productId = productId;
  }
  
  @Override
  public void postConstruct()
  {
    super.postConstruct();
    setOwner(_libraryModel);
  }
  
  @Override
  protected void doWork() throws Throwable
  {
    // A null response is treated as a failure rather than a no-op, so the operation ends with a
    // PurchasingException.
    if (_response == null)
    {
      throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
    }
    
    if (_response.response == PurchasingService.Response.OK)
    {
      DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

      // An OK response without a receipt cannot be turned into a Subscription, so it fails before
      // the model is touched.
      if (_response.receipt == null)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
        throw new PurchasingException("No receipt found");
      }

      Subscription subscription = _folioFactory.createSubscription(_response.receipt);
      // Subscriptions are matched by hash key, and a key not yet in the model's map counts as a
      // new subscription. The receipt is registered with the entitlement service before the model
      // is changed, so if validation throws, nothing is added or persisted.
      if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
      {
        // No existing subscription
        registerSubscriptionReceipt(_response.receipt);
        _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
        subscription.persist(); 
      }
      else
      {
        // Possibly existing subscription to be updated
        if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt))
        {
          // Persisting happens only when updateWith returns true; otherwise the branch does
          // nothing further.
          subscription.persist();
        }
      }
    }
    else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
    {
      // A purchase was requested for something that is already owned.
      DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
    }
    else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
    {
      // The SKU doesn't exist.
      DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
    }
    else if (_response.response == PurchasingService.Response.ERROR)
    {
      // Like the two branches above, this one only logs: none of the three throws or changes the
      // model, so the operation completes normally.
      DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
    }
    else
    {
      // Any other response code fails the operation, and the exception text includes the response
      // in its string form.
      DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
      throw new PurchasingException("Reponse: " + _response);
    }
  }
  
  /**
   * Registers a new subscription's receipt and converts any failure into a PurchasingException.
   * INVALID_PURCHASE and PUBLICATION_CONFIGURATION carry a string resource id for an alert and a
   * null message, which PurchasingException replaces with its default text. NOT_FOUND and all
   * other failures carry only a message, leaving the alert id at 0. The original exception is
   * logged but not attached as the cause.
   */
  private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
  {
    try
    {
      _entitlementService.registerSubscriptionReceipt(receipt);
    }
    catch (Exception e)
    {
      // TODO: Disambiguate internal error from user error.
      if (e instanceof ViewerException 
          && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
        throw new PurchasingException(null, R.string.PurchaseValidationFailed);
      }
      else if (e instanceof ViewerException
               && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
        throw new PurchasingException(null, R.string.PublicationConfigurationError);
      }
      else if (e instanceof ViewerException
               && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
        throw new PurchasingException("Account ID not found");
      }
      else
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
        throw new PurchasingException("Subscription receipt validation failed.");
      }
    }
  }
}
