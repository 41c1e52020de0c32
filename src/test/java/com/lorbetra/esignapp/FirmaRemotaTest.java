/*
 * These tests drive remote signing and remote timestamping end to end under Robolectric. Each test
 * starts a backend over a fresh temporary folder and seeds three files into the user's remote
 * to-sign folder. It then taps through the main screen's remote list into
 * ConfigurazioneFirmaRemota and fills in the signing or timestamp choices. Last, it opens the
 * files the backend wrote to the signed folder with PDFBox and Bouncy Castle. The helpers chain in
 * order: azioneSulRemoto yields the intent, schermata turns it into a live fragment, and firma or
 * marca act on that fragment.
 */
package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorbetra.esignapp.fragment_documenti.ConfiguraFirmaEMarcaFragment;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.host.firma.Chiavi;
import com.lorbetra.esignapp.host.firma.Verifica;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

/** Remote signing (J12) and remote timestamps (J13) through the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FirmaRemotaTest {

    /**
     * A new folder for every test, so a backend never sees files left behind by an earlier test.
     */
    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private Backend backend;
    /**
     * The user's to-sign and signed folders on the backend side; tests read outputs straight from
     * firmati instead of going through the app.
     */
    private File daFirmare;
    private File firmati;

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        backend = Backend.avvia(dati.getRoot());
        daFirmare = backend.cartella(UTENTE, "daFirmare");
        firmati = backend.cartella(UTENTE, "firmati");
        // This static field lives across tests in one run, so it is cleared to keep a user from a
        // previous test out of this one.
        ConfigurazioneFirmaRemota.utenteLoggato = null;
        // One file per signature family: a one-page PDF for PAdES, XML for XAdES and plain text
        // for CAdES and the timestamps.
        Prove.pdf(new File(daFirmare, "contratto.pdf"), 1);
        Files.write(new File(daFirmare, "fattura.xml").toPath(), "<?xml version=\"1.0\"?><fattura><importo>10</importo></fattura>".getBytes("UTF-8"));
        Files.write(new File(daFirmare, "nota.txt").toPath(), "nota da firmare".getBytes("UTF-8"));
    }

    /** The main screen's remote to-sign list, the file selected and the action tapped. */
    private Intent azioneSulRemoto(String nome, int azione) throws Exception {
        MainActivity main = Prove.apriMain();
        main.findViewById(R.id.headerRemoti).performClick();
        // The remote list loads after the header tap, so the row is found only once its name has
        // appeared, waiting at most 10 seconds.
        Telefono.attendi(() -> Prove.righe(main).contains(nome), 10000);
        // The position comes from the names currently shown, so the tap lands on the row holding
        // this file whatever the list order.
        Prove.lista(main).findViewHolderForAdapterPosition(Prove.righe(main).indexOf(nome)).itemView.performClick();
        main.findViewById(azione).performClick();
        Intent configurazione = Prove.prossimaAttivita(10000);
        // Both signing and timestamping must open ConfigurazioneFirmaRemota flagged as remote; any
        // other target fails here, before the screen is built.
        assertEquals(ConfigurazioneFirmaRemota.class.getName(), configurazione.getComponent().getClassName());
        assertTrue(configurazione.getBooleanExtra("remota", false));
        return configurazione;
    }

    private ConfiguraFirmaEMarcaFragment schermata(Intent intent) {
        ConfigurazioneFirmaRemota attivita = Robolectric.buildActivity(ConfigurazioneFirmaRemota.class, intent).setup().get();
        // The preference fragment is looked up only after it is present in pref_content, so the
        // cast below never sees null.
        Telefono.attendi(() -> attivita.getFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        return (ConfiguraFirmaEMarcaFragment) attivita.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** The user signs the remote file with the type and the OTP given; the next activity. */
    private Intent firma(String nome, String tipo, String otp, boolean marcaContestuale) throws Exception {
        ConfiguraFirmaEMarcaFragment schermata = schermata(azioneSulRemoto(nome, R.id.action_firma));
        Prove.credenziali(schermata, tipo, otp, marcaContestuale, null);
        // A one-slot array lets the lambda store the intent it sees, since a lambda can't assign a
        // local variable.
        Intent[] prossima = new Intent[1];
        // The wait ends on either outcome: a started activity (success) or an alert that is not
        // the progress dialog (the error list). In the error case prossima[0] stays null, and that
        // null is returned.
        Telefono.attendi(() -> (prossima[0] = shadowOf(schermata.getActivity()).getNextStartedActivity()) != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)), 20000);
        return prossima[0];
    }

    private JSONObject verifica(File file) throws Exception {
        // Verifica checks the file with keys taken from the same temporary root the backend uses,
        // and returns a JSON report whose signers array the tests read.
        return new Verifica(Chiavi.di(dati.getRoot())).firme(Files.readAllBytes(file.toPath()), file.getName(), null);
    }

    @Test
    public void firmaRemotaPadesXadesECadesConMarca() throws Exception {
        // After a PAdES signature the app must return to MainActivity, pointed at the remote
        // signed selection.
        Intent dopo = firma("contratto.pdf", context().getString(R.string.tipoFirmaPAdES), "123456", false);
        assertEquals(MainActivity.class.getName(), dopo.getComponent().getClassName());
        assertEquals("selezioneFirmatiRemoti", dopo.getStringExtra("doveVado"));
        File pdf = new File(firmati, "contratto.pdf");
        try (PDDocument documento = Loader.loadPDF(pdf)) {
            // Exactly one signature dictionary: the PDF is signed once and in place, under the
            // same name in the signed folder.
            assertEquals(1, documento.getSignatureDictionaries().size());
        }
        JSONObject firma = verifica(pdf).getJSONArray("signers").getJSONObject(0);
        assertTrue(firma.getJSONObject("signatureInfo").getBoolean("sigValid"));
        assertEquals("Mario Rossi", firma.getJSONObject("certificate").getString("certName"));

        // XAdES keeps the file name, so the signed XML is read back as fattura.xml.
        firma("fattura.xml", context().getString(R.string.tipoFirmaXAdES), "123456", false);
        assertTrue(verifica(new File(firmati, "fattura.xml")).getJSONArray("signers").getJSONObject(0).getJSONObject("signatureInfo").getBoolean("sigValid"));

        // CAdES wraps the text in a .p7m envelope. The true flag asks for a timestamp in the same
        // step, which the report must then show as valid.
        firma("nota.txt", context().getString(R.string.tipoFirmaCAdES), "123456", true);
        File p7m = new File(firmati, "nota.txt.p7m");
        CMSSignedData busta = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
        // The envelope carries the content attached: its signed content must equal the original
        // bytes exactly.
        assertArrayEquals("nota da firmare".getBytes("UTF-8"), (byte[]) busta.getSignedContent().getContent());
        JSONObject cades = verifica(p7m).getJSONArray("signers").getJSONObject(0);
        assertTrue(cades.getJSONObject("signatureInfo").getBoolean("sigValid"));
        assertTrue(cades.getJSONObject("timeStamp").getBoolean("tsSignValid"));
    }

    @Test
    public void unOtpSbagliatoElencaIFileNonFirmati() throws Exception {
        // A wrong OTP ends the wait on the error dialog, so firma returns null instead of an
        // intent.
        assertEquals(null, firma("contratto.pdf", context().getString(R.string.tipoFirmaPAdES), "000000", false));
        AlertDialog errori = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView lista = (RecyclerView) errori.findViewById(R.id.list_error);
        // The dialog's list has no size in this test environment until it is measured and laid out
        // by hand; without that, no view holder exists for the lookups below.
        lista.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 600, 800);
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("contratto.pdf", ((TextView) lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pathFile)).getText().toString());
        assertTrue(((TextView) lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.error)).getText().toString().contains("OTP"));
        // A failed signature must leave nothing in the signed folder.
        assertFalse(new File(firmati, "contratto.pdf").exists());
    }

    @Test
    public void rifareLaSchermataNonRipeteLeVociAggiunte() throws Exception {
        org.robolectric.android.controller.ActivityController<ConfigurazioneFirmaRemota> controller =
                Robolectric.buildActivity(ConfigurazioneFirmaRemota.class, azioneSulRemoto("contratto.pdf", R.id.action_firma)).setup();
        Telefono.attendi(() -> controller.get().getFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        // Recreating the activity rebuilds the fragment; the asserts below catch options that a
        // second build would append a second time.
        controller.recreate();
        Telefono.attendi(() -> controller.get().getFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        PreferenceFragment schermata = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.pref_content);

        // For a PDF the type list must be exactly the deselect entry, CAdES and PAdES, each once;
        // XAdES is not offered.
        assertEquals(Arrays.asList(context().getString(R.string.deselectTipoFirma), context().getString(R.string.tipoFirmaCAdES), context().getString(R.string.tipoFirmaPAdES)),
                Arrays.asList(((ListPreference) schermata.findPreference("listTipoFirma")).getEntries()).stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        assertEquals(3, ((ListPreference) schermata.findPreference("listaCertificati")).getEntries().length);
    }

    /**
     * Picks the timestamp format, presses the toolbar timestamp action and expects the return to
     * the remote signed selection.
     */
    private void marca(String nome, String formato) throws Exception {
        ConfiguraFirmaEMarcaFragment schermata = schermata(azioneSulRemoto(nome, R.id.action_marca));
        Prove.scegli((ListPreference) schermata.findPreference("listFormatTimestamp"), formato);
        Prove.premiNellaToolbar(schermata, R.id.actionToolbarMarca);
        Intent dopo = Prove.prossimaAttivita(20000);
        assertEquals("selezioneFirmatiRemoti", dopo.getStringExtra("doveVado"));
    }

    @Test
    public void marcaRemotaTsrETsd() throws Exception {
        String[] formati = context().getResources().getStringArray(R.array.formatiMarca);
        marca("nota.txt", formati[1]);
        // The format at index 1 yields a .tsr response whose message imprint must be the SHA-256
        // digest of the file's text.
        TimeStampResponse tsr = new TimeStampResponse(Files.readAllBytes(new File(firmati, "nota.txt.tsr").toPath()));
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest("nota da firmare".getBytes("UTF-8")),
                tsr.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());

        marca("contratto.pdf", formati[0]);
        // The format at index 0 yields a .tsd whose enclosed content must equal the original PDF
        // byte for byte.
        CMSTimeStampedData tsd = new CMSTimeStampedData(Files.readAllBytes(new File(firmati, "contratto.pdf.tsd").toPath()));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(daFirmare, "contratto.pdf").toPath()), tsd.getContent()));
    }
}
