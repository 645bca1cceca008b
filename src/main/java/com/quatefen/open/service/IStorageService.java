/*
 * Carries nine calls over Binder: getCount returns an int, and the other eight return a Result.
 * asInterface gives either the in-process stub or a Proxy. Proxy writes the interface token and
 * the arguments, mostly strings, makes a blocking transact, and reads back an exception header and
 * the return value. StorageServiceStub.onTransact checks the token and serves getCount on its own.
 * For the other calls, one switch picks the method and a single shared tail writes the Result.
 * Both sides must agree on DESCRIPTOR, the codes and each call's argument order.
 */
package com.quatefen.open.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;

/**
 * Binder interface of StorageService (remote file storage), in the form aidl generates: clients
 * bind with an Intent whose action is this class's name and wrap the binder with
 * StorageServiceStub.asInterface.
 */
public interface IStorageService extends IInterface {

    /** The id of the process the service runs in. */
    int getCount() throws RemoteException;

    /** Metadata of the remote file. */
    Result queryFile(String accountId, String fileId) throws RemoteException;

    /** Deletes the remote file. */
    Result deleteFile(String accountId, String fileId) throws RemoteException;

    /** Replaces the remote file srcUri with a thumbnail of the local file. */
    Result createRecord(String accountId, String fileId, String srcUri, String mimeType, String recordName, String parentId, String comment) throws RemoteException;

