package com.zenlatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J49, J50: a kiosk PDF from the web portal, downloaded encrypted, then read in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PortalPdfTest extends AppTest {
    static final String KIOSK_LINK = "https://portal.hotelapp.example/module/kiosk/read/room_directory/12/Room+directory";

    /** J49: the PDF is stored encrypted with the device's key, the completion is notified and offered. */
    @Test
    public void kioskPdfIsStoredEncrypted() throws Exception {
        PortalActivityWebview portal = download();
        byte[] served = served();
        byte[] stored = Files.readAllBytes(stored().toPath());
        assertFalse(Arrays.equals(served, Arrays.copyOf(stored, served.length)));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), new IvParameterSpec(MainApp.getCurrentUser().getIv()));
        assertArrayEquals(served, aes.doFinal(stored));

        NotificationManager nm = (NotificationManager) portal.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getNotification(0);
        assertEquals("Room directory", shadowOf(done).getContentTitle().toString());
        assertEquals("Téléchargement terminé", shadowOf(done).getContentText().toString());
    }

    /** J50: the guest opens the downloaded PDF: it is decrypted and the viewer shows it. */
    @Test
    public void downloadedPdfOpensInTheViewer() throws Exception {
        PortalActivityWebview portal = download();
        finished(portal).findViewById(R.id.btnConfirm).performClick();
        MuPDFActivity viewer = next(portal);
        File plain = new File(viewer.getIntent().getData().getPath());
        assertArrayEquals(served(), Files.readAllBytes(plain.toPath()));
        assertEquals("[Room directory\n" + plain.getName() + ", " + plain.length() + " bytes]", texts(viewer).toString());

        // later the page's link to the stored copy (id 0) opens it again
        openLink((WebView) portal.findViewById(R.id.wvPortal), KIOSK_LINK.replace("/12/", "/0/"));
        assertEquals(texts(viewer), texts(next(portal)));
    }

    /** Enters the hotel, follows the page's kiosk link and waits for the download's end dialog. */
    private static PortalActivityWebview download() {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        openLink((WebView) portal.findViewById(R.id.wvPortal), KIOSK_LINK);
        waitFor(() -> finished(portal) != null && finished(portal).isShowing());
        Dialog dialog = finished(portal);
        assertEquals("Le document Room directory est disponible.", ((android.widget.TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(stored().isFile());
        return portal;
    }

    /** The dialog that tells the guest the download is finished. */
    private static Dialog finished(PortalActivityWebview portal) {
        DialogFragment f = (DialogFragment) portal.getSupportFragmentManager().findFragmentByTag("download_finished");
        return f == null ? null : f.getDialog();
    }

    private static File stored() {
        return new File(Environment.getDataDirectory(), "data/" + Api.customBaseUrl + "/files/room_directory.pdf");
    }

    /** The PDF as the stand-in serves it. */
    private static byte[] served() throws Exception {
        try (InputStream in = new URL(Api.apiUrl + "/v3/kiosk/download/12").openStream()) {
            return in.readAllBytes();
        }
    }
}
