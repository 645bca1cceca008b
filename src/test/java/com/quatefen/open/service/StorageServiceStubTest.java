/*
 * Binds the storage service through its stub and asks it to write a record for a file URI that
 * does not exist. The test expects a result whose error holds the thumbnail failure message,
 * rather than a thrown exception.
 */
package com.quatefen.open.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.RemoteException;

import com.quatefen.open.service.data.storage.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageServiceStubTest {

    /** An upload of a missing photo fails before any server call, and the error comes back in the result. */
    @Test
    public void uploadOfAMissingFileAnswersAnError() throws RemoteException {
        Intent intent = new Intent(IStorageService.class.getName());
        IStorageService service = IStorageService.StorageServiceStub.asInterface(
                Robolectric.buildService(StorageService.class, intent).create().get().onBind(intent));
        // The URI points to no file, so making the thumbnail fails before anything else happens.
        Result result = service.writeRecord("me", "file:///no/such.jpg", "image/jpeg", "photos", "such.jpg", null);
        assertEquals("Failed to create thumbnail.", result.error.getMessage());
    }
}
