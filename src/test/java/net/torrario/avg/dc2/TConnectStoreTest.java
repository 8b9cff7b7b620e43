/*
 * Tests how Avg's TConnectStore binds the store app's service and receives the device ID from it.
 * install registers a package and routes binds on its service component to a TorrarioService
 * binder. launch starts Avg and drains the main looper so that the bind and the reply arrive. Each
 * test then checks availableSsaid and getSsaid across destroy, a service restart, the second
 * package name and no package at all.
 */
package net.torrario.avg.dc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import jp.torrario.TorrarioService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The store ID as Avg fetches it through TConnectStore from the installed store app. */
@RunWith(RobolectricTestRunner.class)
public class TConnectStoreTest {
	private final Application application = RuntimeEnvironment.getApplication();

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(application.getPackageManager()).installPackage(info);
		// The component name is the package name plus .TorrarioService, and binding to it returns
		// this service's binder.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(packageName, packageName + ".TorrarioService"),
				Robolectric.setupService(TorrarioService.class).onBind(null));
	}

	private ActivityController<Avg> launch() {
		ActivityController<Avg> controller = Robolectric.buildActivity(Avg.class).setup();
		// The service connection and the ID reply are both delivered through the main looper, so
		// it must be idle before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	// The device's ID, which the host leaves unset.
	private static final String AndroidId = "3f2a7c19d0b84e65";

	@Before
	public void setAndroidId() {
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, AndroidId);
	}

	@Test
	public void storeIdArrivesFromTheStoreAppAndUnbindsOnDestroy() {
		install("jp.torrario");
		ActivityController<Avg> controller = launch();
		TConnectStore store = controller.get().tConnectStore;
		assertTrue(store.availableSsaid());
		assertEquals(AndroidId, store.getSsaid());
		controller.destroy();
		assertFalse(store.availableSsaid());
		// TConnectStore is itself the ServiceConnection, so destroy must unbind it and make the ID
		// unavailable.
		assertTrue(shadowOf(application).getUnboundServiceConnections().contains(store));
	}

	@Test
	public void storeIdArrivesAgainWhenTheStoreServiceRestarts() {
		install("jp.torrario");
		TConnectStore store = launch().get().tConnectStore;
		ComponentName name = new ComponentName("jp.torrario", "jp.torrario.TorrarioService");
		// Simulates the service dying and returning with a fresh binder; the ID must be available
		// again once the looper has processed the reconnect.
		store.onServiceDisconnected(name);
		store.onServiceConnected(name, Robolectric.setupService(TorrarioService.class).onBind(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.availableSsaid());
		assertEquals(AndroidId, store.getSsaid());
	}

	@Test
	public void secondStorePackageIsUsedWhenTheFirstIsMissing() {
		install("jp.torrario_sp");
		TConnectStore store = launch().get().tConnectStore;
		assertTrue(store.availableSsaid());
		assertEquals(AndroidId, store.getSsaid());
	}

	@Test
	public void withoutStoreAppNothingBinds() {
		TConnectStore store = launch().get().tConnectStore;
		assertFalse(store.availableSsaid());
		// With no store package installed, connect binds nothing.
		assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
	}
}
