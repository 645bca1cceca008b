/*
 * Declares a Binder IPC contract for a sync service: register or unregister a SyncStatusObserver,
 * and start a sync with a request type and an optional Bundle. Stub is the service side; it checks
 * the interface token, decodes each call's Parcel in onTransact and calls the matching abstract
 * method. Proxy is the client side: it writes the arguments in the same order and reads back any
 * remote exception. asInterface chooses between a same-process object and a Proxy, and the
 * descriptor and transaction codes must match on both ends.
 */
package app.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.quatefen.open.service.observer.SyncStatusObserver;

public interface SyncManagerService extends IInterface {
    void registerObserver(SyncStatusObserver observer) throws RemoteException;

    void startSync(int requestType, Bundle extras) throws RemoteException;

    void unregisterObserver(SyncStatusObserver observer) throws RemoteException;

    abstract class Stub extends android.os.Binder implements app.service.SyncManagerService {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface; a
         * mismatch makes the stub reject the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.quatefen.open.service.IQuatefenSyncManagerService";
        /**
         * Codes are fixed per method and do not follow declaration order: startSync is 3 though
         * declared second. Changing one breaks callers that still send the old value.
         */
        static final int TRANSACTION_registerObserver = 1;
        static final int TRANSACTION_startSync = 3;
        static final int TRANSACTION_unregisterObserver = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a new Proxy that sends every call through transact.
         */
        public static app.service.SyncManagerService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && ((iin instanceof app.service.SyncManagerService)))) {
                return ((app.service.SyncManagerService) iin);
            }
            return new app.service.SyncManagerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    com.quatefen.open.service.observer.SyncStatusObserver _arg0;
                    // A nullable parcelable arrives as an int flag, followed by the object only
                    // when the flag is non-zero; Proxy writes it the same way.
                    if ((0 != data.readInt())) {
                        _arg0 = com.quatefen.open.service.observer.SyncStatusObserver.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.registerObserver(_arg0);
                    // Writes the success marker that the caller's readException expects.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    com.quatefen.open.service.observer.SyncStatusObserver _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.quatefen.open.service.observer.SyncStatusObserver.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.unregisterObserver(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order Proxy writes them: the request type first,
                    // then the flagged Bundle.
                    _arg0 = data.readInt();
                    android.os.Bundle _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.startSync(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements app.service.SyncManagerService {
            /**
             * Remote binder that every call is sent to; asBinder also returns it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void startSync(int requestType, android.os.Bundle extras) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestType);
                    if ((extras != null)) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A false result from transact means the remote side did not handle the code.
                    // The call then goes to the default implementation if one is set, and
                    // readException is skipped.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startSync, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startSync(requestType, extras);
                        return;
                    }
                    // Rethrows an exception that the service reported in the reply.
                    _reply.readException();
                } finally {
                    // Both Parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerObserver(com.quatefen.open.service.observer.SyncStatusObserver obj) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((obj != null)) {
                        _data.writeInt(1);
                        obj.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerObserver, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerObserver(obj);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterObserver(com.quatefen.open.service.observer.SyncStatusObserver obj) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((obj != null)) {
                        _data.writeInt(1);
                        obj.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterObserver, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterObserver(obj);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Fallback used when transact returns false; it stays null unless something assigns
             * it.
             */
            public static app.service.SyncManagerService sDefaultImpl;
        }

        /**
         * Reads the fallback held on Proxy; null means there is no fallback.
         */
        public static app.service.SyncManagerService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
