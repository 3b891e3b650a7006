/*
 * Defines a binder interface with one call, isEmulator, which reports whether the device is an
 * emulator. Stub is the service side: a subclass implements isEmulator, and onTransact unpacks
 * incoming calls. Callers use Stub.asInterface, which returns the local object in the same process
 * or a Proxy that marshals the call across processes. Default answers false and has no binder.
 */
package com.renrovan.sdk.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmulatorCheckAidlInterface extends IInterface {
    /**
     * Both sides must use this exact token; the proxy writes it and onTransact checks it.
     */
    String DESCRIPTOR = "com.renrovan.sdk.device.IEmulatorCheckAidlInterface";
	
    boolean isEmulator() throws RemoteException;

    public class Default implements IEmulatorCheckAidlInterface {
    	
        @Override
        public boolean isEmulator() throws RemoteException {
            return false;
        }
        
        @Override
        public IBinder asBinder() {
            return null;
        }
    }


    abstract class Stub extends Binder implements IEmulatorCheckAidlInterface {
        /**
         * The proxy sends this transaction code and onTransact matches it; 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_isEmulator = 1;

  
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it within
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IEmulatorCheckAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process returns the implementation directly and skips parcel
            // marshalling.
            if (iin != null && iin instanceof IEmulatorCheckAidlInterface) {
                return (IEmulatorCheckAidlInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token, so system codes such as
            // INTERFACE_TRANSACTION skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isEmulator:
                    boolean _result = this.isEmulator();
                    // The write order must mirror the proxy, which calls readException and then
                    // readInt.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEmulatorCheckAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isEmulator() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_isEmulator, _data, _reply, 0);
                    // Rethrows an exception that the remote side reported through the reply.
                    _reply.readException();
                    // Any nonzero int reads as true.
                    _result = 0 != _reply.readInt();
                } finally {
                    // Parcels return to the pool even when transact or reading throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
