// Stand-in for the pay service (Unipay, billing), not rebuilt here: it logs each request and always answers
// unpaid (result code -1); paying while the service is not bound throws RemoteException.
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class UnipayPlugAPI {
	private static final String TAG = "UnipayPlugAPI";
	private IUnipayServiceCallBack callBack;
	private boolean bound;
	private String offerId;

	public UnipayPlugAPI(Context context) {
	}

	public void setCallBack(IUnipayServiceCallBack callBack) {
		this.callBack = callBack;
	}

	public void bindUnipayService() {
		bound = true;
		Log.i(TAG, "bindUnipayService");
	}

	public void unbindUnipayService() {
		bound = false;
		Log.i(TAG, "unbindUnipayService");
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	public void setLogEnable(boolean enable) {
	}

	public void SaveGameCoinsWithNum(String userId, String userKey, String sessionId, String sessionType, String zoneId,
			String pf, String pfKey, String acctType, String saveValue, boolean isCanChange, byte[] resData)
			throws RemoteException {
		if (!bound) {
			throw new RemoteException("Unipay service not bound");
		}
		Log.i(TAG, "SaveGameCoinsWithNum offer " + offerId + " user " + userId + " key " + userKey + " session "
				+ sessionId + "/" + sessionType + " zone " + zoneId + " pf " + pf + " " + pfKey + " " + acctType
				+ " coins " + saveValue + " picture " + resData.length + " bytes");
		callBack.UnipayCallBack(-1, 0, 0, 0, 0, "unpaid", "");
	}
}
