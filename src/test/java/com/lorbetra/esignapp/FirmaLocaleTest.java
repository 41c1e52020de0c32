package com.lorbetra.esignapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.fragment_documenti.ConfiguraFirmaEMarcaFragment;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.host.firma.Chiavi;
import com.lorbetra.esignapp.host.firma.Verifica;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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

/** Local signing (J15), local timestamps (J16) and the signature box (J18) through the SDK, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class FirmaLocaleTest {

    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private File firmati;

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        Backend.avvia(dati.getRoot());
        ConfigurazioneFirmaRemota.utenteLoggato = null;
        firmati = new File(Environment.getExternalStorageDirectory(), context().getString(R.string.app_name) + "/" + UTENTE + "/Firmati");
    }

    private static File locale(String nome, String contenuto) throws Exception {
        File file = Prove.scaricato(nome, contenuto == null ? new byte[0] : contenuto.getBytes("UTF-8"));
        return nome.endsWith(".pdf") ? Prove.pdf(file, 2) : file;
    }

    /** The local files added on the main screen (all selected) and the action tapped: its screen. */
    private ConfiguraFirmaEMarcaFragment schermata(int azione, File... file) throws Exception {
        MainActivity main = Prove.apriMain();
        for (File f : file) {
            Prove.aggiungiLocale(main, f);
        }
        main.findViewById(azione).performClick();
        Intent intent = Prove.prossimaAttivita(10000);
        assertEquals(ConfigurazioneFirmaRemota.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("remota", false));
        ConfigurazioneFirmaRemota attivita = Robolectric.buildActivity(ConfigurazioneFirmaRemota.class, intent).setup().get();
        Telefono.attendi(() -> attivita.getFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        return (ConfiguraFirmaEMarcaFragment) attivita.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** The user signs with the type and the OTP given; the app meets the licence's refusal. */
    private String firma(ConfiguraFirmaEMarcaFragment schermata, String tipo, String otp, boolean marcaContestuale) {
        Prove.credenziali(schermata, tipo, otp, marcaContestuale,
                tipo.contains("PAdES") ? "Firma Invisibile" : null);
        return Prove.messaggioAvviso();
    }

    private static Intent attendiMain(ConfiguraFirmaEMarcaFragment schermata) {
        Intent[] prossima = new Intent[1];
        Telefono.attendi(() -> (prossima[0] = shadowOf(schermata.getActivity()).getNextStartedActivity()) != null, 20000);
        return prossima[0];
    }

    private static void progressoChiuso() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    private JSONObject verifica(File file) throws Exception {
        return new Verifica(Chiavi.di(dati.getRoot())).firme(Files.readAllBytes(file.toPath()), file.getName(), null);
    }

    @Test
    public void firmaPadesEXadesLocaliDopoLaLicenzaFinisconoTraIFirmatiLocali() throws Exception {
        File contratto = locale("contratto.pdf", null);
        ConfiguraFirmaEMarcaFragment schermata = schermata(R.id.action_firma, contratto);
        assertTrue(firma(schermata, context().getString(R.string.tipoFirmaPAdES), "123456", false).startsWith("Licenza non valida"));
        progressoChiuso();

        Prove.dopoLaLicenza(schermata, "onPAdESSignature", false);
        Intent dopo = attendiMain(schermata);
        assertEquals("selezioneFirmatiLocali", dopo.getStringExtra("doveVado"));
        File firmato = new File(firmati, "contratto.pdf");
        try (PDDocument pdf = Loader.loadPDF(firmato)) {
            assertEquals(1, pdf.getSignatureDictionaries().size());
        }
        assertTrue(verifica(firmato).getJSONArray("signers").getJSONObject(0).getJSONObject("signatureInfo").getBoolean("sigValid"));
        assertTrue(new DatabaseHelper(context()).getAllDocuments().stream()
                .anyMatch(d -> d.isFirmato() && firmato.getAbsolutePath().equals(d.getPathDocument())));

        ConfiguraFirmaEMarcaFragment xades = schermata(R.id.action_firma, locale("fattura.xml", "<?xml version=\"1.0\"?><fattura><importo>10</importo></fattura>"));
        firma(xades, context().getString(R.string.tipoFirmaXAdES), "123456", false);
        Prove.dopoLaLicenza(xades, "onXAdESSignature", false);
        assertEquals("selezioneFirmatiLocali", attendiMain(xades).getStringExtra("doveVado"));
        assertTrue(verifica(new File(firmati, "fattura.xml")).getJSONArray("signers").getJSONObject(0).getJSONObject("signatureInfo").getBoolean("sigValid"));
    }

    @Test
    public void firmaCadesConMarcaContestualeEUnOtpSbagliato() throws Exception {
        File nota = locale("nota.txt", "nota da firmare");
        ConfiguraFirmaEMarcaFragment schermata = schermata(R.id.action_firma, nota);
        firma(schermata, context().getString(R.string.tipoFirmaCAdES), "123456", true);
        Prove.dopoLaLicenza(schermata, "onCAdESSignature", true);
        assertEquals("selezioneFirmatiLocali", attendiMain(schermata).getStringExtra("doveVado"));
        File p7m = new File(firmati, "nota.txt.p7m");
        assertArrayEquals("nota da firmare".getBytes("UTF-8"), (byte[]) new CMSSignedData(Files.readAllBytes(p7m.toPath())).getSignedContent().getContent());
        assertTrue(verifica(p7m).getJSONArray("signers").getJSONObject(0).getJSONObject("timeStamp").getBoolean("tsSignValid"));

        ConfiguraFirmaEMarcaFragment ancora = schermata(R.id.action_firma, locale("altra.txt", "altra"));
        firma(ancora, context().getString(R.string.tipoFirmaCAdES), "000000", false);
        ShadowAlertDialog.reset();
        Prove.dopoLaLicenza(ancora, "onCAdESSignature", false);
        assertTrue(Prove.messaggioAvviso().contains("OTP"));
        progressoChiuso();
        assertFalse(new File(firmati, "altra.txt.p7m").exists());
    }

    @Test
    public void marcaLocaleTsrETsd() throws Exception {
        File nota = locale("nota.txt", "nota da marcare");
        String[] formati = context().getResources().getStringArray(R.array.formatiMarca);
        ConfiguraFirmaEMarcaFragment schermata = schermata(R.id.action_marca, nota);
        Prove.scegli((ListPreference) schermata.findPreference("listFormatTimestamp"), formati[1]);
        Prove.premiNellaToolbar(schermata, R.id.actionToolbarMarca);
        assertTrue(Prove.messaggioAvviso().startsWith("Licenza non valida"));
        progressoChiuso();

        Prove.dopoLaLicenza(schermata, "startMarcaTemporale", it.aruba.adt.timestamp.ADTTimestampParameters.TimestampType.TSR);
        assertEquals("selezioneFirmatiLocali", attendiMain(schermata).getStringExtra("doveVado"));
        TimeStampResponse tsr = new TimeStampResponse(Files.readAllBytes(new File(firmati, "nota.txt.tsr").toPath()));
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest("nota da marcare".getBytes("UTF-8")),
                tsr.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());

        File contratto = locale("contratto.pdf", null);
        ConfiguraFirmaEMarcaFragment tsd = schermata(R.id.action_marca, contratto);
        Prove.scegli((ListPreference) tsd.findPreference("listFormatTimestamp"), formati[0]);
        Prove.dopoLaLicenza(tsd, "startMarcaTemporale", it.aruba.adt.timestamp.ADTTimestampParameters.TimestampType.TSD);
        attendiMain(tsd);
        CMSTimeStampedData marca = new CMSTimeStampedData(Files.readAllBytes(new File(firmati, "contratto.pdf.tsd").toPath()));
        assertTrue(Arrays.equals(Files.readAllBytes(contratto.toPath()), marca.getContent()));
    }

    /** The signature box for a three-page PDF, opened from the signing screen in graphic mode. */
    private SignPdfWithBox boxDiFirma(File pdf) throws Exception {
        ConfiguraFirmaEMarcaFragment schermata = schermata(R.id.action_firma, Prove.pdf(pdf, 3));
        Prove.credenziali(schermata, context().getString(R.string.tipoFirmaPAdES), "123456", false, "Firma Grafica");
        Intent intent = Prove.prossimaAttivita(10000);
        assertEquals(SignPdfWithBox.class.getName(), intent.getComponent().getClassName());
        ShadowAlertDialog.reset();
        SignPdfWithBox box = Robolectric.buildActivity(SignPdfWithBox.class, intent).setup().get();
        assertTrue(Prove.messaggioAvviso().startsWith("Licenza non valida"));
        Prove.imposta(box, "m_oStorage", Prove.storageDopoLaLicenza());
        Prove.passo(box, "createSession");
        Prove.passo(box, "importDocumentFromFile", MainActivity.listaSelezionati.get(0).getPathDocument());
        Telefono.attendi(() -> true, 200);
        return box;
    }

    private static Object campo(Object oggetto, String nome) throws Exception {
        java.lang.reflect.Field f = oggetto.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(oggetto);
    }

    private static void tocco(android.view.View vista, int azione, float x, float y) {
        long ora = android.os.SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(android.view.MotionEvent.obtain(ora, ora, azione, x, y, 0));
        Telefono.attendi(() -> true, 50);
    }

    /** Where the user sees the box on the page: left, bottom and width in the page's points. */
    private static float[] boxMostrato(SignPdfWithBox box, float larghezzaPagina, float altezzaPagina) throws Exception {
        android.widget.ImageView sigillo = (android.widget.ImageView) campo(box, "signBoxView");
        it.aruba.adt.internal.pdfviewer.PDFView vista = ((it.aruba.adt.ui.pdf.ADTPDFView) campo(box, "m_oView")).getPdfView();
        int[] inVista = new int[2];
        int[] inSigillo = new int[2];
        vista.getLocationOnScreen(inVista);
        sigillo.getLocationOnScreen(inSigillo);
        float[] m = new float[9];
        sigillo.getImageMatrix().getValues(m);
        float lato = sigillo.getDrawable().getIntrinsicHeight() * m[android.graphics.Matrix.MSCALE_Y];
        float larghezza = vista.getOptimalPageWidth() * vista.getZoom();
        float altezza = vista.getOptimalPageHeight() * vista.getZoom();
        float sinistraPagina = inVista[0] + vista.getCurrentXOffset();
        float piedePagina = inVista[1] + vista.getCurrentYOffset() + (vista.getCurrentPage() + 1) * altezza;
        float sinistra = inSigillo[0] + m[android.graphics.Matrix.MTRANS_X] - sinistraPagina;
        float basso = piedePagina - (inSigillo[1] + m[android.graphics.Matrix.MTRANS_Y] + lato);
        return new float[]{sinistra * larghezzaPagina / larghezza, basso * altezzaPagina / altezza};
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void boxDiFirmaSullaSecondaPaginaFirmaLiPades() throws Exception {
        SignPdfWithBox box = boxDiFirma(new File(Environment.getExternalStorageDirectory(), "Download/tre.pdf"));
        ((it.aruba.adt.ui.pdf.ADTPDFView) campo(box, "m_oView")).setCurrentPage(1);
        box.findViewById(R.id.actionButton).performClick();
        box.findViewById(R.id.selectAreaButton).performClick();
        android.widget.ImageView sigillo = (android.widget.ImageView) campo(box, "signBoxView");
        assertEquals(box.findViewById(R.id.relativeLayoutId), sigillo.getParent());
        tocco(sigillo, android.view.MotionEvent.ACTION_DOWN, 40, 40);
        tocco(sigillo, android.view.MotionEvent.ACTION_MOVE, 140, 240);
        tocco(sigillo, android.view.MotionEvent.ACTION_UP, 140, 240);

        com.lorbetra.esignapp.signedBoxUtilityClass.SignBoxPoints punti = (com.lorbetra.esignapp.signedBoxUtilityClass.SignBoxPoints) campo(box, "signBoxPoints");
        assertEquals(1, punti.getPage());
        float densita = context().getResources().getDisplayMetrics().density;
        float[] mostrato = boxMostrato(box, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
        assertTrue(mostrato[0] > 0 && mostrato[1] > 0);

        box.findViewById(R.id.firmaButton).performClick();
        Intent dopo = Prove.prossimaAttivita(20000);
        assertEquals("selezioneFirmatiLocali", dopo.getStringExtra("doveVado"));
        File firmato = new File(firmati, "tre.pdf");
        try (PDDocument pdf = Loader.loadPDF(firmato)) {
            org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField campoFirma = (org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField)
                    pdf.getDocumentCatalog().getAcroForm().getFields().get(0);
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget widget = campoFirma.getWidgets().get(0);
            assertEquals(1, pdf.getPages().indexOf(widget.getPage()));
            assertEquals(mostrato[0], widget.getRectangle().getLowerLeftX(), 2);
            assertEquals(mostrato[1], widget.getRectangle().getLowerLeftY(), 2);
            assertEquals(punti.getWidthBox() / densita, widget.getRectangle().getWidth(), 0.5);
            assertTrue(widget.getAppearance() != null);
        }
        assertTrue(verifica(firmato).getJSONArray("signers").getJSONObject(0).getJSONObject("signatureInfo").getBoolean("sigValid"));
        assertTrue(new DatabaseHelper(context()).getAllDocuments().stream()
                .anyMatch(d -> d.isFirmato() && firmato.getAbsolutePath().equals(d.getPathDocument())));
    }

    @Test
    public void senzaBoxAnnullatoNonSiFirma() throws Exception {
        SignPdfWithBox box = boxDiFirma(new File(Environment.getExternalStorageDirectory(), "Download/tre.pdf"));
        box.findViewById(R.id.actionButton).performClick();
        box.findViewById(R.id.selectAreaButton).performClick();
        android.view.ViewGroup pagina = (android.view.ViewGroup) box.findViewById(R.id.relativeLayoutId);
        int conBox = pagina.getChildCount();
        tocco((android.view.View) campo(box, "signBoxView"), android.view.MotionEvent.ACTION_DOWN, 40, 40);
        tocco((android.view.View) campo(box, "signBoxView"), android.view.MotionEvent.ACTION_UP, 40, 40);
        box.findViewById(R.id.annullaButton).performClick();
        assertEquals(conBox - 1, pagina.getChildCount());

        ShadowAlertDialog.reset();
        box.findViewById(R.id.firmaButton).performClick();
        assertEquals(context().getString(R.string.signBoxNotPositioned), Prove.messaggioAvviso());
        progressoChiuso();
        long poi = System.currentTimeMillis() + 1000;
        Telefono.attendi(() -> System.currentTimeMillis() > poi, 3000);
        assertFalse(new File(firmati, "tre.pdf").exists());
    }
}
