/*
 * Signs the user out, then brings each local folio's entitlement data in line with the new
 * signed-out state. In content viewer mode it cancels downloads and drops every folio that is not
 * installed. Otherwise it cancels paid, entitled downloads for folios that have a product id. When
 * online it rewrites or clears their entitlement from the service's list; when offline or when the
 * service throws, it only clears "integrator" entitlements. The library model is persisted only
 * when some folio's updateWith reports a change.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.Entitlement;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>
{
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject EntitlementService _entitlementService;
    @Inject LibraryModel _libraryModel;
    @Inject NetworkUtils _networkUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject SettingsService _settingsService;

    protected SignOut()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        this.setOwner(this._libraryModel);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Logout happens first, before entitlements are fetched, so the list reflects the
        // signed-out user.
        this._authenticationProvider.logout();

        if (this._settingsService.isAdobeContentViewer())
            this.doWorkForAdobeContentViewer();
        else
        {
            boolean persist = false;

            // Folios are keyed by product id, so several folios sharing one id are updated
            // together by a single entitlement. Folios without a product id never enter this map
            // and are left untouched by the rest of doWork.
            Multimap<String, Folio> pendingFolios = HashMultimap.create();
            {
                // cancel current downloads of non-free titles that have an entitlement type.
                for (Folio folio : this._libraryModel.getFolios().values())
                {
                    if (!Strings.isNullOrEmpty(folio.getProductId()))
                    {
                        pendingFolios.put(folio.getProductId(), folio);

                        {
                            if (!folio.isFree()
                                && folio.isDownloading()
                                && folio.getEntitlementType() != null)
                            {
                                Operation op = folio.getCurrentStateChangingOperation();
                                // Only download operations are cancelled; any other state-changing
                                // operation on the folio keeps running.
                                if (op != null && op instanceof BaseFolioDownload)
                                    op.cancel();
                            }
                        }
                    }
                }
            }

            if (this._networkUtils.isOnline())
            {
                boolean needsProcessing = false;
                try
                {
                    // A null list skips all updates, and persist stays false.
                    List<Entitlement> ents = this._entitlementService.getEntitlements();
                    if (ents != null)
                    {
                        for (Entitlement ent : ents)
                        {
                            // update the matching folios with the entitlement information.
                            Collection<Folio> folios = pendingFolios.get(ent.productId);
                            // Multimap.get returns an empty collection, never null, for an unknown
                            // product id, so this check alone tells whether any local folio
                            // matches.
                            if (!folios.isEmpty())
                            {
                                for (Folio folio : folios)
                                {
                                    FolioDescriptor descr = new FolioDescriptor();
                                    descr.id = folio.getId();
                                    descr.entitlementType = Strings.nullToEmpty(ent.type);
                                    descr.subscriberId = Strings.nullToEmpty(ent.subscriberId);
                                    descr.subscriberType = Strings.nullToEmpty(ent.subscriberType);

                                    // updateWith is evaluated before the ||, so every folio is
                                    // updated even after the flag is already true.
                                    needsProcessing = folio.updateWith(this._key, descr) || needsProcessing;
                                }

                                // these folios have been handled.
                                pendingFolios.removeAll(ent.productId);
                            }
                            else
                                DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" + "could not complete because the folio could not be found.", ent.productId);

                        }

                        // Only folios whose product id matched no entitlement remain here. For
                        // example, with folios for ids A and B and an entitlement only for A, A
                        // gets A's type and B's type is cleared.
                        for (Folio folio : pendingFolios.values())
                        {
                            // this means the folio was not found in the list of entitlements.
                            // this title needs to have the entitlement information cleared.
                            FolioDescriptor des = new FolioDescriptor();
                            des.id = folio.getId();
                            des.entitlementType = "";

                            needsProcessing = folio.updateWith(this._key, des) || needsProcessing;
                        }

                        // The model is persisted right here. The else branch assigns
                        // needsProcessing, which is false, so persist stays false and the final
                        // check does not persist a second time.
                        if (needsProcessing)
                            this._libraryModel.persist();
                        else
                            persist = needsProcessing;
                    }
                }
                catch (EntitlementException e)
                {
                    // Folios updated before the exception are kept, so needsProcessing can already
                    // be true here; it still forces a persist even if no integrator folio changes.
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

                    /* we ran into a problem getting entitlements.  let's just clear anything with an "integrator" entitlement.
                     */
                    if (this.clearIntegratorEntitlements(pendingFolios.values()) || needsProcessing)
                        persist = true;
                }
            }
            // we are not online. let's just clear the ones with an "integrator" entitlement.
            else if (this.clearIntegratorEntitlements(pendingFolios.values()))
                persist = true;

            if (persist)
                this._libraryModel.persist();
        }
    }

    /**
     * Cancels any download on every folio, whether or not the folio is installed. It then removes
     * only the folios that are not installed and persists the model without them. Each removed
     * folio's own stored data is dropped only after that save.
     */
    private void doWorkForAdobeContentViewer() throws Throwable
    {
        List<Folio> itemsToRemove = new ArrayList<Folio>();

        for (Folio folio : this._libraryModel.getFolios().values())
        {
            Operation op = folio.getCurrentStateChangingOperation();
            if (op instanceof BaseFolioDownload)
                op.cancel();

            if (!folio.isInstalled())
                itemsToRemove.add(folio);
        }

        if (itemsToRemove.size() > 0)
        {
            this._libraryModel.removeFolios(this._key, itemsToRemove);
            // The next update has to list the removed folios again, not answer 304.
            this._libraryModel.setServerLastModifiedDate(this._key, null);
            this._libraryModel.persist();

            // Unpersisting comes after the model save, so the saved library never lists a folio
            // whose own data is already gone.
            for (Folio f : itemsToRemove)
                f.unpersist();
        }
    }

    /**
     * Clears the entitlement type on folios whose type is "integrator" and leaves folios of any
     * other type unchanged. Returns true if any of those updateWith calls reported a change, false
     * for an empty collection.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios)
    {
        boolean needsProcessing = false;
        for (Folio folio : folios)
        {
            // Calling equals on the literal handles folios whose entitlement type is null.
            if ("integrator".equals(folio.getEntitlementType()))
            {
                // this title needs to have the entitlement information cleared.
                FolioDescriptor des = new FolioDescriptor();
                des.id = folio.getId();
                des.entitlementType = "";
                needsProcessing = folio.updateWith(this._key, des) || needsProcessing;
            }
        }

        return (needsProcessing);
    }
}
