/*
 * Carries nine calls (decodeRegion, saveBitmap, renderRegion, copyFile, getImageSize, isAvailable,
 * removeFiles, checkCache, getCount) across processes over Binder. A client passes the service's
 * IBinder to asInterface and gets either the in-process stub itself or a Proxy. Proxy writes the
 * interface token and the arguments into a Parcel, makes a blocking transact under a fixed code,
 * and reads back an exception header and the return value. On the service side,
 * ImageServiceStub.onTransact checks the token, reads the arguments in the same order, calls the
 * abstract method a subclass implements, and writes the reply. Both sides must agree on
 * DESCRIPTOR, the code constants and each call's argument order.
 */
package com.quatefen.open.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quatefen.open.service.data.image.Result;
import com.quatefen.open.service.data.image.Size;

/**
 * Binder interface of ImageService, in the form aidl generates: clients bind with an Intent whose
 * action is this class's name and wrap the binder with ImageServiceStub.asInterface.
 */
public interface IImageService extends IInterface {

    /**
     * Across processes, Result and Size returns travel as typed objects and can arrive as null.
     * Boolean returns travel as an int.
     */
    Result decodeRegion(String file, int maxWidth, int maxHeight, int config) throws RemoteException;

    /**
     * The bitmap is parceled as a typed object, so a null bitmap passes through the proxy and
     * reaches the service as null.
     */
    Result saveBitmap(Bitmap bitmap, int format, int quality, String copyTo) throws RemoteException;

    Result renderRegion(String uri, int maxWidth, int maxHeight, int config) throws RemoteException;

    boolean copyFile(String copyFrom, String copyTo, int rotate, int format) throws RemoteException;

    Size getImageSize(String file) throws RemoteException;

    boolean isAvailable(String file) throws RemoteException;

    /** Copies the given EXIF tags from the first file to the second. */
    boolean removeFiles(String[] fileNames, String cacheDir, String lastCacheKey) throws RemoteException;

    /** Re-encodes the first file as JPEG into the second. */
    boolean checkCache(String lastFile, String cacheDir) throws RemoteException;

    /** The id of the process the service runs in. */
    int getCount() throws RemoteException;

    /** Service side: unpacks calls and hands them to the methods above. */
    abstract class ImageServiceStub extends Binder implements IImageService {
        /**
         * The proxy writes this as the interface token, and enforceInterface checks it. It also
         * keys attachInterface and queryLocalInterface, so changing it on one side alone breaks
         * both the cross-process check and the local lookup.
         */
        static final String DESCRIPTOR = "com.quatefen.open.service.IImageService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * relies on DECODE_REGION being the lowest and GET_COUNT the highest, and both processes
         * must use the same numbering.
         */
        static final int DECODE_REGION = IBinder.FIRST_CALL_TRANSACTION;
        static final int SAVE_BITMAP = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int RENDER_REGION = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int COPY_FILE = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int GET_IMAGE_SIZE = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int IS_AVAILABLE = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int REMOVE_FILES = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int CHECK_CACHE = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int GET_COUNT = IBinder.FIRST_CALL_TRANSACTION + 8;

