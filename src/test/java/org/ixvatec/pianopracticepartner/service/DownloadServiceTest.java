/*
 * Runs DownloadManager and DownloadService end to end against local HTTP servers. Each test marks
 * products as bought through a Purchase, points the ApiUrl preference at a server, starts
 * downloads and polls until files or notifications appear. Setup builds the service and registers
 * its binder with Robolectric, so binding to DownloadService reaches that instance. serve lays out
 * part files in a folder per IAP id for DownloadServer to offer. As these tests read them,
 * notification 457 carries progress and 458 the error text.
 */
package org.ixvatec.pianopracticepartner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.Product;
import org.ixvatec.pianopracticepartner.preferences.Config;
import org.ixvatec.pianopracticepartner.purchasing.DownloadManager;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DownloadServer;

public class DownloadServiceTest extends AppHarness {

    private static final String PREFIX = "org.ixvatec.pianopracticepartner.";

    private Application mApp;
    private NotificationManager mNotifications;
    private DownloadService mService;
    private HttpServer mServer;
    private File mContent;

    @Before
    public void bindTheServiceAndStartTheServer() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The host hands the bound service to DownloadManager's binding
        mService = Robolectric.buildService(DownloadService.class).create().get();
        // The binder comes from onBind with a null intent, so the service must not depend on the
        // binding intent's contents.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, DownloadService.class), mService.onBind(null));
        mContent = Files.createTempDirectory("content").toFile();
        // Port 0 lets the system pick a free port; pointAt reads the actual port back from the
        // server's address.
        mServer = DownloadServer.start(0, mContent);
        pointAt(mServer);
    }

    @After
    public void stopTheServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    private void pointAt(HttpServer server) {
        // commit writes synchronously, so a download started right after already sees the new
        // ApiUrl.
        mApp.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", "http://localhost:" + server.getAddress().getPort()).commit();
    }

    /**
     * The purchase goes straight to the product with the token "token-" plus the id, without
     * passing through the billing client. purchaseState 0 makes it count as purchased.
     */
    private static BaseProduct bought(String iapId) throws Exception {
        BaseProduct product = BaseProductRepository.getCurrent().getProduct(PREFIX + iapId);
        product.applyPurchase(new Purchase("{\"productId\":\"" + PREFIX + iapId
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + iapId + "\"}", "signature"));
        return product;
    }

    /** The server's folder for the product, holding the part files of its pieces. */
    private void serve(Product product) throws Exception {
        // Part files are laid out flat in a folder named after the IAP id, each under the last
        // segment of its part path. A track with an empty name is skipped, so a piece without a
        // quantized track serves only its performance parts.
        File folder = new File(mContent, product.getIapId());
        for (Piece piece : product.getAllPiecesForSubProductsToo()) {
            for (String trackName : new String[]{piece.getPerformancePieceName(), piece.getQuantizedPieceName()}) {
                if (!trackName.isEmpty()) {
                    for (String path : PipelineFactory.getCurrent().getFilePathsPipeline().getPartPaths(piece, trackName)) {
                        writeMp3(new File(folder, new File(path).getName()), 1);
                    }
                }
            }
        }
    }

    /**
     * Polls at most 100 times and returns quietly on timeout, so the assertions that follow report
     * the failure.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(50);
        }
    }

    private String errorText() {
        // null until an error notification has been posted.
        Notification error = shadowOf(mNotifications).getNotification(458);
        return error == null ? null : error.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void productsDownloadOneAfterTheOtherIntoThePiecesFolder() throws Exception {
        Product grade1 = (Product) bought("2021grade1");
        Product grade2 = (Product) bought("2021grade2");
        serve(grade1);
        serve(grade2);
        // Both downloads are queued back to back. Waiting on grade2 alone is enough because they
        // run one after the other, so grade1 must be complete by then.
        DownloadManager.getCurrent().download(grade1);
        DownloadManager.getCurrent().download(grade2);
        waitFor(() -> !grade2.hasMissingPieces());
        assertFalse(grade1.hasMissingPieces());
        assertFalse(piece("2021sonatina").hasMissingPieces());
        // The parts are unpacked straight into the pieces folder, and the zip fetched for grade1
        // must no longer exist.
        assertTrue(new File(Config.getCurrent().getPiecesDir(), "allegretto_quantized_count.mp3").isFile());
        assertFalse(new File(Config.getCurrent().getPiecesDir(), PREFIX + "2021grade1.zip").exists());
        // Once the queue is empty the service leaves the foreground, and neither the progress nor
        // the error notification remains.
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals(null, shadowOf(mNotifications).getNotification(457));
        assertEquals(null, errorText());
    }

    @Test
    public void anIdTheServerDoesNotHaveEndsInTheErrorNotification() throws Exception {
        // 2019grade2duets is bought but never passed to serve, so the server has no folder for it,
        // and the error must name the product.
        DownloadManager.getCurrent().download(bought("2019grade2duets"));
        waitFor(() -> errorText() != null);
        assertEquals("Grade 2 duets could not be downloaded", errorText());
    }

    @Test
    public void aProductWithoutATokenSendsNothingAndAnEntryClimbingOutIsSkipped() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This server ignores which product is asked for and counts every request. Each answer is
        // a zip with one entry that climbs out through .. and one plain entry.
        server.createContext("/productdownloads/", exchange -> {
            requests.incrementAndGet();
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (String name : new String[]{"../escaped.mp3", "kept.mp3"}) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(new byte[]{1, 2, 3});
                    out.closeEntry();
                }
            }
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            pointAt(server);
            // grade2 is taken from the repository without bought, so it has no purchase token. The
            // download must fail before any request is sent, as the count of 0 confirms.
            DownloadManager.getCurrent().download(BaseProductRepository.getCurrent().getProduct(PREFIX + "2021grade2"));
            waitFor(() -> errorText() != null);
            assertEquals("Grade 2 pieces could not be downloaded", errorText());
            assertEquals(0, requests.get());

            File kept = new File(Config.getCurrent().getPiecesDir(), "kept.mp3");
            // The bought grade1 does reach the server. kept.mp3 appearing shows that the zip was
            // unpacked, while escaped.mp3 must not appear beside the pieces folder.
            DownloadManager.getCurrent().download(bought("2021grade1"));
            waitFor(kept::isFile);
            assertEquals(1, requests.get());
            assertFalse(new File(new File(Config.getCurrent().getPiecesDir()).getParentFile(), "escaped.mp3").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadOfUnknownLengthShowsNoNegativeProgress() throws Exception {
        // sent releases the test once the first bytes are out. finish holds the exchange open, so
        // the download is still running while its notification is read.
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/productdownloads/", exchange -> {
            // a length of 0 sends the body chunked, without a Content-Length
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            sent.countDown();
            try {
                finish.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        try {
            pointAt(server);
            DownloadManager.getCurrent().download(bought("2021grade1"));
            waitFor(() -> sent.getCount() == 0);
            // Gives the progress notification time to be posted after the 4096 bytes arrive.
            idle(500);
            // With no total length known, progress must read 0% and not a negative figure derived
            // from the unknown length.
            assertEquals("Downloading Grade 1 pieces: 0%",
                    shadowOf(mNotifications).getNotification(457).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // Releasing the exchange and waiting for the service to leave the foreground keeps
            // this download from running on into the next test.
            finish.countDown();
            waitFor(() -> shadowOf(mService).isForegroundStopped());
            server.stop(0);
        }
    }
}
