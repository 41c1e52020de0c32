/*
 * Robolectric tests of the remote document lists and of viewing remote files, with a local Backend
 * started on a temporary folder before the main screen opens. Files written into the backend's
 * per-user daFirmare folder show up as remote rows; a test taps the remote header, waits for the
 * rows, selects one and views it. A PDF opens in RemoteDocumentDetailActivity, built from the
 * intent the main screen started, where its pages are paged through and the file is downloaded;
 * any other file is downloaded and handed to a viewer chooser.
 */
package com.lorbetra.esignapp;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lorbetra.esignapp.Prove.UTENTE;
import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote lists (J5) and viewing remote documents (J10). */
@RunWith(RobolectricTestRunner.class)
public class RemoteDocumentDetailActivityTest {

    /**
     * A new temporary folder for each test holds the backend's files, so the remote lists start
     * empty.
     */
    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private Backend backend;
    private MainActivity main;

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        // The backend is running before the main activity is opened.
        backend = Backend.avvia(dati.getRoot());
        main = Prove.apriMain();
    }

    private void remoti() {
        // The remote rows load asynchronously, so callers wait for them after this tap.
        main.findViewById(R.id.headerRemoti).performClick();
    }

    @Test
    public void iRemotiVengonoDalServerEIlTrascinamentoLiAggiorna() throws Exception {
        // A one-page PDF and a text file give two remote rows plus the placeholder.
        Prove.pdf(new File(backend.cartella(UTENTE, "daFirmare"), "contratto.pdf"), 1);
        Files.write(new File(backend.cartella(UTENTE, "daFirmare"), "nota.txt").toPath(), "nota".getBytes("UTF-8"));
        remoti();
        Telefono.attendi(() -> Prove.righe(main).equals(Arrays.asList("contratto.pdf", "nota.txt", null)), 10000);
        assertEquals(context().getString(R.string.toolbar_remoti_daFirmare), main.getSupportActionBar().getTitle().toString());
        // the empty local list, then the remote one again from its cache
        main.findViewById(R.id.headerLocali).performClick();
        // The local list is empty, so only the placeholder shows.
        Telefono.attendi(() -> Prove.righe(main).equals(Arrays.asList((String) null)), 10000);
        remoti();
        // Three rows again: two documents and the placeholder.
        Telefono.attendi(() -> Prove.righe(main).size() == 3, 10000);

        Files.write(new File(backend.cartella(UTENTE, "daFirmare"), "nuovo.xml").toPath(), "<a/>".getBytes("UTF-8"));
        // A file added on the server shows up only after a pull to refresh.
        Prove.trascinaPerAggiornare(main);
        Telefono.attendi(() -> Prove.righe(main).contains("nuovo.xml"), 10000);

        main.findViewById(R.id.navigation_firmati).performClick();
        Telefono.attendi(() -> Prove.righe(main).equals(Arrays.asList((String) null)), 10000);
        // The remote signed list is empty and shows the scrollDownMsgFirmatiRemoti message.
        assertEquals(context().getString(R.string.scrollDownMsgFirmatiRemoti), ((TextView) main.findViewById(R.id.noItemInListView)).getText().toString());
    }

    @Test
    public void unPdfRemotoSiSfogliaESiScaricaNeiDownloads() throws Exception {
        File remoto = Prove.pdf(new File(backend.cartella(UTENTE, "daFirmare"), "tre_pagine.pdf"), 3);
        remoti();
        Telefono.attendi(() -> Prove.righe(main).contains("tre_pagine.pdf"), 10000);
        // Tapping row 0 selects it, so the view action applies to it.
        Prove.lista(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        main.findViewById(R.id.action_visualizza).performClick();
        Intent intent = Prove.prossimaAttivita(5000);
        // A remote PDF goes to RemoteDocumentDetailActivity; the test then builds that activity
        // from the same intent.
        assertEquals(RemoteDocumentDetailActivity.class.getName(), intent.getComponent().getClassName());

        RemoteDocumentDetailActivity dettaglio = Robolectric.buildActivity(RemoteDocumentDetailActivity.class, intent).setup().get();
        ImageView immagine = (ImageView) dettaglio.findViewById(R.id.image);
        Telefono.attendi(() -> immagine.getDrawable() != null, 10000);
        // the page's text on the bitmap, not a blank or black page
        android.graphics.Bitmap primaPagina = ((BitmapDrawable) immagine.getDrawable()).getBitmap();
        // Every pixel of the first page is read; a pixel counts as dark when its alpha is above
        // 128 and its red is below 128.
        int[] punti = new int[primaPagina.getWidth() * primaPagina.getHeight()];
        primaPagina.getPixels(punti, 0, primaPagina.getWidth(), 0, 0, primaPagina.getWidth(), primaPagina.getHeight());
        long scuri = Arrays.stream(punti).filter(c -> android.graphics.Color.alpha(c) > 128 && android.graphics.Color.red(c) < 128).count();
        // Some dark pixels, but fewer than one in twenty: text on a white page; none would be a
        // blank page and many would be a black one.
        assertTrue(scuri > 0 && scuri < punti.length / 20);
        View avanti = dettaglio.findViewById(R.id.next);
        View indietro = dettaglio.findViewById(R.id.previous);
        // Live Volley dispatcher threads, counted before paging.
        long dispatcher = dispatcherVolley();
        java.lang.reflect.Field descrittore = RemoteDocumentDetailActivity.class.getDeclaredField("parcelFileDescriptor");
        descrittore.setAccessible(true);
        // Two forward steps reach pages 2 and 3; each waits for a new bitmap object, and the
        // descriptor read before the click has to be invalid afterwards.
        for (int pagina = 1; pagina < 3; pagina++) {
            Object prima = ((BitmapDrawable) immagine.getDrawable()).getBitmap();
            android.os.ParcelFileDescriptor file = (android.os.ParcelFileDescriptor) descrittore.get(dettaglio);
            avanti.performClick();
            Telefono.attendi(() -> ((BitmapDrawable) immagine.getDrawable()).getBitmap() != prima, 10000);
            // the page before is closed when the next one opens
            assertFalse(file.getFileDescriptor().valid());
        }
        // each page goes through the app's one queue: no new dispatcher threads
        assertEquals(dispatcher, dispatcherVolley());
        // A third forward step on the last page hides next and shows the end-of-preview toast.
        avanti.performClick();
        Telefono.attendi(() -> avanti.getVisibility() == View.INVISIBLE, 10000);
        assertEquals(context().getString(R.string.documentPreviewFinish), ShadowToast.getTextOfLatestToast());
        Object ultima = ((BitmapDrawable) immagine.getDrawable()).getBitmap();
        indietro.performClick();
        Telefono.attendi(() -> ((BitmapDrawable) immagine.getDrawable()).getBitmap() != ultima, 10000);

        dettaglio.findViewById(R.id.actionButton).performClick();
        // Downloads go to external storage, in the app-name folder, then the username, then
        // Downloads.
        File scaricato = new File(android.os.Environment.getExternalStorageDirectory(), context().getString(R.string.app_name) + "/" + UTENTE + "/Downloads/tre_pagine.pdf");
        Telefono.attendi(scaricato::exists, 10000);
        Telefono.attendi(() -> ShadowToast.getTextOfLatestToast().contains("Downloads"), 10000);
        // The downloaded file must equal the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(remoto.toPath()), Files.readAllBytes(scaricato.toPath()));
    }

    @Test
    public void senzaPasswordNellIntentUsaLUtenteSalvato() throws Exception {
        Prove.pdf(new File(backend.cartella(UTENTE, "daFirmare"), "contratto.pdf"), 1);
        remoti();
        Telefono.attendi(() -> Prove.righe(main).contains("contratto.pdf"), 10000);
        Prove.lista(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        main.findViewById(R.id.action_visualizza).performClick();
        Intent intent = Prove.prossimaAttivita(5000);
        // With no password extra, the page still has to load, using the user saved in the
        // database.
        intent.removeExtra("password");

        RemoteDocumentDetailActivity dettaglio = Robolectric.buildActivity(RemoteDocumentDetailActivity.class, intent).setup().get();
        ImageView immagine = (ImageView) dettaglio.findViewById(R.id.image);
        Telefono.attendi(() -> immagine.getDrawable() != null, 10000);
    }

    private static long dispatcherVolley() {
        // Counts live threads that are Volley NetworkDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void unRemotoNonPdfSiScaricaESiApreNelVisualizzatore() throws Exception {
        Files.write(new File(backend.cartella(UTENTE, "daFirmare"), "nota.txt").toPath(), "nota".getBytes("UTF-8"));
        remoti();
        Telefono.attendi(() -> Prove.righe(main).contains("nota.txt"), 10000);
        Prove.lista(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        main.findViewById(R.id.action_visualizza).performClick();

        // The array slot lets the lambda keep the intent it polled.
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        Telefono.attendi(() -> (chooser[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 10000);
        Intent vista = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        // A file that is not a PDF is first saved in the user's Downloads folder, and the viewer
        // gets that saved copy, whose content matches the server's.
        assertTrue(vista.getData().getPath().endsWith(UTENTE + "/Downloads/nota.txt"));
        assertEquals("nota", new String(Files.readAllBytes(new File(vista.getData().getPath()).toPath()), "UTF-8"));
    }
}
