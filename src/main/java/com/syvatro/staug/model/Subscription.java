package com.syvatro.staug.model;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.persistence.Persistable;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.purchasing.Product;
import com.syvatro.staug.purchasing.Receipt;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ModificationKey;
import com.google.common.base.Objects;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A simple data class that represents a subscription
 *
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {

	static Dao<Subscription, Integer> _dao = null;
	public static Dao<Subscription, Integer> getDao()  throws SQLException {
		// The DAO is created lazily and keyed by the generated integer id.
		if (_dao == null) {
			_dao  = _persistenceManager.createDao(Subscription.class, Integer.class);
		}
		return _dao;
	}
	@Inject static PersistenceManager _persistenceManager;

	@Inject SignalFactory _signalFactory;
	@Inject LibraryModel _libraryModel;

	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;

	/**
	 * -1 marks an instance that has no database id yet. postConstruct skips adding such an
	 * instance to the object cache.
	 */
	@DatabaseField(generatedId = true)
	private int _id = -1;


	private final Object _persistenceLock = new Object();

	/**
	 * Tracks if the subscription has been persisted to the database
	 */
	protected AtomicBoolean _persisted = new AtomicBoolean(false);

	private boolean _hasPostConstructed = false;

	/**
	 * This key allows us to compare the user's Subscriptions with the one we have
	 * in our database.
	 */
	private SubscriptionHashKey _hashKey;

	/** The product id */
	@DatabaseField(columnName = "productId", uniqueCombo=true)
	protected String _productId;

	@DatabaseField(columnName = "startDate", uniqueCombo=true)
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;


	/**
	 * Required constructor used by ormlite only
	 */
    Subscription() {
		// used by ormlite
		_persisted.set(true);
	}

	/**
	 * Only subscription receipts are accepted. A new instance starts unpersisted so that the first
	 * persist writes it.
	 */
	Subscription(Receipt receipt) {
		if (receipt.type != Product.Type.SUBSCRIPTION) {
			throw new IllegalArgumentException("Subscription receipt needed.");
		}
		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
		_persisted.set(false);
	}

	@Override
	public void postConstruct() {
		// The signal and the hash key exist only after this runs, so getChangedSignal and
		// getHashKey return null before then.
		_hasPostConstructed = true;
		if (_id != -1) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(Subscription.class, _id, this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a " +
						"Subscription to the database cache");
			}
		}
		// The hash key is built once from productId and startDate. updateWith rejects any change
		// to either of them, so the key stays valid.
		_hashKey = new SubscriptionHashKey(_productId, _startDate);
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		// No need to do this multiple times.
		return !_hasPostConstructed;
	}

	/**
	 * This method will look for any changes to the endDate. If the product id or
	 * the startDate do not match it will throw a runtime exception.
	 * 
	 * @param mKey
	 * @param receipt
	 * @return returns true if the endDate changes.
	 */
	public boolean updateWith(ModificationKey mKey, Receipt receipt) {
		boolean endDateChanged = false;
		if (!validateKey(mKey)) {
			throw new IllegalArgumentException("You must have a valid " +
					"modificationKey in order to modify this item");
		}
		List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();

		// Product id and start date identify the subscription, so a receipt that differs in either
		// is rejected rather than applied.
		if (!receipt.productId.equals(this._productId)
				|| !receipt.subscriptionStartDate.equals(this._startDate)) {
			throw new IllegalArgumentException("A subscription's productId and " +
					"startDate cannot change!");
		}

		// A receipt without an end date leaves the current end date in place, so the end date
		// cannot be cleared this way.
		if (receipt.subscriptionEndDate == null) {
			// No end date in the receipt, so there is nothing to update.
		} else if (!receipt.subscriptionEndDate.equals(this._endDate)) {
			changes.add(new PropertyChange<Subscription>(this, "endDate",
					this._endDate, receipt.subscriptionEndDate));
			this._endDate = receipt.subscriptionEndDate;
			endDateChanged = true;
			_persisted.set(false);
		}
		if (changes.size() > 0) {
			_changedSignal.dispatch(changes);
		}
		return endDateChanged;
	}

	/**
	 * Gets the date that the subscription expires
	 */
	public Date getEndDate() {
		return _endDate;
	}

	public SubscriptionHashKey getHashKey() {
		return _hashKey;
	}

	/**
	 * Broadcasts immutable changes made to the subscription object.
	 */
	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("productId", this._productId)
				.add("startDate", this._startDate)
				.add("endDate", this._endDate)
				.toString();
	}

	@Override
	public int hashCode() {
		// endDate takes part in equality, so two subscriptions that differ only in end date are
		// unequal. Use getHashKey to match on product and start date.
		return Objects.hashCode(_productId, _startDate, _endDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Subscription) {
			Subscription objSub = (Subscription) obj;
			return Objects.equal(this._productId, objSub._productId)
					&& Objects.equal(this._startDate, objSub._startDate)
					&& Objects.equal(this._endDate, objSub._endDate);
		}
		return false;
	}

	public void persist() throws SQLException {
		// Only a call made while the flag is false writes to the database. The flag is set before
		// the write, so if createOrUpdate throws, the object still counts as persisted.
		if (!_persisted.getAndSet(true)) {
			synchronized (_persistenceLock ) {
				getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException {
		// Deleting the row does not reset _persisted.
		synchronized (_persistenceLock ) {
			getDao().delete(this);
		}
	}

	public boolean validateKey(ModificationKey key) {
		// Key validation is delegated entirely to the library model.
		return _libraryModel.validateKey(key);
	}

	/**
	 * The partial key used to uniquely identify a subscription (ignoring the
	 * endDate since we can extend subscriptions)
	 */
	public static class SubscriptionHashKey {
		/**
		 * Equality uses only productId and startDate, the same pair declared as the unique
		 * combination in the table.
		 */
		protected final Date _startDate;
		protected final String _productId;

		public SubscriptionHashKey(String productId, Date startDate) {
			_productId = productId;
			_startDate = startDate;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(_productId, _startDate);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SubscriptionHashKey) {
				SubscriptionHashKey objKey = (SubscriptionHashKey) obj;
				return Objects.equal(this._productId, objKey._productId)
						&& Objects.equal(this._startDate, objKey._startDate);
			}
			return false;
		}
		
	}

}
