/*
 * Checks that PurchasedProductHandler downloads a product's zip and unpacks it into the product's
 * resource folder, with the replacement servers running. On a second run, with the value the first
 * run left in contentUrl, it fetches nothing; once contentUrl is cleared, it fetches again.
 */
package com.quatefen.open.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agreement.ProductResourceFiles;
import app.util.BuildConfigReader;
import replacement.Servers;

/** A purchased product's content is downloaded, unpacked into its folder, then kept while unchanged. */
@RunWith(RobolectricTestRunner.class)
public class PurchasedProductHandlerTest {

    @Before
    public void setUp() throws IOException {
        // The product URL below points at BuildConfigReader's content host, which the test expects
        // these servers to answer; they are stopped after each test.
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void downloadsAndUnpacksThenKeepsUnchangedContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProductDto product = new ProductDto();
        product.productId = "theme-sky";
        // The download goes to this address, and the unpacked files go into the folder that
        // ProductResourceFiles gives for the product id.
        product.productSave = "https://" + BuildConfigReader.quatefenContentApiHost + "/content/products/theme-sky.zip";

        new PurchasedProductHandler(product).execute(context, true);
        File installed = new File(new ProductResourceFiles(context, "theme-sky").getFile(), "package.json");
        assertTrue(installed.exists());
        // The first run fills contentUrl, and the test keeps that value to compare after the
        // second run.
        String etag = product.contentUrl;
        assertNotNull(etag);

        // The stored ETag goes with the next check: unchanged content is not fetched again.
        assertTrue(installed.delete());
        // This run keeps the value left in contentUrl, so nothing is fetched: the deleted
        // package.json stays absent and contentUrl is unchanged.
        new PurchasedProductHandler(product).execute(context, true);
        assertFalse(installed.exists());
        assertEquals(etag, product.contentUrl);

        // Without it, the content comes again.
        product.contentUrl = null;
        // With contentUrl null the handler downloads and unpacks again, so package.json is back.
        new PurchasedProductHandler(product).execute(context, true);
        assertTrue(installed.exists());
    }
}