        public ImageServiceStub() {
            // Registers this object under DESCRIPTOR. asInterface, called in the same process,
            // then gets it back from queryLocalInterface and calls it directly instead of through
            // a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy; null for null. */
        public static IImageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the object registered by attachInterface when the binder is local. For a
            // binder from another process it returns null, and control falls through to the Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IImageService) {
                return (IImageService) local;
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
            // Codes outside the nine call codes go to Binder's own handling, which returns false
            // for codes it does not know.
            if (code < DECODE_REGION || code > GET_COUNT) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the request's token is not DESCRIPTOR, so a parcel
            // written for another interface is rejected before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case DECODE_REGION: {
                    // Java evaluates arguments left to right, so the reads follow the proxy's
                    // write order: file, maxWidth, maxHeight, config. Reordering the three int
                    // parameters on one side only would put values silently into the wrong slots.
                    Result result = decodeRegion(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    // The header must come before the value, because the proxy's readException
                    // consumes it first.
                    reply.writeNoException();
                    // A null result is written as a 0 marker, which readTypedObject on the proxy
                    // side turns back into null.
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case SAVE_BITMAP: {
                    // The bitmap is read before the ints because the proxy writes it first.
                    Bitmap bitmap = data.readTypedObject(Bitmap.CREATOR);
                    Result result = saveBitmap(bitmap, data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case RENDER_REGION: {
                    Result result = renderRegion(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case COPY_FILE: {
                    boolean result = copyFile(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    // A boolean travels as 1 or 0. The proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case GET_IMAGE_SIZE: {
                    Size result = getImageSize(data.readString());
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case IS_AVAILABLE: {
                    boolean result = isAvailable(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case REMOVE_FILES: {
                    // createStringArray reads what writeStringArray wrote, and a null array comes
                    // back as null.
                    boolean result = removeFiles(data.createStringArray(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case CHECK_CACHE: {
                    boolean result = checkCache(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Only GET_COUNT reaches here, because the range check admits DECODE_REGION
                // through GET_COUNT and the other eight codes have cases. A new code needs both a
                // case here and a wider range check, or it would be served as getCount.
                default: {
                    int result = getCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        /** Client side for a service in another process: packs each call into a transaction. */
        private static class Proxy implements IImageService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Each request starts with the interface token so that the stub's enforceInterface
             * accepts it.
             */
            private Parcel newData() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call and returns the reply positioned after the exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // data is recycled here whether the call succeeds or fails. reply is recycled here
                // only on failure; on success the caller must read from it and recycle it.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a blocking two-way call, so the reply holds the service's
                    // answer once transact returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply header. Otherwise it
                    // leaves the reply positioned at the return value.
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
             * Returns null when the service returned null, and recycles the reply whether or not
             * reading succeeds.
             */
            private Result readResult(Parcel reply) {
                try {
                    return reply.readTypedObject(Result.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Reads the int the stub wrote for a boolean, then recycles the reply even if the read
             * throws.
             */
            private boolean readBoolean(Parcel reply) {
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Result decodeRegion(String file, int maxWidth, int maxHeight, int config) throws RemoteException {
                Parcel data = newData();
                data.writeString(file);
                data.writeInt(maxWidth);
                data.writeInt(maxHeight);
                data.writeInt(config);
                // The write order above must mirror the reads in the DECODE_REGION case of
                // onTransact.
                return readResult(call(DECODE_REGION, data));
            }

            @Override
            public Result saveBitmap(Bitmap bitmap, int format, int quality, String copyTo) throws RemoteException {
                Parcel data = newData();
                // The bitmap goes first as a typed object, matching the stub's readTypedObject
                // before its int reads.
                data.writeTypedObject(bitmap, 0);
                data.writeInt(format);
                data.writeInt(quality);
                data.writeString(copyTo);
                return readResult(call(SAVE_BITMAP, data));
            }

            @Override
            public Result renderRegion(String uri, int maxWidth, int maxHeight, int config) throws RemoteException {
                Parcel data = newData();
                data.writeString(uri);
                data.writeInt(maxWidth);
                data.writeInt(maxHeight);
                data.writeInt(config);
                return readResult(call(RENDER_REGION, data));
            }

            @Override
            public boolean copyFile(String copyFrom, String copyTo, int rotate, int format) throws RemoteException {
                Parcel data = newData();
                data.writeString(copyFrom);
                data.writeString(copyTo);
                data.writeInt(rotate);
                data.writeInt(format);
                return readBoolean(call(COPY_FILE, data));
            }

            @Override
            public Size getImageSize(String file) throws RemoteException {
                Parcel data = newData();
                data.writeString(file);
                // This call reads a Size rather than a Result, so it handles its own reply and
                // recycles it itself.
                Parcel reply = call(GET_IMAGE_SIZE, data);
                try {
                    return reply.readTypedObject(Size.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isAvailable(String file) throws RemoteException {
                Parcel data = newData();
                data.writeString(file);
                return readBoolean(call(IS_AVAILABLE, data));
            }

            @Override
            public boolean removeFiles(String[] fileNames, String cacheDir, String lastCacheKey) throws RemoteException {
                Parcel data = newData();
                // A null array is written with a length marker that the stub's createStringArray
                // turns back into null.
                data.writeStringArray(fileNames);
                data.writeString(cacheDir);
                data.writeString(lastCacheKey);
                return readBoolean(call(REMOVE_FILES, data));
            }

            @Override
            public boolean checkCache(String lastFile, String cacheDir) throws RemoteException {
                Parcel data = newData();
                data.writeString(lastFile);
                data.writeString(cacheDir);
                return readBoolean(call(CHECK_CACHE, data));
            }

            @Override
            public int getCount() throws RemoteException {
                // The request carries only the interface token, since getCount takes no arguments.
                Parcel reply = call(GET_COUNT, newData());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
