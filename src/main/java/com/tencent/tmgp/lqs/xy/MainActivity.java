/*
 * Bridges a Unity game to the Tencent MSDK login platform and the Unipay payment service,
 * reporting results back to Unity as comma-separated strings through sendMessageToU3d. U3DSDKInit
 * must run first: it sets DeviceInfoManager.mainActivity, initializes WGPlatform and registers the
 * login observer. Login, pay, logout, exit and update requests are all posted to the UI thread,
 * and each reads the current login record from WGPlatform rather than caching tokens. The Unipay
 * binding and any in-progress APK download follow the activity's start and stop. _serverId is
 * shared: pay and U3DSDKExtraFuntion write it, and the pay callback copies it into its reply.
 */
package com.tencent.tmgp.lqs.xy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity
{
	private String TAG = "Unity3D_XY_MainActivity";
	private String _qqAppId = "YOUR_QQ_APP_ID";
	private String _qqAppKey = "YOUR_QQ_APP_KEY";
	private String _wxAppId = "YOUR_WX_APP_ID";
	private String _wxAppKey = "YOUR_WX_APP_KEY";
	/**
	 * Unity GameObject name that receives every message sent by sendMessageToU3d.
	 */
	private static final String _u3dName = "TencentPlatform";
	/**
	 * Built once in U3DSDKInit and appended to the init message; it starts with a comma so it
	 * joins the message as extra fields.
	 */
	private String deviceAndPackageInfo;
	/**
	 * Last server id given by U3DSDKPay or U3DSDKExtraFuntion, echoed as the final field of each
	 * U3D_payCallBack message.
	 */
	private String _serverId;
	/**
	 * Created and bound in onStart and unbound in onStop, so payment calls rely on the activity
	 * being started.
	 */
	private UnipayPlugAPI unipayAPI = null;
	/**
	 * Drawable id set in U3DSDKInit and rendered to PNG bytes by U3DSDKPay, so pay depends on init
	 * having run.
	 */
	private int _resId = 0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//不是当前实例则结束
		if(WGPlatform.IsDifferentActivity(this)){
			finish();
			return;
		}
	}
	
	@Override
	protected void onStart() {
		/***向MTP支付接口传入activity和IUnipayServiceCallBack实例，用于接收支付回调***/
		unipayAPI = new UnipayPlugAPI(this);
		// The callback is attached before binding, so results from the bound service have a
		// receiver.
		unipayAPI.setCallBack(unipayStubCallBack);
		/***绑定MTP支付接口service***/
		unipayAPI.bindUnipayService();
		
		/***检查是否在下载apk**/
		if(UpdateManager.downLoadState == 1) {
			//延迟1秒继续下载文件
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UpdateManager.downFile(UpdateManager.UPDATE_SERVERAPKURL);
				}		
			}, 1000);
		}
		
		super.onStart();
	}
	
	/**
	 * Receives Unipay results; it re-reads the login record itself because the pay call does not
	 * pass its tokens along.
	 */
	IUnipayServiceCallBack.Stub unipayStubCallBack = new IUnipayServiceCallBack.Stub(){
		
		/***支付完成回调**/
		public void UnipayCallBack(int resultCode, int payChannel, int payState,
				int providerState, int saveNum, String resultMsg, String extendInfo) throws RemoteException {
			LoginRet ret = new LoginRet();	
			// WGGetLoginRecord fills ret and returns an index into EPlatform, which picks the
			// platform branch.
			EPlatform platformNow = EPlatform.values()[WGPlatform.WGGetLoginRecord(ret)];
			// Only result codes -2 and 0 are handled; any other code sends nothing to Unity.
			switch(resultCode){
				//resultCode = -2  登录过期，要求用户重新登录
				case -2:
					if (platformNow == EPlatform.ePlatform_QQ){
						WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
					}
					else if (platformNow == EPlatform.ePlatform_Weixin) {
		            	// For WeChat the login flag decides the action: 2007 refreshes the token,
		            	// 2008 starts a full login, and other flags do nothing.
		            	if (ret.flag == 2007) {
		            		WGPlatform.WGRefreshWXToken();
		            	} else if (ret.flag == 2008) {
		            		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		            	}
		            }
					break;
				
				case 0:
					String qqpayToken="";
					String qqAccessToken="";					
					String wxAccessToken="";
					// Each token type fills one variable; if a type appears twice, the later value
					// wins, and missing types stay empty strings.
					for(TokenRet tk:ret.token)
					{
						if(tk.type == 2)
						{
							qqpayToken = tk.value;
						}
						else if(tk.type == 3)
						{
							wxAccessToken = tk.value;
						}
						else if(tk.type == 1)
						{
							qqAccessToken = tk.value;
						}
					}
					
					if (platformNow == EPlatform.ePlatform_QQ){
						// Fields by position: status, message, open id, access token, pay token,
						// pf, pf key, server id; Unity must parse them in this order.
						sendMessageToU3d("U3D_payCallBack", "1,充值成功,"+ret.open_id+","+qqAccessToken+","+qqpayToken+","+ret.pf+","+ret.pf_key+","+_serverId);
					}
					else if (platformNow == EPlatform.ePlatform_Weixin) {
						// WeChat has no pay token, so that field is left empty (",,") to keep the
						// same positions as the QQ message.
						sendMessageToU3d("U3D_payCallBack", "1,充值成功,"+ret.open_id+","+wxAccessToken+",,"+ret.pf+","+ret.pf_key+","+_serverId);
					}
				break;
			}
		}

		/***token失效回调，要求重新登录**/
		public void UnipayNeedLogin() throws RemoteException {
			//qq登录
			LoginRet ret = new LoginRet();	
			
			// Same re-login decision as resultCode -2 in UnipayCallBack.
			EPlatform platformNow = EPlatform.values()[WGPlatform.WGGetLoginRecord(ret)];
			if (platformNow == EPlatform.ePlatform_QQ){
				WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
			}
			else if (platformNow == EPlatform.ePlatform_Weixin) {
            				if (ret.flag == 2007) {
            					//刷新微信登录态
            					WGPlatform.WGRefreshWXToken();
            				} else if (ret.flag == 2008) {
            					//重新走登录流程
            					WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
            				}
			}
		}

};

	@Override
	protected void onStop() {
		// Unbinds the service bound in onStart, and stops an active download so onStart can resume
		// it later.
		unipayAPI.unbindUnipayService();
		if(UpdateManager.downLoadState == 1) {
			UpdateManager.stopDownload();
		}
		super.onStop();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Platform apps return to this activity with a new intent, which is passed to MSDK so that
		// the login result arrives at the observer.
		super.onNewIntent(intent);
		//处理平台跳转传入的intent
		WGPlatform.handleCallback(intent);
	}
	/**
	 * 平台初始化
	 */
	public void U3DSDKInit(){
		//设置DeviceInfoManager中的mainActivity
		DeviceInfoManager.mainActivity = this;
		// Runs after mainActivity is assigned, since the DeviceInfoManager getters are used only
		// after that.
		deviceAndPackageInfo = getDeviceAndPackageInfo();
		
		_resId = R.drawable.sample_yuanbao;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MsdkBaseInfo baseInfo = new MsdkBaseInfo();
				baseInfo.qqAppId = _qqAppId;
				baseInfo.qqAppKey = _qqAppKey;
				baseInfo.wxAppId = _wxAppId;
				baseInfo.wxAppKey = _wxAppKey;
				baseInfo.offerId = _qqAppId;

				// Initialized must come before handleCallback and WGSetObserver, so that the
				// launch intent and later login results are processed by a set-up platform.
				WGPlatform.Initialized(MainActivity.this,baseInfo);
				WGPlatform.handleCallback(getIntent());
				
				WGPlatform.WGSetObserver(new WGPlatformObserver(){			
					//平台拉起通知
					public void OnWakeupNotify(WakeupRet ret)
					{
	                }
					
					//分享通知
					public void OnShareNotify(ShareRet ret)
					{
					}
					
					//登录通知
					public void OnLoginNotify(LoginRet loginRet) {
						// The platform index picks the QQ or WeChat branch; flags not listed in
						// each switch produce no toast and no message.
						if (EPlatform.values()[loginRet.platform] == EPlatform.ePlatform_QQ){
	            	            			switch (loginRet.flag) {
	            	            			//提示安装QQ
	            	            			case 1004:
	            	            			case 1005:
	            	            				Toast.makeText(MainActivity.this, "您没有安装QQ客户端，请下载最新版QQ，谢谢！", Toast.LENGTH_LONG).show();
	            	            				break;
	            	            			//登陆成功
	            	            			case 0:
	            	            				String qqAccessToken="";
	            	            				String qqpayToken = "";
	            	            				for(TokenRet tk:loginRet.token)
	            	            				{
	            	            					if(tk.type == 1)
	            	            					{
	            	            						qqAccessToken = tk.value;
	            	            					}
	            	            					else if(tk.type == 2)
	            	            					{
	            	            						qqpayToken = tk.value;
	            	            					}
	            	            				}
	            	            				// Message fields: status, message, login type, open
	            	            				// id, access token, matching the login type strings
	            	            				// accepted by U3DSDKLogin.
	            	            				sendMessageToU3d("U3D_loginCallBack", "1,登录成功,android_qq,"+loginRet.open_id+","+qqAccessToken);
	            	            			}
										
										
										
									}
									else if (EPlatform.values()[loginRet.platform] == EPlatform.ePlatform_Weixin){
										switch (loginRet.flag) {
	            	            			//提示安装微信
	            	            			case 2000:
	            	            			case 2001:
	            	            				Toast.makeText(MainActivity.this, "您没有安装微信客户端，请下载最新版微信，谢谢！", Toast.LENGTH_LONG).show();
	            	            				break;
	            	            			//登陆成功
	            	            			case 0:
	            	            				String wxAccessToken = "";
	            	            				
	            	            				for(TokenRet tk:loginRet.token)
	            	            				{
	            	            					if(tk.type == 3)
	            	            					{
	            	            						wxAccessToken = tk.value;
	            	            					}
	            	            				}
	            	            				sendMessageToU3d("U3D_loginCallBack", "1,登录成功,android_weixin,"+loginRet.open_id+","+wxAccessToken);
											}
									  	}
					}
					
					
					public void OnRelationNotify(RelationRet ret){
					}
					
					public void OnLocationNotify(RelationRet ret){
					}
						
					public String OnCrashExtMessageNotify(){
						return null;
					}
					
					public void OnFeedbackNotify(int platform,String data){						
					}
		
				});
				// Sent once the observer is registered; for example
				// "1,初始化完成,udid,p0,p1,android,d0,d1,mac".
				sendMessageToU3d("U3D_initCallBack", "1,初始化完成"+deviceAndPackageInfo);
			}
		});
	}
	
	/*
	 * 登陆
	 * @param loginType 登录类型("android_qq","android_weixin")
	 */
	public void U3DSDKLogin(final String loginType){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginRet ret = new LoginRet();	
				
				// The recorded platform decides between logging in directly (none or the same
				// platform) and asking before switching accounts.
				int platform = WGPlatform.WGGetLoginRecord(ret);
				if(loginType.equals("android_weixin"))
				{
					if (EPlatform.values()[platform] == EPlatform.ePlatform_None){
						WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
					}
					else if (EPlatform.values()[platform] == EPlatform.ePlatform_Weixin) {
						WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
					} 
					else if (EPlatform.values()[platform] == EPlatform.ePlatform_QQ){
						// Shown only when the recorded login is QQ; cancelling leaves that login
						// as it is.
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setIcon(R.drawable.app_icon);
						builder.setTitle("微信登陆");
						builder.setMessage("之前您登录过QQ账号，如果切换微信登录将会注销您之前登录过的QQ账号，确定切换？");
						builder.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						// The negative button is the confirming one here: it logs out the old
						// account before starting the new login.
						builder.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog,
											int whichButton) {
										WGPlatform.WGLogout();
										WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
									}
	
								});
	
						builder.create().show();
					}
				}
				else if(loginType.equals("android_qq"))
				{
					// Any loginType other than the two checked strings does nothing.
					if (EPlatform.values()[platform] == EPlatform.ePlatform_None){
						WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
					}
					else if (EPlatform.values()[platform] == EPlatform.ePlatform_QQ){
						WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
					}
					else if (EPlatform.values()[platform] == EPlatform.ePlatform_Weixin) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setIcon(R.drawable.app_icon);
						builder.setTitle("QQ登陆");
						builder.setMessage("之前您登录过微信账号，如果切换QQ登录将会注销您之前登录过的微信账号，是否切换？");
						builder.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						builder.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog,
											int whichButton) {
										WGPlatform.WGLogout();
										WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
									}
	
								});
	
						builder.create().show();
					}
				}
			}
		});
	}
	
	/**
	 *  充值
	 * @param m_rmb 充值金额
	 * @param serverId 服务器id
	 * @param roleId 角色id
	 * @param extrainfo 透传信息
	 */
	public void U3DSDKPay(final String m_rmb, final String serverId, final String roleId, final String extrainfo){
		runOnUiThread(new Runnable() {		
			public void run() {
				// Logging is enabled before each purchase, and the offer id is the QQ app id, as
				// in MsdkBaseInfo.
				unipayAPI.setOfferId(_qqAppId);
				unipayAPI.setLogEnable(true);

				LoginRet ret = new LoginRet();
				EPlatform curPlat = EPlatform.values()[WGPlatform.WGGetLoginRecord(ret)];
				
				String openId = ret.open_id;
				String qqpayToken = "";
				String wxAccessToken = "";
				String pf = ret.pf;
				String pfkey = ret.pf_key;
				String acctType="common";

				_serverId = serverId;
				
				// The amount is multiplied by 10 to give the coin count, e.g. "6" gives "60"; a
				// non-integer string makes Integer.parseInt throw NumberFormatException.
				String saveNum = String.valueOf(Integer.parseInt(m_rmb)*10);

				// The drawable is decoded and compressed to PNG at quality 100, and the resulting
				// bytes are passed with the purchase request.
				Bitmap bmp = BitmapFactory.decodeResource(MainActivity.this.getResources(), _resId);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] appResData = baos.toByteArray();
				
				for(TokenRet tk:ret.token)
				{
					if(tk.type == 2)
					{
						qqpayToken = tk.value;
					}
					else if(tk.type == 3)
					{
						wxAccessToken = tk.value;
					}
				}
				try 
				{
					if (curPlat == EPlatform.ePlatform_QQ) 
					{
						// For QQ the pay token goes with the "openid" and "kp_actoken" labels; for
						// WeChat the access token goes with "hy_gameid" and "wc_actoken".
						unipayAPI.SaveGameCoinsWithNum(openId,qqpayToken,"openid","kp_actoken", serverId, pf, pfkey, acctType, saveNum, true, appResData);

					} 
					else if (curPlat == EPlatform.ePlatform_Weixin) 
					{
						unipayAPI.SaveGameCoinsWithNum(openId,wxAccessToken,"hy_gameid","wc_actoken", serverId, pf, pfkey, acctType, saveNum, true, appResData);
					}
					
    }
    catch (RemoteException e)
    {
		// A RemoteException is only printed; Unity gets no pay message in that case.
		e.printStackTrace();
	}
			}
		});
		
	}
	/*
	 * 注销
	 */
	public void U3DSDKLogout(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WGPlatform.WGLogout();
				// The success message is sent right after the logout call, without waiting for any
				// result.
				sendMessageToU3d("U3D_logoutCallBack", "1,注销成功");
			
			}
		});
	}	
	
	/*
	 * 中心
	 */
	public void U3DSDKCenter(){
		// Posts an empty task, so this entry point currently has no effect.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}	
	
	/*
	 * 设置服务器并重新发送支付信息
	 * @param serverId 服务器ID
	 */
	public void U3DSDKExtraFuntion(final String serverId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stores the server id, then re-sends the pay-style message built from the current
				// login record without making a purchase.
				_serverId = serverId;
				LoginRet ret = new LoginRet();	
				EPlatform platformNow = EPlatform.values()[WGPlatform.WGGetLoginRecord(ret)];
				String qqpayToken = "";
				String wxAccessToken = "";
				String qqAccessToken = "";
				
				for(TokenRet tk:ret.token)
				{
					if(tk.type == 2)
					{
						qqpayToken = tk.value;
					}
					else if(tk.type == 3)
					{
						wxAccessToken = tk.value;
					}
					else if(tk.type == 1)
					{
						qqAccessToken = tk.value;
					}
				}
				
				if (platformNow == EPlatform.ePlatform_QQ) {
					// For QQ the message is sent only when a pay token is present; WeChat sends
					// without that check.
					if (!"".equals(qqpayToken)){
					sendMessageToU3d("U3D_payCallBack", "1,充值成功,"+ret.open_id+","+qqAccessToken+","+qqpayToken+","+ret.pf+","+ret.pf_key+","+_serverId);
					}
				
				}
				else if (platformNow == EPlatform.ePlatform_Weixin) {
					sendMessageToU3d("U3D_payCallBack", "1,充值成功,"+ret.open_id+","+wxAccessToken+",,"+ret.pf+","+ret.pf_key+","+_serverId);
				}

			
			}
		});
	}	
	
	//发送消息给u3d
	private void sendMessageToU3d(String callback,String data){
		// Unity's message call delivers the string to the named GameObject's method, for example
		// U3D_loginCallBack.
		UnityPlayer.UnitySendMessage(_u3dName, callback, data);
	}

	//获得设备、包的信息（用于U3D）
	private String getDeviceAndPackageInfo(){
		String[] packageInfos = DeviceInfoManager.getPackageInfo();
		String[] deviceInfos = DeviceInfoManager.getDeviceInfo();
		// Layout: udid, two package fields, "android", two device fields, mac id, each preceded by
		// a comma.
		return 
			","+DeviceInfoManager.getDeviceUdid()+","+
			packageInfos[0]+","+packageInfos[1]+","+"android,"+
			deviceInfos[0]+","+deviceInfos[1]+","+
			DeviceInfoManager.getMacid();
	}
	
	/**运行界面提示框(是否退出游戏)*/
	public void U3DSDKExit(){
		runOnUiThread(new Runnable() {         
			@Override
			public void run() {
				// Dialogs are shown from the UI thread, so the exit prompt is posted there.
				ExitDialog(MainActivity.this).show();
			}
		});
	}
	
	/**退出程序提示*/
	private Dialog ExitDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.app_icon);
		builder.setTitle("主人别走");
		builder.setMessage("主人这么快就要走了?再陪小月玩多一会嘛！");
		builder.setPositiveButton("再玩一会",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		builder.setNegativeButton("残忍拒绝",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// The "残忍拒绝" button ends the whole process through System.exit; the other
					// button just closes the dialog.
					System.exit(0);
				}
			});
		return builder.create();
	}
	
	/**更新*/
	public void U3DAppUpdate(final String updateType, final String versionId,
			final String updateUrl, final String isUpdate,
			final String downloadUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The update parameters are passed unchanged to UpdateManager on the UI thread,
				// with this activity as context.
				UpdateManager.checkAppUpdate(MainActivity.this, updateType, versionId, updateUrl, isUpdate, downloadUrl);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
