/*
 * Binder interface with a single call, setInterval, written in the shape of AIDL-generated code.
 * Stub is the service-side base: onTransact unpacks a setInterval transaction and calls the
 * implementation. asInterface hands a caller the Stub itself when the binder lives in the same
 * process, otherwise a Proxy that writes the descriptor token and the int into a Parcel,
 * transacts, and rethrows any exception recorded in the reply. Both sides must agree on DESCRIPTOR
 * and TRANSACTION_setInterval.
 */
package ms.salt.cpumonitormini;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICPUMonitorMiniService extends IInterface {
	public void setInterval(int nInterval) throws RemoteException;
	
    abstract class Stub extends Binder implements ICPUMonitorMiniService {
        /**
         * Written by the Proxy as the interface token and checked by enforceInterface on receipt.
         */
        private static final String DESCRIPTOR = "ms.salt.cpumonitormini.ICPUMonitorMiniService";
        
        public Stub() {
            // Lets queryLocalInterface return this object to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an ICPUMonitorMiniService interface, generating a proxy if needed.
         */
        public static ICPUMonitorMiniService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICPUMonitorMiniService))) {
                return ((ICPUMonitorMiniService) iin);
            }
            return new ICPUMonitorMiniService.Stub.Proxy(obj);
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setInterval: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0;
                    arg0 = data.readInt();
                    this.setInterval(arg0);
                    // Writes the no-exception header that the Proxy's readException expects.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements ICPUMonitorMiniService {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            public IBinder asBinder() {
                return mRemote;
            }
            
            /**
             * Read inner descriptor ID.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            @Override
			public void setInterval(int nInterval) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(nInterval);
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_setInterval, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        
        /**
         * Custom codes must start at FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_setInterval = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
