/*
 * Routes grant and revoke requests for product ids to registered BillingListener handlers from a
 * process-wide singleton. Each request runs under one static lock. A product whose expiration time
 * has passed becomes an expiry, and the active product id set from PurchaseProductSync is updated.
 * Then one listener receives onGrant, onRevoke or onExpire: the first in registration order whose
 * canHandle accepts the product. A non-forced grant of an already active id skips the listeners
 * and only reaches PremiumManager.
 */
package billing;

import android.content.Context;
import android.util.Log;

import app.calendar.query.PurchaseProductSync;

import app.util.BuildConfigReader;

import billing2.ServiceInfo;
import billing3.CarrierType;

import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.db.InternalContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BillingDispatcher {

	private static final String logTag = "h";

	/**
	 * Holder idiom: the singleton is built on the first getInstance call, and class initialization
	 * makes that thread-safe.
	 */
	private static class InstanceHolder {
		private static final BillingDispatcher instance = new BillingDispatcher();
	}
	
	/**
	 * ロック用オブジェクト
	 */
	private static final Object lock = new Object();
	
	@Deprecated
	public static boolean enabled = false;

	/**
	 * Guarded by its own monitor. The list order is registration order, and it decides which
	 * accepting listener handles a change.
	 */
	private final List<BillingListener> listeners = new ArrayList<BillingListener>();
	
	/**
	 * Builds a fixed ServiceInfo with zero payment, price-payment and selling types and hard-coded
	 * display strings, without reading any storage.
	 */
	@Deprecated
	public static ServiceInfo createTestProduct() {
		ServiceInfo test = new ServiceInfo();
		test.serviceId = CarrierType.GOOGLE_PLAY.value();
		test.serviceProductId = "android.test.purchased";
		test.paymentType = 0;
		test.pricePaymentType = 0;
		test.sellingType = 0;
		test.price = "月額 ¥300";
		test.serviceName = "GooglePlay";
		test.serviceLogo = "http://developer.android.com/images/brand/en_app_rgb_wo_60.png";
		return test;
	}
	
	/**
	 * serviceInfo may be null; then no expiry check runs and PremiumManager is not told. A
	 * BillingException from a listener propagates to the caller, and the lock is released on the
	 * way out.
	 */
	private void dispatch(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event, boolean force, boolean revoke) throws BillingException {
		synchronized (lock) {
			boolean applied = false;
			boolean expired = false;
			// Only a grant can turn into an expiry. For example, an expirationDate one second
			// before now makes the listener get onExpire instead of onGrant. A null expirationDate
			// never expires.
			if(!revoke && serviceInfo != null && serviceInfo.expirationDate != null && serviceInfo.expirationDate < System.currentTimeMillis()) {
				if(BuildConfigReader.debug) Log.d(logTag, "content was expired: " + activeProductId);
				revoke = true;
				expired = true;
			}
			Set<String> activeProductIds = PurchaseProductSync.getActiveProductIds(context);
			// A revoke always counts as applied, even if the id was absent, while a grant counts
			// only when the id is newly added.
			if(revoke) {
				activeProductIds.remove(activeProductId);
				applied = true;
			} else {
				if(!activeProductIds.contains(activeProductId)) {
					activeProductIds.add(activeProductId);
					applied = true;
				}
			}
			// Reached only for a non-forced grant of an id already in the set, so PremiumManager
			// alone gets onGrant, and only for PREMIUM or PREMIUM_FREE products. Passing force
			// sends the grant through the listener loop instead.
			if(!applied && !force) {
				// 変化しない場合はプレミアム管理のみ通知する
				if(PremiumManager.getInstance().isPremiumOrFreeProduct(context, serviceInfo)) {
					BillingListener premiumManager = PremiumManager.getInstance();
					if(revoke && expired) {
						premiumManager.onExpire(context, activeProductId, serviceInfo, event);
					} else if(revoke) {
						premiumManager.onRevoke(context, activeProductId, serviceInfo, event);
					} else {
						premiumManager.onGrant(context, activeProductId, serviceInfo, event);
					}
				}
				return;
			}

			List<BillingListener> billingListeners = null;
			// Copying under the listeners monitor lets register run during a callback without
			// changing the list being iterated.
			synchronized (listeners) {
				billingListeners = new ArrayList<BillingListener>(listeners);
			}
			for(BillingListener listener : billingListeners) {
				if(!listener.canHandle(context, activeProductId, serviceInfo)) {
					continue;
				}

				if(revoke && expired) {
					listener.onExpire(context, activeProductId, serviceInfo, event);
				} else if(revoke) {
					listener.onRevoke(context, activeProductId, serviceInfo, event);
				} else {
					listener.onGrant(context, activeProductId, serviceInfo, event);
				}
				// Stopping here means at most one listener handles each change.
				break;
			}
		}
	}
	private void dispatchChange(Context context, String activeProductId, ProductDto serviceInfo, boolean force, boolean revoke) throws BillingException {
		// The event is always null on this path.
		dispatch(context, activeProductId, serviceInfo, null, force, revoke);
	}

	/**
	 * force=true delivers the grant to a listener even when the id is already active.
	 */
	public void grant(Context context, String activeProductId, ProductDto serviceInfo, boolean force) throws BillingException {
		dispatchChange(context, activeProductId, serviceInfo, force, false);
	}
	/**
	 * force does not change delivery here, because a revoke is always treated as applied.
	 */
	public void revoke(Context context, String activeProductId, ProductDto serviceInfo, boolean force) throws BillingException {
		dispatchChange(context, activeProductId, serviceInfo, force, true);
	}

	/**
	 * Wraps each row from getPremiumProducts through ProductDto.fromPurchaseProduct and returns an
	 * empty list when there are none.
	 */
	public List<ProductDto> loadProducts(Context context) {
		List<ProductDto> products = new ArrayList<ProductDto>();
		for (InternalContract.PurchaseProduct product : PurchaseProductSync.getPremiumProducts(context)) {
			products.add(ProductDto.fromPurchaseProduct(product));
		}
		return products;
	}

	/**
	 * Does the same conversion over getPremiumContentProducts; PremiumManager treats this list as
	 * the products still purchased.
	 */
	public List<ProductDto> loadPurchasedProducts(Context context) {
		List<ProductDto> products = new ArrayList<ProductDto>();
		for (InternalContract.PurchaseProduct product : PurchaseProductSync.getPremiumContentProducts(context)) {
			products.add(ProductDto.fromPurchaseProduct(product));
		}
		return products;
	}

	private BillingDispatcher() {
	}
	public static BillingDispatcher getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Keeps at most one listener per concrete class: every registered listener of the same class
	 * is removed, then the new one is appended. The iterator restarts after each removal so a
	 * modified list is never iterated. Example: [A1, B] plus A2 gives [B, A2]. Always returns
	 * true.
	 */
	public boolean register(BillingListener listener) {
		synchronized (listeners) {
			Iterator<BillingListener> i = listeners.iterator();
			while(i.hasNext()) {
				BillingListener l = i.next();
				if(l.getClass().equals(listener.getClass())) {
					listeners.remove(l);
					i = listeners.iterator();
				}
			}
			listeners.add(listener);
		}
		return true;
	}
}
