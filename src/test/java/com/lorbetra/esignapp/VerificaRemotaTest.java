/*
 * Robolectric tests of the verification screen for files held on the backend. Each test writes a
 * file into the user's folders on a backend that lives in a temporary folder: a signed file, a
 * tampered one, an unsigned one or a timestamp. It then opens the file from the main screen's
 * remote list and reads the signer tree back as "name OK" or "name KO" strings. avvia must run
 * before every test, so that the phone, backend, keys and static screen state start fresh.
 * verifica drives the screens, righe and attendiRighe read the tree, and tocca expands a row.
 * Every wait goes through Telefono.attendi, so a condition not met in time fails the test with an
 * AssertionError.
 */
package com.lorbetra.esignapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorbetra.esignapp.fragment_documenti.VerificaFragment;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.host.backend.Utenti;
import com.lorbetra.esignapp.host.firma.Cades;
import com.lorbetra.esignapp.host.firma.Chiavi;
import com.lorbetra.esignapp.host.firma.Pades;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pl.melraro.multilevellistview.MultiLevelListView;

import static com.lorbetra.esignapp.Prove.UTENTE;
import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote verification: the tree of signers and timestamps (J14). */
@RunWith(RobolectricTestRunner.class)
public class VerificaRemotaTest {

    /**
     * A fresh folder for each test, deleted afterwards, so no backend files or keys carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private Backend backend;
    private File firmati;
    private Chiavi chiavi;
    private Utenti.Account rossi;

    @Before
    public void avvia() throws Exception {
        // Runs before the backend and the activities, so the ANDROID_ID, the lock screen and the
        // inline AsyncTask executor are already in place when app code first runs.
        Telefono.prepara();
        backend = Backend.avvia(dati.getRoot());
        // Files written here are listed under the signed tab, which is why verifica is called with
        // firmato true for them.
        firmati = backend.cartella(UTENTE, "firmati");
        chiavi = Chiavi.di(dati.getRoot());
        rossi = Utenti.get().account("firma.rossi@lorbetra");
        // These static fields outlive a test in the same JVM, and one test changes the
        // verification date, so both are cleared to keep each test from seeing another's state.
        ConfigurazioneFirmaRemota.utenteLoggato = null;
        VerificaFragment.dataVerifica = null;
    }

    /** The signed remote file, verified from the main screen: the verification screen. */
    private VerificaFragment verifica(String nome, boolean firmato) throws Exception {
        // Each call opens a new MainActivity, so one test can verify several files in turn.
        MainActivity main = Prove.apriMain();
        main.findViewById(R.id.headerRemoti).performClick();
        if (firmato) {
            // The signed tab is chosen only after the remote to-sign list has loaded.
            Telefono.attendi(() -> MainActivity.listaDaFirmareRemoti != null, 10000);
            main.findViewById(R.id.navigation_firmati).performClick();
        }
        Telefono.attendi(() -> Prove.righe(main).contains(nome), 10000);
        // The row's position among the shown names is used as its adapter position, so the name
        // must appear only once in the list.
        Prove.lista(main).findViewHolderForAdapterPosition(Prove.righe(main).indexOf(nome)).itemView.performClick();
        main.findViewById(R.id.action_verifica).performClick();
        // Robolectric records the activity the app asks to start without creating it, so
        // ConfigurazioneFirmaRemota is built by hand from that same intent.
        Intent intent = Prove.prossimaAttivita(10000);
        ConfigurazioneFirmaRemota attivita = Robolectric.buildActivity(ConfigurazioneFirmaRemota.class, intent).setup().get();
        // The fragment appears some time after setup, so it is polled for rather than read at
        // once.
        Telefono.attendi(() -> attivita.getSupportFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        return (VerificaFragment) attivita.getSupportFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** The rows the tree shows: name, date and whether its icon says OK. */
    static List<String> righe(VerificaFragment verifica) {
        MultiLevelListView lista = (MultiLevelListView) verifica.getView().findViewById(R.id.listView);
        ListAdapter adapter = lista.getAdapter();
        List<String> righe = new ArrayList<>();
        // A null adapter, before the tree has loaded, gives an empty list rather than an
        // exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the result
            // reflects the adapter's data, not what happens to be drawn.
            View riga = adapter.getView(i, null, lista);
            int icona = shadowOf(((ImageView) riga.findViewById(R.id.iconaSign)).getDrawable()).getCreatedFromResId();
            // Only the two OK icons count as "OK"; any other resource gives "KO". For example, a
            // valid signature by Mario Rossi reads "Mario Rossi OK".
            String esito = icona == R.mipmap.certificate_ok || icona == R.mipmap.timestamp_ok ? "OK" : "KO";
            righe.add(((TextView) riga.findViewById(R.id.nomeCert)).getText() + " " + esito);
        }
        return righe;
    }

    static List<String> attendiRighe(VerificaFragment verifica, int quante) {
        // Waits for at least quante rows, then reads them again. Extra rows still pass the wait
        // and are left for the caller's assertEquals to catch.
        Telefono.attendi(() -> righe(verifica).size() >= quante, 15000);
        return righe(verifica);
    }

    private static void tocca(VerificaFragment verifica, int riga) {
        MultiLevelListView lista = (MultiLevelListView) verifica.getView().findViewById(R.id.listView);
        // Clicking a row expands or collapses its children. In the nested test, two rows become
        // three after tocca on row 0.
        lista.performItemClick(lista.getAdapter().getView(riga, null, lista), riga, riga);
        // The condition is true at once, so this idles the main looper a single 20 ms step and
        // returns; the 200 ms timeout never comes into play.
        Telefono.attendi(() -> true, 200);
    }

    @Test
    public void pdfFirmatoPadesECadesConMarcaEControfirma() throws Exception {
        byte[] pdf = Files.readAllBytes(Prove.pdf(dati.newFile("originale.pdf"), 1).toPath());
        Files.write(new File(firmati, "contratto.pdf").toPath(), new Pades(chiavi).firma(pdf, rossi, null, false, "prova", "Roma"));
        VerificaFragment pades = verifica("contratto.pdf", true);
        // A single PAdES signature gives one top-level row.
        assertEquals(java.util.Collections.singletonList("Mario Rossi OK"), attendiRighe(pades, 1));
        tocca(pades, 0);
        // Tapping the row shows the detail panel, whose WebView carries the verification message
        // as HTML.
        assertEquals(View.VISIBLE, pades.getView().findViewById(R.id.dettaglioVerificaItem).getVisibility());
        assertTrue(shadowOf((WebView) pades.getView().findViewById(R.id.htmlMsg)).getLastLoadData().data.contains("Firma valida"));

        Cades cades = new Cades(chiavi);
        // An envelope inside another envelope, both signed by the same account: the tree starts
        // with two Mario Rossi rows.
        byte[] busta = cades.firma(cades.firma(pdf, rossi, true, true), rossi, true, false);
        Files.write(new File(firmati, "contratto.pdf.p7m.p7m").toPath(), cades.controfirma(busta, "0", Utenti.get().account("studio.rossi@lorbetra")));
        VerificaFragment annidata = verifica("contratto.pdf.p7m.p7m", true);
        assertEquals(java.util.Arrays.asList("Mario Rossi OK", "Mario Rossi OK"), attendiRighe(annidata, 2));
        tocca(annidata, 0);
        // The countersigner appears right under row 0, so the countersignature hangs from the
        // first signature in the tree.
        assertEquals(java.util.Arrays.asList("Mario Rossi OK", "Studio Rossi OK", "Mario Rossi OK"), righe(annidata));
        // Row 2 is now the second Mario Rossi; expanding it adds its timestamp as row 3.
        tocca(annidata, 2);
        List<String> conMarca = righe(annidata);
        assertEquals("Lorbetra TSA OK", conMarca.get(3));
    }

    @Test
    public void unFileAlteratoEKoEUnoSenzaFirmaLoDice() throws Exception {
        byte[] pdf = Files.readAllBytes(Prove.pdf(dati.newFile("originale.pdf"), 1).toPath());
        byte[] firmato = new Pades(chiavi).firma(pdf, rossi, null, false, "prova", "Roma");
        // ISO-8859-1 maps each byte to one char, so an index in the string is the same index in
        // the byte array.
        String testo = new String(firmato, "ISO-8859-1");
        int pos = testo.indexOf("/MediaBox [0.0 0.0 595");
        // pos+12 is the '.' of the first "0.0", so the box becomes "[040 0.0 595". The length
        // stays the same, so the file still parses, but the signed bytes no longer match their
        // digest and the row turns KO.
        firmato[pos + 12] = '4';
        Files.write(new File(firmati, "alterato.pdf").toPath(), firmato);
        assertEquals(java.util.Collections.singletonList("Mario Rossi KO"), attendiRighe(verifica("alterato.pdf", true), 1));

        // The unsigned copy goes to daFirmare, and verifica is called with firmato false so it
        // stays on the to-sign tab.
        Files.write(new File(backend.cartella(UTENTE, "daFirmare"), "senza_firma.pdf").toPath(), pdf);
        verifica("senza_firma.pdf", false);
        // With no signature there is no tree. The test passes only when an alert shows the
        // firmaNonPresente text.
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context().getString(R.string.firmaNonPresente).equals(shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000);
    }

    @Test
    public void leMarcheTsrETsdSiVerificanoConIlLoroOriginale() throws Exception {
        byte[] nota = "nota da marcare".getBytes("UTF-8");
        // The original sits in daFirmare under the name that the .tsr and .tsd files extend, since
        // these timestamps are checked against it.
        Files.write(new File(backend.cartella(UTENTE, "daFirmare"), "nota.txt").toPath(), nota);
        com.lorbetra.esignapp.host.firma.Marche marche = new com.lorbetra.esignapp.host.firma.Marche(chiavi);
        Files.write(new File(firmati, "nota.txt.tsr").toPath(), marche.tsr(nota));
        Files.write(new File(firmati, "nota.txt.tsd").toPath(), marche.tsd(nota));
        // Each timestamp file gives a single TSA row, with nothing above it.
        assertEquals(java.util.Collections.singletonList("Lorbetra TSA OK"), attendiRighe(verifica("nota.txt.tsr", true), 1));
        assertEquals(java.util.Collections.singletonList("Lorbetra TSA OK"), attendiRighe(verifica("nota.txt.tsd", true), 1));
    }

    @Test
    public void allaDataPrimaDelCertificatoLaFirmaNonEValida() throws Exception {
        // A CAdES envelope that verifies as OK at the current time before the date is changed.
        Files.write(new File(firmati, "nota.txt.p7m").toPath(), new Cades(chiavi).firma("nota".getBytes("UTF-8"), rossi, true, false));
        VerificaFragment verifica = verifica("nota.txt.p7m", true);
        assertEquals(java.util.Collections.singletonList("Mario Rossi OK"), attendiRighe(verifica, 1));

        Toolbar toolbar = (Toolbar) verifica.getActivity().findViewById(R.id.toolbar_for_settings);
        toolbar.getMenu().performIdentifierAction(R.id.actionToolbarVerificaData, 0);
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 5 is the sixth month.
        data.getDatePicker().updateDate(2023, 5, 1);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker, and only its confirmation applies the new
        // moment.
        Telefono.attendi(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 5000);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // The same signature, checked at a moment before its certificate, must turn KO without
        // reopening the screen.
        Telefono.attendi(() -> righe(verifica).equals(java.util.Collections.singletonList("Mario Rossi KO")), 15000);
    }
}
