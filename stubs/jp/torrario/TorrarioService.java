/*
 * Stand-in for the store app's service (packages jp.torrario and jp.torrario_sp, outside code),
 * compiled for the tests only: answers request 10001 with reply 20001 whose Bundle holds
 * TORRARIO_ID, this device's Settings.Secure.ANDROID_ID.
 */
package jp.torrario;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

public class TorrarioService extends Service {
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10001) {
				Message reply = Message.obtain(null, 20001);
				Bundle data = new Bundle();
				data.putString("TORRARIO_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				reply.setData(data);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
				}
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
