/*
 * Implements in-app purchases against the Play Store billing service, bound through its AIDL
 * interface. initialize binds the service; the two-argument form also registers a purchase-update
 * receiver, stores the package name and reports the store listener once the connection arrives,
 * and every store call needs that connection. A purchase runs in two halves that share instance
 * state: purchaseItem records the listener and ids and launches the buy intent, then
 * onActivityResult parses the returned purchase, adds prices through updateOptionalProductInfo,
 * reports and clears that state. Consuming and force-consuming call the store on AsyncTasks, while
 * listing unconsumed purchases queries synchronously and reports after the price lookup.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends MocaaBillingProvider {

	private static final String TAG = MocaaLog.LogTag.MocaaBilling.toString();
	// Error Code From Google Play Store Billing.
	private static HashMap<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>(){{
	      put(0, "Success");
	      put(1, "User pressed back or canceled a dialog");
	      put(2, "Network connection is down");
	      put(3, "Billing API version is not supported for the type requested");
	      put(4, "Requested product is not available for purchase");
	      put(5, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
	      put(6, "Fatal error during the API action");
	      put(7, "Failure to purchase since item is already owned");
	      put(8, "Failure to consume since item is not owned");
	      // Code 100 is this class's own code, used when the price lookup fails.
	      put(100, "Can not request PlayStore Product Currency");
	}};
    
	/**
	 * Listener of the purchase in flight, set by purchaseItem and called when onActivityResult or
	 * a failure finishes that purchase, then cleared.
	 */
	private MocaaListener.PurchaseListener purchaseListener;
	/**
	 * Held only until the service connects, then notified once and dropped.
	 */
	private MocaaListener.SetBillingStoreListener storeListener;
	
	/**
	 * Ids of the purchase in flight, used to build error results when the store's own data can't
	 * be parsed.
	 */
	private String productId;
	private String transactionId;
	private String developerPayload;

	/**
	 * Set only by the two-argument initialize and passed to every consume, purchase-list and
	 * SKU-detail call.
	 */
	private String packageName;
	
	/**
	 * Null until onServiceConnected and again after a disconnect; store calls made then throw a
	 * NullPointerException.
	 */
	private IInAppBillingService billingService;
	
	private IabBroadcastReceiver broadcastReceiver;
	
	/**
	 * Returns the table message for a code, or null for any code not in the table.
	 */
	private String getErrorMessage(int errorCode) {
		if (ERROR_MESSAGES.containsKey(errorCode)) {
			return ERROR_MESSAGES.get(errorCode);
		}		
		
		return null;
	}
	
	/**
	 * Replaces any earlier listener, so an unfinished previous purchase will no longer be
	 * reported.
	 */
	private void setPurchaseListener(MocaaListener.PurchaseListener listener) {
		if (purchaseListener != null) {
			purchaseListener = null;
		}
		
		purchaseListener = listener;
	}

	private void setPurchaseInfo(String productId, String transactionId, String developerpayload) {
		this.productId = productId;
		this.developerPayload = transactionId;
		this.transactionId = developerpayload;
	}
	
	/**
	 * Ends a purchase flow; called after each final report so a later result can't reach an old
	 * listener.
	 */
	private void clearPurchaseState() {
		productId = null;
		developerPayload = null;
		transactionId = null;
		purchaseListener = null;
	}
	
	/**
	 * One instance is shared by both initialize forms and by onDestroy, which must unbind with the
	 * same object.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	billingService = IInAppBillingService.Stub.asInterface(service);
        	
        	// The listener is nulled after the first connection, so a later reconnect does not
        	// report again.
        	if (storeListener != null){
        		storeListener.onResult(MocaaResult.Success);
        	}
        	storeListener = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Clearing the reference keeps onDestroy from unbinding a connection already lost.
        	billingService = null;
        }
    };

	
	@Override
	public void initialize(Activity activity) {
		// Binds without a listener, registers no receiver and leaves packageName unset.
		Intent gCheckIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		gCheckIntent.setPackage("com.android.vending");
	    
	    activity.bindService(gCheckIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {
	    IntentFilter iapUpdateFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	    broadcastReceiver = new IabBroadcastReceiver();
	    activity.registerReceiver(broadcastReceiver, iapUpdateFilter); 	
		
		packageName = activity.getPackageName();		
		storeListener = listener;
		Intent gCheckIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		gCheckIntent.setPackage("com.android.vending");
	    
	    activity.bindService(gCheckIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy(Activity activity) {
		try {
			// Unbinds only once connected; exceptions during teardown are swallowed so onDestroy
			// never throws.
			if (billingService != null && serviceConnection != null) {
				activity.unbindService(serviceConnection);
			}
			
		    if (broadcastReceiver != null) {
		    	activity.unregisterReceiver(broadcastReceiver);
		    }
		} catch (Exception ignore) {

		}
	}

	@Override
	public String getStoreType() {
		return "playstore";
	}

	@Override
	public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener listener) {
		try {
			// Listener and ids are stored first so the catch blocks and onActivityResult can
			// report against this purchase.
			setPurchaseListener(listener);
			setPurchaseInfo(productId, transactionId, developerPayload);

			// The store carries a single payload string, so the transaction id and client payload
			// are packed into it and split back by parsePurchaseData.
			String payload = MocaaUtils.makeStoreDeveloperPayload(transactionId, developerPayload);
			
			Bundle extraParams = new Bundle();
			MocaaSDKImp mocaa = MocaaSDK.getSdk();
			extraParams.putString("accountId", BodyCrypto.KeyGenerate(String.valueOf(mocaa.getGameAccountNo())));
			// Uses billing API version 6 for the extra-params call; a null billingService lands in
			// the generic catch as error 100304.
			Bundle buyIntentBundle = billingService.getBuyIntentExtraParams(6, activity.getPackageName(), productId, "inapp", payload, extraParams);
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			if (responseCode != 0) {
				String errorMessage = ERROR_MESSAGES.get(responseCode);
				MocaaBillingResult result = null;
				
				// Code 1, the table's cancel entry, is reported as SDK error 100302 like a cancel
				// in onActivityResult; other codes, e.g. 7, keep the store code and its table
				// message.
				if(1 == responseCode)
					result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 100302, errorMessage);
				else 
					result = MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, responseCode, errorMessage);
				
				purchaseListener.onResult(result);
				return;
			}
	
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Request code 1001 is the one onActivityResult accepts; the purchase outcome arrives
			// there, not here.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
					Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Failures reaching the store or sending the intent map to 100103; any other exception
			// maps to 100304 with its JSON form.
			MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 100103, e);
			purchaseListener.onResult(result);
			clearPurchaseState();
		}  catch (Exception e) {
			JSONObject jsonObject = MocaaUtils.exceptionToJson(e, null);
			MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 100304, jsonObject.toString());
			purchaseListener.onResult(result);
			clearPurchaseState();
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to other handlers.
		if (requestCode != 1001) {
			return;
		}
		
		// Stays 0 until the store's extra is read, so a failure before that is treated as a cancel
		// in the catch.
		int responseCode = 0;
		try {
			MocaaLog.logDebug(TAG, "BillingForGooglePlay.onActivityResult requestCode : " + requestCode
					+ ", resultCode : " + resultCode + ", data : " + data);
			
			// A non-OK activity result becomes an exception so the catch builds the cancel result:
			// responseCode is still 0, giving error 100302.
			if (resultCode != Activity.RESULT_OK) {
				throw new Exception(getErrorMessage(0));
			}
			
			responseCode = (data != null)? data.getIntExtra("RESPONSE_CODE", 0) : 0;
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dateSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			

			// The ids read here come from the store data and shadow the fields saved by
			// purchaseItem.
			Map<String, Object> results = parsePurchaseData(purchaseData, dateSignature);
			final String productId = (String) results.get("productId");
			final String transactionId = (String) results.get("transactionId");
			final String developerPayload = (String) results.get("developerPayload");
			final String orderId = (String) results.get("orderId");
			JSONObject receipt = (JSONObject) results.get("receipt");
			
			final HashMap<String, MocaaBillingResult> mapResult = new HashMap<String, MocaaBillingResult>();
			MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, developerPayload, receipt);
			mapResult.put(productId, result);
			
			// The listener is called from this asynchronous callback, so the purchase state stays
			// set until the price lookup finishes.
			updateOptionalProductInfo(mapResult, new ProductInfoCallback() {
				@Override
				public void onResult(Boolean aBoolean) {
					MocaaBillingResult result = mapResult.get(productId);
					
					try {
						// A failed price lookup turns the result into store error 100 with the
						// table's price message, even though the purchase went through.
						if (aBoolean == false) {
							throw new Exception("BillingForGooglePlay.updateOptionalProductInfo.onResult failed");
						}
						// Logs the purchase with the currency and price filled in by the lookup.
						MocaaLog.writePlatformLogForPurchase(getStoreType(), result.getTransactionId(), 
								result.getProductId(), purchaseData, dateSignature, orderId, 
								(String)result.getPurchaseData().get("CURRENCY_CODE"), 
								(String)result.getPurchaseData().get("PRICE"), result.getPriceAmount());	
					} catch (Exception e) {
						MocaaLog.logException(TAG, e);
						result = MocaaBillingResult.resultFromStoreError(result.getProductId(), result.getTransactionId(), result.getDeveloperPayload(), 
								100, getErrorMessage(100));
					} finally {
						if (purchaseListener != null) {
							purchaseListener.onResult(result);
						}
						clearPurchaseState();	
					}
				}
			});	
			
		} catch (Exception e) {
			// Worked case: store code 7 followed by a parse failure gives a store error carrying
			// 7, while codes 0 and 1 give SDK error 100302.
			boolean isUserCancel = (responseCode == 0 ||
					responseCode == 1);
			MocaaBillingResult result = isUserCancel? 
					MocaaBillingResult.resultFromError(productId, developerPayload, transactionId, 100302, e) : 
					MocaaBillingResult.resultFromStoreError(productId, developerPayload, transactionId, responseCode, e);
			
			if (purchaseListener != null) {
				purchaseListener.onResult(result);
			}
			clearPurchaseState();
		}
	}

	@Override
	public void consumedItem(Activity activity, MocaaBillingResult purchaseResult, MocaaListener.PurchaseListener listener) {
		// Ids come from the earlier purchase result, not from the in-flight purchase fields.
		String _productId = purchaseResult.getProductId();
		String _transactionId = purchaseResult.getTransactionId();
		String _developerPayload = purchaseResult.getDeveloperPayload();

		String purchaseToken = null;
		final String purchaseDataJson;
		final JSONObject purchaseData;
		String signature;
		try {
			// The receipt built by parsePurchaseData holds the raw purchase JSON and signature; a
			// missing key or bad JSON reports 100104 at once without calling the store.
			JSONObject dataMap = purchaseResult.getPurchaseData();
			signature = dataMap.getString("INAPP_DATA_SIGNATURE");
			purchaseDataJson = dataMap.getString("INAPP_PURCHASE_DATA");
			purchaseData = new JSONObject(purchaseDataJson);
			purchaseToken = purchaseData.getString("purchaseToken");
			purchaseData.optString("developerPayload", "");
		} catch (JSONException e) {
			MocaaBillingResult result = MocaaBillingResult.resultFromError(_productId, _transactionId, _developerPayload, 
					100104, e);
			listener.onResult(result);
			clearPurchaseState();
			return;
		}
		final String productId = _productId;
		final String transactionId = _transactionId;
		final String developerPayload = _developerPayload;
		final String token = purchaseToken;
		final String _signature = signature;
		final MocaaListener.PurchaseListener result = listener;
		
		new AsyncTask<Void, Void, MocaaBillingResult>() {

			@Override
			protected MocaaBillingResult doInBackground(Void... params) {
				try {
				    // consumePurchase is a blocking remote call, so it runs in doInBackground,
				    // with API version 3.
				    int response = billingService.consumePurchase(3, packageName, token);
				    // On success the result carries a new receipt holding only the purchase JSON
				    // and signature, without the price fields.
				    if (response == 0) {
				    	try {
					    	JSONObject data = new JSONObject();
					    	data.put("INAPP_PURCHASE_DATA", purchaseDataJson);
					    	data.put("INAPP_DATA_SIGNATURE", _signature);

					    	return MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, developerPayload, data);
				    	} catch (JSONException jsonE) {
				    		return MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 100104, jsonE);
				    	}
				    } else {
				    	// A non-zero store code is passed through with its table message, or null
				    	// if the code is unknown.
				    	String errorMessage = getErrorMessage(response);
				    	return MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, response, errorMessage);
				    }
				} catch (RemoteException e) {
					return MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 100103, e);
				}				
			}
			
			@Override
			protected void onPostExecute(MocaaBillingResult resultData) {
				// Runs on the main thread; the consume log is written only for successes, after
				// the listener is called.
				result.onResult(resultData);
				
				if (resultData.isSuccess()) {
					MocaaLog.writePlatformLogForConsume(productId, transactionId, purchaseData);
				}
				
				clearPurchaseState();
			}			
		}.execute();
	}

	@Override
	public void unconsumedItems(Activity activity, final MocaaListener.UnconsumedListener listener) {
		try {
			final HashMap<String, MocaaBillingResult> results = new HashMap<String, MocaaBillingResult>();			
			
		    // This query runs synchronously on the calling thread; a missing connection throws
		    // into the outer catch and reports 100301.
		    Bundle purchases = billingService.getPurchases(3, packageName, "inapp", null);
		    
		    int response = purchases.getInt("RESPONSE_CODE");
		    if (response != 0) {		    	
		    	throw new Exception("Google Play Store get purchase failed : " + response);
		    }

		    // The data and signature lists are read in parallel by index; ownedSkus is only
		    // counted for the log.
		    ArrayList<String> ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    ArrayList<String>  purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    ArrayList<String>  signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			
			
			MocaaLog.writePlatformLogForUnconsume(packageName + " GameAccountNo[" + MocaaSDK.getSdk().getGameAccountNo() + "] ownedSkus : " + ownedSkus.size());
			
		    // A purchase that fails to parse is logged and skipped, so one bad entry does not hide
		    // the rest.
		    for(int i=0 ; i<purchaseDataList.size() ; i++) {
			    try {
			    	String purchaseData = purchaseDataList.get(i);
			    	String signature = signatureList.get(i);
				    Map<String, Object> map = parsePurchaseData(purchaseData, signature);
				    
				    final String productKey = (String) map.get("productId");
				    String transactionId = (String) map.get("transactionId");
				    String developerPayload = (String) map.get("developerPayload");
				    JSONObject json = (JSONObject) map.get("receipt");
				    // Results are keyed by productId, so two purchases of one product leave only
				    // the later one.
				    results.put(productKey, MocaaBillingResult.resultSuccessFromPruchaseData(productKey, transactionId, developerPayload, json));
				    
			    } catch (Exception e) {
			    	MocaaLog.logException(TAG, e);
			    }
		    }

		    // The listener is called only from this callback: on success with every parsed result,
		    // on a failed price lookup with error 100301 and a null list.
		    updateOptionalProductInfo(results, new ProductInfoCallback() {
				
				@Override
				public void onResult(Boolean aBoolean) {					
					MocaaResult result = aBoolean ? MocaaResult.Success : 
						MocaaResult.resultFromError(100301, getErrorMessage(100)); 
					ArrayList<MocaaBillingResult> list = aBoolean? new ArrayList<MocaaBillingResult>(results.values()) : null;
					
					listener.onResult(result, list);
				}
			});
		} catch (Exception e) {
			// A null listener is checked only on this failure path.
			if (listener != null) {
				MocaaLog.logException(TAG, "Google Play Store Exception : " + e.getLocalizedMessage());
				listener.onResult(MocaaResult.resultFromError(100301, e.getLocalizedMessage()), null);
			}
		}
		
	}

	@Override
	public void forceConsumeAllItems(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
		Bundle purchases = null;
		try {
			// Synchronous query; a non-zero code reports 100301 with its table message, and only
			// RemoteException is caught below.
			purchases = billingService.getPurchases(3, packageName, "inapp", null);
		    int response = purchases.getInt("RESPONSE_CODE");
		    if (response != 0) {
		    	String errorMessage = getErrorMessage(response);
		    	listener.onResult(MocaaResult.resultFromError(100301, errorMessage));
		    	return;
		    }
		    
			final ArrayList<String>  purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			// No purchases counts as success without starting the task.
			if (purchaseDataList == null || purchaseDataList.size() == 0)
			{
				listener.onResult(MocaaResult.Success);				
				return;
			}
			
			// The task's fields carry the success count and the failure from the background thread
			// to onPostExecute.
			new AsyncTask<Void, Void, Boolean>() {
				Exception mocaaException;
				int successConsumeCount;
				
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						int count = purchaseDataList.size();
						for (int i=0 ; i<count ; i++) {
							String purchaseData = purchaseDataList.get(i);
							JSONObject jsonObject = new JSONObject(purchaseData);
							String token = jsonObject.getString("purchaseToken");
							
							int response = billingService.consumePurchase(3, packageName, token);
							// A non-zero consume code is not an error, only a lower count: 3
							// purchases with one refused log a count of 2 and still report
							// success.
							if (response == 0) {
								successConsumeCount++;
							}
						}
						return true;
					} catch (RemoteException e) {
						// A remote or JSON failure stops the loop at that purchase; earlier ones
						// stay consumed and the listener gets the exception.
						MocaaLog.logException(TAG, "forceConsumeAllItems -" + e.getLocalizedMessage());
						mocaaException = e;
					} catch (JSONException e) {
						MocaaLog.logException(TAG, "forceConsumeAllItems -" + e.getLocalizedMessage());
						mocaaException = e;
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean resultData) {
					if (resultData) {
						MocaaLog.writePlatformLogForForceConsume(successConsumeCount);
						listener.onResult(MocaaResult.Success);
					} else if (mocaaException != null) {
						listener.onResult(MocaaResult.resultFromException(mocaaException));
					}
				}			
			}.execute();
			
		} catch (RemoteException e) {
			listener.onResult(MocaaResult.resultFromException(e));
		}
	}

	/**
	 * Turns one raw purchase JSON plus signature into the fields results need; only productId is
	 * required, and a missing one throws JSONException.
	 */
	public Map<String, Object> parsePurchaseData(String purchaseData, String signature) throws JSONException {
		Map<String, Object> result = new HashMap<String, Object>(); 
		
		JSONObject json = new JSONObject(purchaseData);
		String productId = json.getString("productId");
		String orgDeveloperPayload = json.optString("developerPayload");
		// The stored payload is the string purchaseItem packed; these parsers split it into
		// transaction id and client payload.
		String transactionId = MocaaUtils.parseTransactionId(orgDeveloperPayload);
		String developerPayload = MocaaUtils.parseClientDeveloperPayload(orgDeveloperPayload);
		String orderId = json.optString("orderId", "");
		
		JSONObject receipt = new JSONObject();
		receipt.put("INAPP_PURCHASE_DATA", purchaseData);
		receipt.put("INAPP_DATA_SIGNATURE", signature);
		// Default price fields, overwritten by updateOptionalProductInfo when the SKU lookup
		// returns the product.
		receipt.put("CURRENCY_CODE", "NON");
		receipt.put("PRICE", "0");
		
		result.put("productId", productId);
		result.put("transactionId", transactionId);
		result.put("developerPayload", developerPayload);
		result.put("receipt", receipt);
		result.put("orderId", orderId);
		
		return result;
	}
	
	/**
	 * Receives true when the SKU lookup completed and false when it threw; it is called from
	 * onPostExecute, on the main thread.
	 */
	interface ProductInfoCallback {
		public void onResult(Boolean aBoolean);
	}
	
	/**
	 * Looks up SKU details for every key of results on a background thread and writes price
	 * micros, currency and price into each result's purchase data in place; callers read those
	 * changes in the callback.
	 */
	private void updateOptionalProductInfo(final Map<String, MocaaBillingResult> results, final ProductInfoCallback callback) {
		AsyncTask<Void, Void, Boolean> task =new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				
				try {
					// An empty map skips the store call and still counts as success.
					if (results.size() > 0) {
					    Bundle querySkus = new Bundle();
					    querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(results.keySet()));
					    Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", querySkus);
					    int response = skuDetails.getInt("RESPONSE_CODE");
					    // A non-zero code or a failed store call fails the whole lookup and leaves
					    // the default prices.
					    if (response != 0) {
					    	throw new Exception("Google Play Store get item list failed : " + response);
					    }
					    
					    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					    
					    // Per-item problems, such as a returned product missing from results or an
					    // absent price field, are logged and skipped without failing the lookup.
					    for (String thisResponse : responseList) {
					        try {
					            JSONObject object = new JSONObject(thisResponse);
					            String productId = object.getString("productId");
					            
					            MocaaBillingResult product = results.get(productId);
					            
					        	// price_amount_micros defaults to 0 when the store omits it.
					        	long priceAmountMicros = object.optLong("price_amount_micros", 0);
					        	product.setPriceAmount(priceAmountMicros);
					        	
					            JSONObject map = product.getPurchaseData();
					            try {
						            map.put("CURRENCY_CODE", object.getString("price_currency_code"));
									Number convertNumber = MocaaUtils.forceConvertNumber(object.getString("price"));
								    map.put("PRICE", String.valueOf(convertNumber));
					            } catch (Exception ignore) {
					            	MocaaLog.logException(TAG, ignore);
					            }
					        }
					        
					        catch (Exception ignore) {
					        	MocaaLog.logException(TAG, ignore);
					        }
					    }
					    
					}
					
					success = true;
				} catch (Exception e) {
					MocaaLog.logException(TAG, e);
				}

				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean resultData) {
				// With a null callback the outcome is simply dropped.
				if (callback != null) {
					callback.onResult(resultData);
				}
			}
		};
		
		task.execute();
	}

}
