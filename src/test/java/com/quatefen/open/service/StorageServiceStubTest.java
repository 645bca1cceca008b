package com.quatefen.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageServiceStubTest {

    /** A service side answering fetchRange with metadata, and deleteFile with an error. */
    private static IStorageService.StorageServiceStub newService() {
        return new IStorageService.StorageServiceStub() {
            @Override public int getCount() { return 7; }
            @Override public Result queryFile(String a, String f) { return new Result(); }
            @Override public Result deleteFile(String a, String f) { return new Result(new IllegalStateException("gone: " + f)); }
            @Override public Result createRecord(String a, String f, String s, String m, String r, String p, String c) { return new Result(); }
            @Override public Result writeRecord(String a, String f, String m, String d, String r, String c) { return new Result(); }
            @Override public Result readRecord(String a, String f, String m, String d, String r, String p) { return new Result(); }
            @Override public Result moveRecord(String a, String s, String d, String m, String f, String r, String p) { return new Result(); }
            @Override public Result fetchRange(long calendarId, long rowId, String rangeKey) {
                Metadata metadata = new Metadata();
                metadata.id = calendarId + "/" + rowId + "/" + rangeKey;
                metadata.size = 42L;
                return new Result(metadata);
            }
            @Override public Result updateMetadata(String a, Metadata m) { return new Result(m); }
        };
    }

    /** The same service seen from another process: calls go through Parcels. */
    private static IStorageService remote(final IStorageService.StorageServiceStub service) {
        return IStorageService.StorageServiceStub.asInterface(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void callsInTheSameProcessReachTheServiceDirectly() {
        IStorageService.StorageServiceStub service = newService();
        assertSame(service, IStorageService.StorageServiceStub.asInterface(service));
    }

    @Test
    public void resultsCrossTheBinder() throws RemoteException {
        IStorageService client = remote(newService());
        assertNotSame(client, client.asBinder());
        Result result = client.fetchRange(3L, 4L, "c1");
        assertEquals("3/4/c1", result.metadata.id);
        assertEquals(Long.valueOf(42L), result.metadata.size);
        assertEquals(7, client.getCount());
    }

    @Test
    public void anErrorResultIsThrownOnTheClientSide() throws RemoteException {
        IStorageService client = remote(newService());
        try {
            client.deleteFile("me", "file-9");
            fail("expected the service's error");
        } catch (IllegalStateException e) {
            assertEquals("gone: file-9", e.getMessage());
        }
    }
}
