/*
 * Checks the binder interface's asInterface choice. Given the service's own binder it returns that
 * same object, so calls run in process. Given a plain Binder, which has no local interface
 * attached, it returns a proxy whose calls are marshalled and passed to transact. Both paths must
 * deliver setInterval to the sampler thread.
 */
package ms.salt.cpumonitormini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICPUMonitorMiniServiceTest {
	private final CPUMonitorMiniService service = Robolectric.buildService(CPUMonitorMiniService.class).create().get();
	/**
	 * The binder the service returns; both tests check that calls reach the service it belongs to.
	 */
	private final IBinder stub = service.onBind(null);

	/** Another process's view of the service: a binder that only forwards transactions. */
	private final IBinder remote = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Handing the parcels to the stub's transact makes the stub unmarshal them in
			// onTransact, as a call from another process would.
			return stub.transact(code, data, reply, flags);
		}
	};

	/**
	 * Stops the sampler thread that create started, so it does not outlive the test.
	 */
	@After
	public void destroyService() {
		service.onDestroy();
	}

	@Test
	public void sameProcessCallsTheServiceStubDirectly() throws Exception {
		ICPUMonitorMiniService local = ICPUMonitorMiniService.Stub.asInterface(stub);
		assertSame(stub, local);

		local.setInterval(2500);
		assertEquals(2500, ServiceHost.samplerInterval(service));
	}

	@Test
	public void otherProcessCallsGoThroughProxyAndTransact() throws Exception {
		ICPUMonitorMiniService proxy = ICPUMonitorMiniService.Stub.asInterface(remote);
		assertNotSame(stub, proxy);
		// A proxy reports the binder it wraps, not the stub.
		assertSame(remote, proxy.asBinder());

		proxy.setInterval(750);
		assertEquals(750, ServiceHost.samplerInterval(service));
	}
}
