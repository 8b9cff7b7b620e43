/*
 * Binds on Android 10 and later to an external service, looked up in two packages in order, to
 * obtain an identifier. On connection it sends one request with a reply messenger wrapping the
 * caller's Handler. That Handler must pass replies to serviceMessage(), which stores the id.
 * connect() resets the state; disconnect() unbinds and drops the handler.
 */
package net.torrario.avg.dc2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class TConnectStore implements ServiceConnection {

	private static final String PACKAGE_NAME2 = "jp.torrario_sp";
	private static final String PACKAGE_NAME1 = "jp.torrario";
	private static final int TORRARIO_REQUEST_ID = 10001;
	private static final int TORRARIO_RESPONSE_ID = 20001;
	private static final String TORRARIO_SSAID = "TORRARIO_ID";

	private String ssaid;
	private Messenger serviceMessenger;
	private Messenger replyMessenger;
	
	private Context context;
	private Handler handler;
	private boolean bound;

	public TConnectStore(Context mContext, Handler mHandler) {
		handler = mHandler;
		context = mContext;
		serviceMessenger = null;
		replyMessenger = null;
		ssaid = null;
	}

	// サービスとの接続後
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v("Avg.torrario:Service", "サービスに接続しました");
		serviceMessenger = new Messenger(service);
		replyMessenger = new Messenger(handler);
		sendServiceMessage(TORRARIO_REQUEST_ID);
	}

	// サービスとの切断時に呼ばれる
	public void onServiceDisconnected(ComponentName name) {
		Log.v("Avg.torrario:Service", "サービスから切断されました");
		serviceMessenger = null;
		replyMessenger = null;
	}

	/**
	 * True only while connected and holding a non-empty id; below Android 10 it stays false
	 * because connect() never binds.
	 */
	public boolean availableSsaid() {
		return (serviceMessenger != null && replyMessenger != null && ssaid != null && ssaid.length() > 0);
	}

	public String getSsaid() {
		return ssaid;
	}

	// サービスからのメッセージ
	public boolean serviceMessage(Message msg) {
		boolean result = false;
		if (serviceMessenger != null && replyMessenger != null) {
			Bundle b;
			switch (msg.what) {
			case TORRARIO_RESPONSE_ID: // サービスからの応答
				String id = null;
				b = msg.getData();
				if (b != null) {
					try {
						id = (String) msg.obj;
						StringBuffer sb = new StringBuffer(b.getCharSequence(TORRARIO_SSAID));
						if (sb.length() > 0) {
							id = sb.substring(0/* 開始文字数 */);
						}
					} catch (Exception e) {
						id = null;
					}
				}
				LogUtil.log("Avg.torrario:Service メッセージ:wath=" + msg.what + ":id=" + id);
				ssaid = id;
				result = true;
				break;
			default:
				break;
			}
		}
		return result;
	}

	// サービスを利用したSSAID取得
	public void connect() {
		LogUtil.log("Avg.torrario:Service コネクトを開始します");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// サービス接続開始
			serviceMessenger = null;
			replyMessenger = null;
			ssaid = null;
			String packageName = PACKAGE_NAME1;
			boolean inst = isInstallPackage(PACKAGE_NAME1);
			if (!inst) {
				inst = isInstallPackage(PACKAGE_NAME2);
				if (inst) {
					packageName = PACKAGE_NAME2;
				}
			}
			if (inst) {
				try {
					Intent intent = new Intent();
					intent.setClassName(packageName, packageName + ".TorrarioService");
					context.bindService(intent, this, Context.BIND_AUTO_CREATE);
					// Android asks for unbindService even when bindService returns false.
					bound = true;
				} catch (Exception e) {
					Log.v("Avg.torrario:Service", "connect err");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing unless a bind was attempted. Afterwards the handler is null, so replies cannot
	 * be received until a new instance is made.
	 */
	public void disconnect() {
		// サービス接続終了
		if (bound) {
			LogUtil.log("Avg.torrario:Service コネクトを終了します");
			try {
				// サービスと切断
				context.unbindService(this);
				Log.v("Avg.torrario:Service", "サービスを切断しました");
			} catch (Exception e) {
				Log.v("Avg.torrario:Service", "disconnect err");
				e.printStackTrace();
			}
			serviceMessenger = null;
			replyMessenger = null;
			handler = null;
			bound = false;
		}
	}

	// メッセージの送信
	private void sendServiceMessage(int what) {
		Message msg;
		try {
			msg = Message.obtain(null, what);
			msg.replyTo = replyMessenger;
			if (serviceMessenger != null && replyMessenger != null) {
				serviceMessenger.send(msg);
			}
			LogUtil.log("Avg.torrario:Service サービスにメッセージを送信しました");
		} catch (RemoteException e) {
			Log.v("Avg.torrario:Service", "サービスへのメッセージ送信に失敗しました");
		} catch (Exception e) {
			Log.v("Avg.torrario:Service", "メッセージ送信に失敗しました");
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package; an empty or null name
	 * counts as not installed.
	 */
	private boolean isInstallPackage(String packageName) {
		boolean result = false;
		if (packageName != null && packageName.length() > 0) {
			try {
				context.getPackageManager().getApplicationInfo(packageName, 0);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {
				result = false;
			}
		}
		return result;
	}
}