    /** Uploads a thumbnail of the local file as a new remote file. */
    Result writeRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String comment) throws RemoteException;

    /** Uploads the local file as a new remote file. */
    Result readRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String parentId) throws RemoteException;

    /** Replaces the remote file destFileId with the local file. */
    Result moveRecord(String accountId, String srcFileId, String destFileId, String mimeType, String folderName, String recordName, String parentId) throws RemoteException;

    /** Metadata of the file attached to an event content, from the network or the cache. */
    Result fetchRange(long calendarId, long rowId, String rangeKey) throws RemoteException;

    /** Deletes the remote file the metadata describes. */
    Result updateMetadata(String accountId, Metadata metadata) throws RemoteException;

    /** Service side: unpacks calls and hands them to the methods above. */
    abstract class StorageServiceStub extends Binder implements IStorageService {
        /**
         * Used as the interface token and as the key for attachInterface and queryLocalInterface,
         * so both processes must use the same value.
         */
        static final String DESCRIPTOR = "com.quatefen.open.service.IStorageService";
        /**
         * GET_COUNT is the lowest code and UPDATE_METADATA the highest. The range check in
         * onTransact depends on that, and the numbering must match between client and service.
         */
        static final int GET_COUNT = IBinder.FIRST_CALL_TRANSACTION;
        static final int QUERY_FILE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int DELETE_FILE = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int CREATE_RECORD = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int WRITE_RECORD = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int READ_RECORD = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int MOVE_RECORD = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int FETCH_RANGE = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int UPDATE_METADATA = IBinder.FIRST_CALL_TRANSACTION + 8;

        public StorageServiceStub() {
            // Registers this object so that asInterface in the same process returns it directly
            // instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy; null for null. */
        public static IStorageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This is non-null only when the binder lives in this process. A null result fails the
            // instanceof test and leads to a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IStorageService) {
                return (IStorageService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query by writing DESCRIPTOR into the reply,
            // without reading any arguments.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the nine call codes go to Binder's default handling, which returns
            // false for codes it does not know.
            if (code < GET_COUNT || code > UPDATE_METADATA) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the request's token is not DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            // getCount is served before the switch because it returns an int, which lets the
            // shared tail below write a single Result for every other call.
            if (code == GET_COUNT) {
                int count = getCount();
                reply.writeNoException();
                reply.writeInt(count);
                return true;
            }
            // Left unassigned here. Every switch branch, including default, assigns it before the
            // shared tail reads it.
            Result result;
            switch (code) {
                case QUERY_FILE:
                    // Arguments are evaluated left to right, so accountId is read before fileId,
                    // matching the proxy's newData order.
                    result = queryFile(data.readString(), data.readString());
                    break;
                case DELETE_FILE:
                    result = deleteFile(data.readString(), data.readString());
                    break;
                case CREATE_RECORD:
                    // Seven strings in the proxy's order: accountId, fileId, srcUri, mimeType,
                    // recordName, parentId, comment.
                    result = createRecord(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case WRITE_RECORD:
                    // writeRecord and readRecord each read six strings and differ only in their
                    // last argument. Their parcels are therefore told apart by the code alone, and
                    // a mix-up of codes would not be caught here.
                    result = writeRecord(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case READ_RECORD:
                    result = readRecord(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case MOVE_RECORD:
                    result = moveRecord(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case FETCH_RANGE:
                    // Two longs and then a string. Reading these as strings would misparse the
                    // rest of the parcel.
                    result = fetchRange(data.readLong(), data.readLong(), data.readString());
                    break;
                // Only UPDATE_METADATA reaches here, because the range check and the cases above
                // cover every other code. A new code needs its own case, or it would be served as
                // updateMetadata.
                default:
                    // accountId is read in its own statement before the Metadata, matching the
                    // proxy, which writes the string first.
                    String accountId = data.readString();
                    result = updateMetadata(accountId, data.readTypedObject(Metadata.CREATOR));
                    break;
            }
            // One tail writes the reply for all eight Result calls, and a null Result becomes a 0
            // marker that the proxy reads back as null.
            reply.writeNoException();
            reply.writeTypedObject(result, 0);
            return true;
        }

        /** Client side for a service in another process: packs each call into a transaction. */
        private static class Proxy implements IStorageService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Writes the interface token and the strings, in order. */
            private Parcel newData(String... values) {
                // With no strings, only the token is written. getCount, fetchRange and
                // updateMetadata rely on this before appending their own values. A null string
                // reads back as null.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (String value : values) {
                    data.writeString(value);
                }
                return data;
            }

            /** Sends the call and returns the reply positioned after the exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // data is recycled here in every case. reply is recycled here only on failure; on
                // success the caller reads it and must recycle it.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a blocking two-way call, so the reply is filled when
                    // transact returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply header. Otherwise it
                    // leaves the reply at the typed value.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Shared by the eight Result calls. It recycles the reply even if reading the Result
             * throws.
             */
            private Result callForResult(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readTypedObject(Result.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getCount() throws RemoteException {
                // Sends only the token and reads back the int that the stub writes after its
                // no-exception header.
                Parcel reply = call(GET_COUNT, newData());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Result queryFile(String accountId, String fileId) throws RemoteException {
                return callForResult(QUERY_FILE, newData(accountId, fileId));
            }

            @Override
            public Result deleteFile(String accountId, String fileId) throws RemoteException {
                return callForResult(DELETE_FILE, newData(accountId, fileId));
            }

            @Override
            public Result createRecord(String accountId, String fileId, String srcUri, String mimeType, String recordName, String parentId, String comment) throws RemoteException {
                // The varargs order must equal the stub's read order for CREATE_RECORD, because
                // the strings carry no names.
                return callForResult(CREATE_RECORD, newData(accountId, fileId, srcUri, mimeType, recordName, parentId, comment));
            }

            @Override
            public Result writeRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String comment) throws RemoteException {
                return callForResult(WRITE_RECORD, newData(accountId, fileId, mimeType, folderName, recordName, comment));
            }

            @Override
            public Result readRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String parentId) throws RemoteException {
                return callForResult(READ_RECORD, newData(accountId, fileId, mimeType, folderName, recordName, parentId));
            }

            @Override
            public Result moveRecord(String accountId, String srcFileId, String destFileId, String mimeType, String folderName, String recordName, String parentId) throws RemoteException {
                return callForResult(MOVE_RECORD, newData(accountId, srcFileId, destFileId, mimeType, folderName, recordName, parentId));
            }

            @Override
            public Result fetchRange(long calendarId, long rowId, String rangeKey) throws RemoteException {
                // newData() writes only the token here, so the two longs and the rangeKey follow
                // it in the order the stub reads them.
                Parcel data = newData();
                data.writeLong(calendarId);
                data.writeLong(rowId);
                data.writeString(rangeKey);
                return callForResult(FETCH_RANGE, data);
            }

            @Override
            public Result updateMetadata(String accountId, Metadata metadata) throws RemoteException {
                // accountId goes in as the first string, and the Metadata follows as a typed
                // object, so a null Metadata reaches the service as null.
                Parcel data = newData(accountId);
                data.writeTypedObject(metadata, 0);
                return callForResult(UPDATE_METADATA, data);
            }
        }
    }
}
