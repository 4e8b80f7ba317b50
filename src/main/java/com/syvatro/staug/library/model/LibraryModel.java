/*
 * Holds the library's folios and subscriptions, which are loaded lazily from the database on first
 * access, and serializes the state-changing operations update, sign in, sign out and subscribe.
 * Only one state-changing operation may be registered at a time. It receives the current
 * ModificationKey, and mutators check that callers hold that exact key object, which is replaced
 * when the operation completes. Requests that arrive while a LibraryUpdate runs are chained onto
 * that update's removed signal, and the update is cancelled or suspended. Changes to the signed-in
 * state, the current operation and whether a subscription is active are announced through the
 * changed signal.
 */
package com.syvatro.staug.library.model;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.library.operation.LibraryUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.Operation.DoubleStartException;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.library.operation.OperationOwner;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.SignIn;
import com.syvatro.staug.library.operation.SignOut;
import com.syvatro.staug.library.operation.Subscribe;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.PurchasingService.PurchaseResponse;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.Signal.Handler;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.signal.SignalFactory.SignalImpl;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.ModificationKey;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.syvatro.staug.debug.log.DpsLogCategory.DATABASE;
import static com.syvatro.staug.debug.log.DpsLogCategory.MODEL;

@Singleton
public class LibraryModel implements OperationOwner {
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    AssetUtils _assetUtils;
    @Inject
    SettingsService _settingsService;


    /**
     * Identity, not value, grants write access. A new instance is created each time the
     * state-changing operation completes, so keys handed to earlier operations stop working.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Holds every registered operation, keyed by its id, whether it changes state or not; entries
     * leave when operationComplete is called.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * The flag is set before the load runs, so a load that fails is not retried on later access
     * and the map stays as it was.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    // persisted
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    /**
     * Keyed by each subscription's hash key, so adding a subscription with an equal key replaces
     * the old entry.
     */
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    /**
     * Written only through setServerLastModifiedDate, which requires the current key.
     */
    private String _serverLastModifiedDate = null;

    // derived
    private Subscription _activeSubscription = null;

    // chained
    private Handler<Operation<Void>> _chainedSignInHandler = null;

    /**
     * Runs the sign out once the cancelled LibraryUpdate reports its removal. Unlike the sign-in
     * and subscribe chains, it is one shared instance because it captures no arguments.
     */
    private final Handler<Operation<Void>> _chainedSignOutHandler = new Handler<Operation<Void>>() {
        public void onDispatch(Operation<Void> operation) {
            _signOut();
        }
    };

    /**
     * This handler is attached only to the active subscription. A change to its endDate may mean
     * that subscription has ended, so the active subscription is recomputed.
     */
    private final Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Handler<List<PropertyChange<Subscription>>>() {
        public void onDispatch(List<PropertyChange<Subscription>> changes) {
            for (PropertyChange<Subscription> change : changes) {
               if (change.getPropertyName().equals("endDate")) {
                  // update isCurrentlySubscribed
                  refreshIsCurrentlySubscribed();
               }
            }
        }
    };

    private Handler<Operation<Void>> _chainedSubscribeHandler = null;

