/*
 * Keeps a filtered, sorted list of the library model's folios and announces each replacement of
 * that list through its own changed signal. The constructor fills the injected fields from the
 * application graph, then subscribes to additions on the operation manager's current operations
 * and to the model's changed signal. When the model's current state-changing operation is a
 * library update or sign-out, a handler on its work-done signal queues a background rebuild if the
 * operation ended without a throwable. A rebuild copies the folios, drops those failing the
 * availability rules or the text filter, sorts them, and stores the result only when it differs
 * from the stored list.
 */
package com.syvatro.staug.library.model;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioDownloadProgress;
import com.syvatro.staug.library.operation.LibraryUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.library.operation.SignOut;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.RenditionUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {

    /**
     * Null until the first rebuild, so getDisplayableFolios returns null before then; each change
     * assigns a new list rather than editing this one.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * Null or empty lets every folio through; it is read and written only through the synchronized
     * accessors, since rebuilds run on the executor's thread.
     */
    private String _filterConstraint = null;

    /**
     * These injected fields are null until the inject call at the start of the constructor
     * returns.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationManager _operationManager;

    /**
     * Dispatched with null whenever the displayable list is replaced, so listeners must call
     * getDisplayableFolios to see the new contents.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * Only changes named "currentStateChangingOperation" matter; every other property change in
     * the batch is skipped.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                    for (PropertyChange<LibraryModel> change : changes) {
                        if (!change.getPropertyName().equals("currentStateChangingOperation")) {
                            continue;
                        }

                        // The operation is read from the model at dispatch time, not taken from
                        // the change record.
                        Operation<?> operation = _libraryModel.getCurrentStateChangingOperation();

                        // Only library updates and sign-outs lead to a refresh; any other
                        // operation, or null, is ignored.
                        if (operation instanceof LibraryUpdate) {
                            LibraryUpdate update = (LibraryUpdate) operation;
                            update.getWorkDoneSignal().addOnce(_updateDoneHandler);
                        } else if (operation instanceof SignOut) {
                            SignOut signOut = (SignOut) operation;
                            signOut.getWorkDoneSignal().addOnce(_updateDoneHandler);
                        }
                    }
                }
            };

    /**
     * A rebuild is queued only when the finished operation reports no throwable, so a failed
     * update or sign-out leaves the previous list in place.
     */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler =
            new Signal.Handler<Operation<Void>>() {

                @Override
                public void onDispatch(Operation<Void> operation) {
                    if (operation.getThrowable() == null) {
                        updateDisplayableFoliosAsync();
                    }
                }
            };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> operation) {
                    // Nothing to do when a download is removed.
                }
            };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    // Nothing to do when an archive operation is removed.
                }
            };

    /**
     * Only the first element of the batch is examined; a null first entry ends the handler early.
     */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler =
            new Signal.Handler<List<Operation<?>>>() {

                @Override
                public void onDispatch(List<Operation<?>> operations) {
                    final Operation<?> operation = operations.get(0);
                    if (operation == null) {
                        return;
                    }

                    // Downloads and archives get a handler on their removed signal; other
                    // operation types get nothing.
                    if (operation instanceof FolioDownload) {
                        FolioDownload fd = (FolioDownload) operation;
                        Signal<Operation<FolioDownloadProgress>> s = fd.getRemovedSignal();
                        s.add(_folioDownloadDoneHandler);
                    } else if (operation instanceof FolioArchive) {
                        FolioArchive fa = (FolioArchive) operation;
                        Signal<Operation<Void>> s = fa.getRemovedSignal();
                        s.add(_folioArchiveDoneHandler);
                    }
                }
            };

    @Inject
    public LibraryViewModel(
            final SignalFactory signalFactory,
            final LibraryModel libraryModel) {
        // Must come first: the next line dereferences _operationManager, which is null until this
        // injection fills it. The libraryModel argument is used only to subscribe; the rest of the
        // class reads the injected _libraryModel.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        this._operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

        this._changedSignal = signalFactory.createSignal();
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal() {

        return _changedSignal;
    }

    /**
     * Returns at once; the rebuild and any changed-signal dispatch then happen on the executor's
     * thread.
     */
    public void updateDisplayableFoliosAsync() {

        _executor.execute(new Runnable() {

            @Override
            public void run() {
                LibraryViewModel.this.updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios() {
        // Read once so a whole rebuild uses one filter value even if setFilterConstraint runs
        // meanwhile.
        final String constraint = this.getFilterConstraint();
        // A new list of the model's folio values, so the removals and sorting below leave the
        // model's map untouched.
        final List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());
        final Iterator<Folio> foliosIter = folios.iterator();
        while (foliosIter.hasNext()) {
            final Folio folio = foliosIter.next();
            // In this mode a folio stays only if it is free or viewable, and it also matches the
            // filter.
            if (_settingsService.isAdobeContentViewer()) {
                if ((!folio.isFree() && !folio.isViewable()) || !this.folioMatchesConstraint(folio, constraint)) {
                    foliosIter.remove();
                }
            }
            else {
                // Otherwise a folio is dropped only when it shows no sign of availability at all:
                // not viewable, no running state-changing operation, not free, and no entitlement
                // type or price. For example a non-viewable folio with a price stays. In both
                // modes a folio failing the filter is dropped.
                if ((!folio.isViewable() && folio.getCurrentStateChangingOperation() == null && !folio.isFree() &&
                        Strings.isNullOrEmpty(folio.getEntitlementType()) && Strings.isNullOrEmpty(folio.getPrice()))
                        || !this.folioMatchesConstraint(folio, constraint)) {
                    foliosIter.remove();
                }
            }
        }

        Collections.sort(folios, _folioComparator);

        // The first rebuild compares against null and so always dispatches; later rebuilds that
        // produce an equal list, same folios in the same order, neither store it nor dispatch.
        if (!folios.equals(_displayableFolios)) {
            _displayableFolios = folios;
            _changedSignal.dispatch(null);
        }
    }

    public List<Folio> getDisplayableFolios() {

        return _displayableFolios;
    }

    /**
     * Case-insensitive substring test against title, folio number and product id, any one
     * sufficing; for example constraint "vol" matches title "Volume 3" because both sides are
     * upper-cased before contains.
     */
    private boolean folioMatchesConstraint(final Folio folio, final CharSequence constraint) {
        if (constraint == null || constraint.length() == 0) {
            return true;
        }
        final String upperConstraint = constraint.toString().toUpperCase();
        if (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(upperConstraint)) {
            return true;
        }
        if (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(upperConstraint)) {
            return true;
        }
        if (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(upperConstraint)) {
            return true;
        }
        return false;
    }

    public synchronized void setFilterConstraint(final String filterConstraint) {
        _filterConstraint = filterConstraint;
    }

    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }

    /**
     * Newest date first, then title, then folio number, both ignoring case, then stage flag; a
     * null date, title or number sorts ahead of a non-null one. Dates are negated: a later left
     * date makes compareTo positive, so the result is negative and the later folio comes first.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {

        @Override
        public int compare(Folio leftFolio, Folio rightFolio) {
            int result = 0;
            Date ld = leftFolio.getDate();
            Date rd = rightFolio.getDate();
            // Both null leaves result at 0 so the next key decides.
            if (ld == null && rd == null) {
            } else if (ld == null) {
                result = -1;
            } else if (rd == null) {
                result = 1;
            } else {
                result = -ld.compareTo(rd);
            }
            if (result == 0) {
                String ls = leftFolio.getMagazineTitle();
                String rs = rightFolio.getMagazineTitle();
                if (ls == null && rs == null) {
                } else if (ls == null) {
                    result = -1;
                } else if (rs == null) {
                    result = 1;
                } else {
                    result = ls.compareToIgnoreCase(rs);
                }
                if (result == 0) {
                    ls = leftFolio.getFolioNumber();
                    rs = rightFolio.getFolioNumber();
                    if (ls == null && rs == null) {
                    } else if (ls == null) {
                        result = -1;
                    } else if (rs == null) {
                        result = 1;
                    } else {
                        result = ls.compareToIgnoreCase(rs);
                    }
                }
                // Worked case: left stage true, right false gives false.compareTo(true), which is
                // -1, so the left folio comes first.
                if (result == 0) {
                    // stage folios sort ahead of non-stage ones
                    result = Boolean.valueOf(rightFolio.isStage()).compareTo(leftFolio.isStage());
                }
            }

            return result;
        }
    };

}