    /**
     * The provider passes only the new state, so the old value in the change is taken as its
     * negation; for example, true is reported as a change from false to true.
     */
    private final Handler<Boolean> _authenticationChangedHandler = new Handler<Boolean>() {
        public void onDispatch(Boolean isSignedIn) {
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isSignedIn, isSignedIn));
        }
    };

    /**
     * Added once to each sign-in's removed signal. A sign-in that ends in any state other than
     * COMPLETED triggers no update.
     */
    private Handler<Operation<Void>> _signInFinishedHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> value) {
            // update once sign in has completed, unless the HTML library is available
            if (OperationState.COMPLETED.equals(value.getState()) && !_assetUtils.isHtmlLibraryAvailable()) {
                update();
            }
        }
    };

    private Handler<Operation<Void>> _subscribeFinishedHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> value) {
            // update once subscribe has completed, unless the HTML library is available
            if (OperationState.COMPLETED.equals(value.getState()) && !_assetUtils.isHtmlLibraryAvailable()) {
                update();
            }
        }
    };

    /**
     * Created in the constructor from the signalFactory parameter, because the injected
     * _signalFactory field is still null at that point.
     */
    private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    @Inject
    public LibraryModel(SignalFactory signalFactory,
                        AuthenticationProvider authenticationProvider) {
        _changedSignal = signalFactory.createSignal();

        _authenticationProvider = authenticationProvider;
        // The model never removes this handler, so it keeps receiving authentication changes for
        // as long as the provider holds it.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    // Folios
    public SignalingMap<String, Folio> getFolios() {
        // Any SQLException is logged and the in-memory map, possibly empty, is returned instead,
        // so callers never see the exception.
        SignalingMap<String, Folio> result;
        try {
            result = _getFolios();
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "There was a problem accessing the Database");
            result = _folios;
        }
        return result;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        // lazy load folios from db on first access
        synchronized (_haveLoadedFolios) {
            // The flag object doubles as the lock, so a second caller waits until the first has
            // finished loading rather than seeing a half-filled map. The lock on this is always
            // taken inside it, in that order.
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {

                        // Iterating the DAO yields the stored folios. Each is keyed by id, so a
                        // later folio with the same id overwrites an earlier one.
                        for (Folio folio : Folio.getDao()) {
                                    _folios.put(folio.getId(), folio);
                                }

                    } catch (SQLException e) {
                        DpsLog.e(DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        // lazy load subscriptions from db on first access
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    // The refresh at the end of this block re-enters _getSubscriptions. This
                    // thread already holds the _haveLoadedSubscriptions lock and the flag is
                    // already true, so that call returns the map at once without loading again.
                    synchronized (this) {

                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // derived
                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException e) {
                    DpsLog.e(DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    // changed signal
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    // Folios
    /**
     * You must have acquired the modification key to call this function.
     */
    public void addFolios(ModificationKey modificationKey, List<Folio> folios) {
        // The key is checked before any work, so a wrong key leaves the map untouched.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            // Building a map first collapses duplicate ids in the input, with the last folio for
            // an id winning, and lets the change go in with one putAll.
            Map<String, Folio> map = new HashMap<String, Folio>();
            for (Folio folio : folios) {
                map.put(folio.getId(), folio);
            }
            // Makes sure the stored folios are loaded before new ones are added, so a later lazy
            // load cannot overwrite them.
            SignalingHashMap<String, Folio> folioCollection = _getFolios();
            synchronized (this) {
                folioCollection.putAll(map);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * You must have acquired the modification key, either of this model or of
     * every folio being removed, to call this function.
     */
    public void removeFolios(ModificationKey modificationKey, List<Folio> folios) {
        // Access is granted by the model key alone, or else every folio must accept the key. For
        // example, with folios a and b where only a accepts it, the loop sets hasKey to true, then
        // to false, breaks, and the call throws. An empty list with a wrong model key also throws,
        // because hasKey stays false.
        boolean hasKey = validateKey(modificationKey);
        if (!hasKey) {
            for (Folio folio : folios) {
                hasKey = folio.validateKey(modificationKey);
                if (!hasKey) {
                    break;
                }
            }
        }
        if (!hasKey) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            List<String> keys = new ArrayList<String>();
            for (Folio folio : folios) {
                keys.add(folio.getId());
            }
            SignalingHashMap<String, Folio> folioCollection = _getFolios();
            synchronized (this) {
                folioCollection.removeAll(keys);
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "There was a problem accessing the Database");
        }
    }

    /**
     * You must have acquired the modification key to call this function.
     */
    public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        Map<Subscription.SubscriptionHashKey, Subscription> map = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions) {
            map.put(subscription.getHashKey(), subscription);
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionCollection = _getSubscriptions();
        synchronized (this) {
            // The active subscription is recomputed right after the change, because an added
            // subscription without an end date may become the active one.
            subscriptionCollection.putAll(map);
            // derived
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * You must have acquired the modification key to call this function.
     */
    public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<Subscription.SubscriptionHashKey> keys = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions) {
            keys.add(subscription.getHashKey());
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionCollection = _getSubscriptions();
        synchronized (this) {
            // Removing the active subscription clears or replaces it in the refresh below.
            subscriptionCollection.removeAll(keys);
            // derived
            refreshIsCurrentlySubscribed();
        }
    }

    // Operations
    public LibraryUpdate update() {
        // Returns null when any state-changing operation is registered, or when start throws
        // DoubleStartException.
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {

            // create the update
            LibraryUpdate libraryUpdate = _operationFactory.createUpdate(this);

            // start it
            try {
                libraryUpdate.start(_executor);
                return libraryUpdate;

            } catch (DoubleStartException e) {
                DpsLog.w(MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    public SignIn signIn(final String username, final String password) {
        SignIn signInOperation = null;
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {
            // With nothing running, the sign-in starts now and is returned.
            signInOperation = _signIn(username, password);

        } else if (currentStateChangingOperation instanceof LibraryUpdate) {

            // chained sign in to finish after current update
            _chainedSignInHandler = new Handler<Operation<Void>>() {

                @Override
                public void onDispatch(Operation<Void> operation) {
                    // Runs after the update is removed. The field is then cleared so the model no
                    // longer holds the captured credentials.
                    _signIn(username, password);

                    // done with handler, clear it
                    _chainedSignInHandler = null;
                }
            };

            ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal()
                .addOnce(_chainedSignInHandler);
            // A running LibraryUpdate is cancelled and the sign-in waits for its removed signal.
            // In that case, and when any other kind of state-changing operation is running, this
            // method returns null.
            currentStateChangingOperation.cancel();
        }
        return signInOperation;
    }

    private SignIn _signIn(final String username, final String password) {
        SignIn signInOperation = null;
        // Checked again because this also runs from the chained handler, and another
        // state-changing operation may have been registered by then.
        if (getCurrentStateChangingOperation() == null) {
            signInOperation = _operationFactory.createSignIn(username, password);
            // The finished handler is attached before start, so it cannot miss the removal of an
            // operation that ends quickly.
            signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);

            try {
                signInOperation.start(_executor);
                return signInOperation;

            } catch (DoubleStartException e) {
                DpsLog.w(MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Assigned in the constructor, before field injection.
     */
    final AuthenticationProvider _authenticationProvider;

    public SignOut signOut() {
        SignOut signOutOperation = null;
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {
            signOutOperation = _signOut();

        } else if (currentStateChangingOperation instanceof LibraryUpdate) {

            // chained sign out to finish after current update
            ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal()
                    .addOnce(_chainedSignOutHandler);
            // Sign out uses the same chaining as sign in: it cancels the update and returns null.
            currentStateChangingOperation.cancel();
        }
        return signOutOperation;
    }

    private SignOut _signOut() {
        if (getCurrentStateChangingOperation() == null) {
            SignOut signOutOperation = null;
            signOutOperation = _operationFactory.createSignOut();

            try {
                signOutOperation.start(_executor);
                return signOutOperation;

            } catch (DoubleStartException e) {
                DpsLog.w(MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    public void subscribe(final String productId, final PurchaseResponse response) {
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {
            _subscribe(productId, response);

        } else if (currentStateChangingOperation instanceof LibraryUpdate) {

            // chained subscribe to run after current update
            _chainedSubscribeHandler = new Handler<Operation<Void>>() {

                @Override
                public void onDispatch(Operation<Void> operation) {
                    _subscribe(productId, response);

                    // done with handler, clear it
                    _chainedSubscribeHandler = null;
                }
            };

            ((LibraryUpdate) currentStateChangingOperation).getRemovedSignal()
                .addOnce(_chainedSubscribeHandler);
            // Unlike sign in and sign out, the running update is suspended rather than cancelled
            // before the subscribe is chained onto its removal.
            currentStateChangingOperation.suspend();
        }
    }

    /**
     * Nothing is returned, so a caller follows the result only through the changed signal and the
     * library update that runs on completion.
     */
    private void _subscribe(final String productId, final PurchaseResponse response) {
        // we directly interact with the Subscribe Operation
        if (getCurrentStateChangingOperation() == null) {
            Subscribe subscribeOperation = _operationFactory.createSubscribe(this, productId, response);

            // update the library when the subscribe operation completes
            subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);

            // we start the operation
            try {
                subscribeOperation.start(_executor);

            } catch (DoubleStartException e) {
                DpsLog.w(MODEL, e, "Unexpected double start");
            }
        }
    }

    /**
     * For example, a key obtained before the last state-changing operation finished fails here,
     * because a new instance has replaced it.
     */
    public synchronized boolean validateKey(ModificationKey key) {
        // the reference to the object, not the value, must match
        return key == _modificationKey;
    }

    // Operations
    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    // OperationOwner
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> propChanges = null;
        // Operations that do not change state are only tracked; they receive no key and raise no
        // change event.
        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null) {
                // At most one state-changing operation is kept; a second one is refused with an
                // exception instead of replacing the first.
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            _currentStateChangingOperation = operation;
            _currentStateChangingOperation.provideKey(_modificationKey);

            propChanges = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }
        _currentOperations.put(operation.getId(), operation);

        // _changedSignal.dispatch
        if (propChanges != null) {
            // Listeners are notified while the model's lock is still held, since the whole method
            // is synchronized.
            _changedSignal.dispatch(propChanges);
        }
    }

    // OperationOwner
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        // Removal is by id, so completing an operation that was never registered leaves the map
        // unchanged.
        _currentOperations.remove(operation.getId());

        if (_currentStateChangingOperation == operation) {
            // Replacing the key just below takes write access away from the finished operation and
            // from anyone it shared the key with.
            _currentStateChangingOperation = null;

            // change the modification key
            _modificationKey = new ModificationKey();

            // _changedSignal.dispatch
            List<PropertyChange<LibraryModel>> propChanges = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(propChanges);
        }
    }

    // properties
    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (this) {
            this._serverLastModifiedDate = serverLastModifiedDate;
        }
    }

    // derived
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed() {
        // Reading this property triggers the lazy subscription load, which also computes the
        // active subscription.
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return _activeSubscription != null;
    }

    private void refreshIsCurrentlySubscribed() {
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        boolean currentlySubscribed = false;
        boolean isSet = false;
        synchronized (this) {
            // the first subscription without an end date is the active one
            for (Subscription subscription : subscriptions.values()) {

                // The first subscription with no end date, in the map's iteration order, becomes
                // the active one and gets the endDate listener. If it is already active, nothing
                // changes and no event is sent.
                if (subscription.getEndDate() == null) {
                    currentlySubscribed = true;
                    if (_activeSubscription != subscription) {
                        // remove from old
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        // set to new
                        isSet = true;
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }

            // Example: A is active, then A gains an end date and no other subscription lacks one.
            // The loop finds nothing, so the active subscription becomes null and a change from
            // true to false is sent.
            if (!currentlySubscribed && _activeSubscription != null) {
                // none found, clear the active subscription
                isSet = true;
                _activeSubscription = null;
            }
        }

        // The event is sent outside the lock, and its old value is taken as the negation of the
        // new one.
        if (isSet) {
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !currentlySubscribed, currentlySubscribed));
        }
    }

    public void persist() {
        try {
            // Subscriptions are saved before folios. An SQLException stops the loop and leaves
            // later items unsaved, and it is logged rather than thrown.
            for (Subscription subscription : _getSubscriptions().values()) {
                subscription.persist();
            }
            for (Folio folio : _getFolios().values()) {
                folio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
