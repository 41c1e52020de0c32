package com.lorbetra.esignapp;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTException;
import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;
import it.aruba.adt.arss.sendcredential.ADTSendCredentialParameters;
import it.aruba.adt.arss.sendcredential.ADTSendCredentialResult;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureParameters;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureResult;
import it.aruba.adt.docfly.check.ADTDocFlyCheckParameters;
import it.aruba.adt.docfly.check.ADTDocFlyCheckResult;
import it.aruba.adt.docfly.upload.ADTDocFlyUploadParameters;
import it.aruba.adt.docfly.upload.ADTDocFlyUploadResult;
import it.aruba.agimobile.AGIGraphometricLibrary;
import it.aruba.agimobile.core.AGICAdESSignatureParameters;
import it.aruba.agimobile.core.AGIDocFlyCheckParameters;
import it.aruba.agimobile.core.AGIDocFlyCheckStatus;
import it.aruba.agimobile.core.AGIDocFlyUploadParameters;
import it.aruba.agimobile.core.AGIDocumentType;
import it.aruba.agimobile.core.AGIPAdESSignatureParameters;
import it.aruba.agimobile.core.AGIStorage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The SDK for its callers (J23 to J26), behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        Backend.avvia(dati.getRoot());
    }

    /** A two-page A4 PDF with a title and an author. */
    private File pdf(String nome) throws Exception {
        File file = Prove.pdf(dati.newFile(nome), 2);
        try (PDDocument documento = Loader.loadPDF(file)) {
            documento.getDocumentInformation().setTitle("Contratto di prova");
            documento.getDocumentInformation().setAuthor("Studio Rossi");
            documento.save(file);
        }
        return file;
    }

    private static List<ADTSignatureLocation.Type> tipi(ADTDocument documento) {
        List<ADTSignatureLocation.Type> tipi = new ArrayList<>();
        for (ADTSignatureLocation l : documento.signatureLocations()) {
            tipi.add(l.type());
        }
        return tipi;
    }

    @Test
    public void sessioniDocumentiECampiDiFirma() throws Exception {
        File file = pdf("contratto.pdf");
        byte[] originale = Files.readAllBytes(file.toPath());
        ADTStorage storage = Prove.storageDopoLaLicenza();
        ADTSession sessione = storage.createSession();
        ADTDocument documento = sessione.addDocument(file.getAbsolutePath());
        ADTDocument xml = sessione.addDocument("<a/>".getBytes("UTF-8"), "dati/fattura.xml");
        assertEquals(Arrays.asList(documento, xml), sessione.documents());

        assertEquals(ADTDocument.Type.Pdf, documento.type());
        assertEquals("pdf", documento.fileExtension());
        assertEquals(ADTDocument.Type.Xml, xml.type());
        assertEquals("fattura.xml", xml.fileName());
        assertEquals(2, documento.pageCount());
        assertEquals(595.27, documento.pageWidth(1), 0.01);
        assertEquals(841.89, documento.pageHeight(1), 0.01);
        assertEquals("Contratto di prova", documento.title());
        assertEquals("Studio Rossi", documento.author());
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))), documento.computeSHA256());
        assertEquals(ADTDocument.STATE_FLAG_PRESENT_IN_STORAGE, documento.stateFlags());
        assertEquals(ADTDocument.Lock.Default, documento.signatureLock());

        ADTSignatureLocation segnaposto = documento.addSignaturePlaceholder(1, 100, 120, 200, 60);
        assertEquals(ADTSignatureLocation.Type.Placeholder, documento.findSignatureLocation(segnaposto.id()).type());
        try {
            documento.addSignaturePlaceholder(1, 100.001, 120, 50, 50);
            fail("a second placeholder at the same corner");
        } catch (ADTException e) {
            assertEquals("Signature placeholder already exists", e.getMessage());
        }
        try {
            xml.addSignaturePlaceholder(0, 10, 10, 50, 50);
            fail("placeholders only on PDFs");
        } catch (ADTException e) {
            assertEquals("110008", e.getType());
        }
        documento.createSignatureField(segnaposto);
        List<ADTSignatureLocation> campi = documento.signatureLocations();
        assertEquals(Collections.singletonList(ADTSignatureLocation.Type.EmptyField), tipi(documento));
        assertEquals(1, campi.get(0).pageIndex());
        assertEquals(100, campi.get(0).left(), 0.01);
        assertEquals(120, campi.get(0).bottom(), 0.01);
        assertEquals(200, campi.get(0).width(), 0.01);

        File esportato = new File(dati.getRoot(), "esportato.pdf");
        File pulito = new File(dati.getRoot(), "pulito.pdf");
        documento.export(esportato.getAbsolutePath());
        documento.exportClean(pulito.getAbsolutePath());
        try (PDDocument conCampo = Loader.loadPDF(esportato); PDDocument senza = Loader.loadPDF(pulito)) {
            assertEquals(1, conCampo.getDocumentCatalog().getAcroForm().getFields().size());
            assertTrue(senza.getDocumentCatalog().getAcroForm().getFields().isEmpty());
            assertTrue(senza.getPage(1).getAnnotations().isEmpty());
        }
        assertArrayEquals(originale, Files.readAllBytes(file.toPath()));

        // a storage opened again finds the session on disk, its documents in order
        String id = sessione.id();
        storage.close();
        ADTStorage dinuovo = Prove.storageDopoLaLicenza();
        assertEquals(Collections.singletonList(id), dinuovo.enumerateSessions());
        ADTSession riaperta = dinuovo.openSession(id);
        assertEquals(Arrays.asList("contratto.pdf", "fattura.xml"), Arrays.asList(riaperta.documents().get(0).fileName(), riaperta.documents().get(1).fileName()));
        riaperta.documents().get(1).delete();
        assertEquals(1, riaperta.documents().size());
        assertTrue(dinuovo.deleteAllSessions());
        assertEquals(Collections.emptyList(), dinuovo.enumerateSessions());
    }

    @Test
    public void unaPadesInterrottaNonCambiaNullaEPoiFirmaIlCampoVuoto() throws Exception {
        ADTSession sessione = Prove.storageDopoLaLicenza().createSession();
        ADTDocument documento = sessione.addDocument(pdf("contratto.pdf").getAbsolutePath());
        documento.createSignatureField(documento.addSignaturePlaceholder(0, 72, 90, 210, 55));
        List<ADTPAdESSignatureResult> esiti = new ArrayList<>();
        sessione.addPAdESSignatureCompletionListener((s, esito) -> esiti.add(esito));
        ADTPAdESSignatureParameters parametri = new ADTPAdESSignatureParameters();
        parametri.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        parametri.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        parametri.username = "firma.rossi";
        parametri.password = "FirmaRossi1";
        parametri.otp = "123456";
        parametri.left = 72;
        parametri.bottom = 90;
        parametri.width = 210;
        parametri.height = 55;
        parametri.appearanceText = "Mario Rossi";

        // an aborted signature leaves the document as it was and answers nothing
        String prima = documento.computeSHA256();
        sessione.startPAdESSignature(parametri);
        sessione.abortPAdESSignature();
        // the core's worker runs one operation at a time: once a later one answers, the aborted one is over
        List<ADTSendCredentialResult> otp = new ArrayList<>();
        sessione.addSendCredentialCompletionListener((s, esito) -> otp.add(esito));
        sessione.startSendCredential(richiestaOtp());
        Telefono.attendi(() -> otp.size() == 1, 10000);
        assertEquals(prima, documento.computeSHA256());
        assertTrue(esiti.isEmpty());

        // the empty field is signed in place, with the appearance given
        sessione.startPAdESSignature(parametri);
        Telefono.attendi(() -> esiti.size() == 1, 10000);
        assertTrue(esiti.get(0).succeeded);
        // the document's own location in its result
        ADTSignatureLocation firma = esiti.get(0).documents.get(0).location;
        assertEquals(Arrays.asList(72.0, 90.0, 210.0, 55.0), Arrays.asList(firma.left(), firma.bottom(), firma.width(), firma.height()));
        File esportato = new File(dati.getRoot(), "firmato.pdf");
        documento.export(esportato.getAbsolutePath());
        try (PDDocument firmato = Loader.loadPDF(esportato)) {
            assertEquals(1, firmato.getSignatureDictionaries().size());
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget widget = firmato.getDocumentCatalog().getAcroForm().getFields().get(0).getWidgets().get(0);
            assertEquals("[72.0,90.0,282.0,145.0]", widget.getRectangle().toString());
            assertTrue(widget.getAppearance().getNormalAppearance().getAppearanceStream().getContentStream().toByteArray().length > 0);
        }
    }

    /** An OTP by SMS for the signing account. */
    private static ADTSendCredentialParameters richiestaOtp() {
        ADTSendCredentialParameters parametri = new ADTSendCredentialParameters();
        parametri.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        parametri.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        parametri.username = "firma.rossi";
        parametri.password = "FirmaRossi1";
        parametri.credentialType = ADTSendCredentialParameters.CredentialType.SMS;
        return parametri;
    }

    @Test
    public void richiestaOtpConLeCredenzialiDiFirma() throws Exception {
        ADTSession sessione = Prove.storageDopoLaLicenza().createSession();
        List<ADTSendCredentialResult> esiti = new ArrayList<>();
        sessione.addSendCredentialCompletionListener((s, esito) -> esiti.add(esito));
        ADTSendCredentialParameters parametri = richiestaOtp();
        sessione.startSendCredential(parametri);
        Telefono.attendi(() -> esiti.size() == 1, 10000);
        assertTrue(esiti.get(0).succeeded);
        assertEquals(ADTSendCredentialParameters.CredentialType.SMS, esiti.get(0).credentialType);

        parametri.password = "sbagliata";
        sessione.startSendCredential(parametri);
        Telefono.attendi(() -> esiti.size() == 2, 10000);
        assertFalse(esiti.get(1).succeeded);
        assertEquals("credenziali di firma non valide", esiti.get(1).error);
    }

    @Test
    public void archivioDocFlyCaricaEDiceLoStato() throws Exception {
        ADTSession sessione = Prove.storageDopoLaLicenza().createSession();
        ADTDocument documento = sessione.addDocument(pdf("contratto.pdf").getAbsolutePath());
        List<ADTDocFlyUploadResult> caricati = new ArrayList<>();
        List<ADTDocFlyCheckResult> stati = new ArrayList<>();
        sessione.addDocFlyUploadCompletionListener((s, esito) -> caricati.add(esito));
        sessione.addDocFlyCheckCompletionListener((s, esito) -> stati.add(esito));
        ADTDocFlyCheckParameters controllo = new ADTDocFlyCheckParameters();
        controllo.webServiceUrl = "https://docfly.example/dfs";
        controllo.username = Prove.UTENTE;
        controllo.password = Prove.PASSWORD;
        controllo.document = documento;

        sessione.startDocFlyCheck(controllo);
        Telefono.attendi(() -> stati.size() == 1, 10000);
        assertEquals(ADTDocFlyCheckResult.Status.CheckFailed, stati.get(0).status);

        ADTDocFlyUploadParameters invio = new ADTDocFlyUploadParameters();
        invio.webServiceUrl = controllo.webServiceUrl;
        invio.username = Prove.UTENTE;
        invio.password = Prove.PASSWORD;
        invio.document = documento;
        invio.archive = "contratti";
        invio.destination = "2026";
        invio.fileName = "contratto-rossi.pdf";
        sessione.startDocFlyUpload(invio);
        Telefono.attendi(() -> caricati.size() == 1, 10000);
        assertTrue(caricati.get(0).succeeded);
        assertTrue((documento.stateFlags() & ADTDocument.STATE_FLAG_SENT_TO_DOCFLY) != 0);
        assertTrue(new File(dati.getRoot(), "docfly/contratti/2026/contratto-rossi.pdf").isFile());

        sessione.startDocFlyCheck(controllo);
        Telefono.attendi(() -> stati.size() == 2, 10000);
        assertEquals(ADTDocFlyCheckResult.Status.FileProcessingErrorOccurred, stati.get(1).status);
        assertEquals("archivio o classe documentale mancante", stati.get(1).error);

        invio.documentClassName = "Contratto";
        sessione.startDocFlyUpload(invio);
        Telefono.attendi(() -> caricati.size() == 2, 10000);
        sessione.startDocFlyCheck(controllo);
        Telefono.attendi(() -> stati.size() == 3, 10000);
        assertEquals(ADTDocFlyCheckResult.Status.FileArchived, stati.get(2).status);
        assertTrue((documento.stateFlags() & ADTDocument.STATE_FLAG_ARCHIVED_BY_DOCFLY) != 0);
    }

    /** What the library's Listener heard, one line an event. */
    private static final class Ascoltatore implements AGIGraphometricLibrary.Listener {
        final List<String> eventi = Collections.synchronizedList(new ArrayList<String>());

        public void onGraphometricViewConfirmPressed(View v, it.aruba.agimobile.core.AGIGraphometricData d) {
            eventi.add("confirm");
        }

        public void onGraphometricViewCancelPressed(View v) {
            eventi.add("cancel");
        }

        public void onGraphometricViewErrorOccurred(View v, Throwable e) {
            eventi.add("error " + e);
        }

        public void onSignatureTap(String sessione, View v, it.aruba.agimobile.core.AGISignatureLocation l) {
            eventi.add("tap " + sessione + " " + l.id());
        }

        public void onGraphometricSignatureCompleted(String sessione, it.aruba.agimobile.core.AGISignatureLocation l, boolean ok, String errore) {
            eventi.add("graphometric " + ok);
        }

        public void onPAdESSignatureCompleted(String sessione, it.aruba.agimobile.core.AGISignatureLocation l, boolean ok, String errore) {
            eventi.add("pades " + sessione + " " + ok + " " + errore + " " + l.pageIndex());
        }

        public void onCAdESSignatureCompleted(String sessione, boolean ok, String errore) {
            eventi.add("cades " + sessione + " " + ok + " " + errore);
        }

        public void onXAdESSignatureCompleted(String sessione, boolean ok, String errore) {
            eventi.add("xades " + sessione + " " + ok + " " + errore);
        }

        public void onDocFlyCheckCompleted(String sessione, boolean ok, AGIDocFlyCheckStatus stato, String errore) {
            eventi.add("check " + sessione + " " + stato);
        }

        public void onDocFlyUploadCompleted(String sessione, boolean ok, String errore) {
            eventi.add("upload " + sessione + " " + ok);
        }

        String attendi(String inizio) {
            String[] trovato = new String[1];
            Telefono.attendi(() -> {
                synchronized (eventi) {
                    for (String e : eventi) {
                        if (e.startsWith(inizio)) {
                            trovato[0] = e;
                            return true;
                        }
                    }
                    return false;
                }
            }, 15000);
            return trovato[0];
        }
    }

    /**
     * Behind the licence: the library as its constructor leaves it once the storage opens (the
     * licensing service's stand-in never lets it), over the storage the core opens after it.
     */
    private static AGIGraphometricLibrary libreriaDopoLaLicenza(AGIGraphometricLibrary.Listener ascoltatore) throws Exception {
        AGIStorage storage = ReflectionHelpers.callConstructor(AGIStorage.class, ReflectionHelpers.ClassParameter.from(android.content.Context.class, context()));
        ReflectionHelpers.setField(storage, "m_oADTStorage", Prove.storageDopoLaLicenza());
        java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        AGIGraphometricLibrary libreria = (AGIGraphometricLibrary) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, AGIGraphometricLibrary.class);
        ReflectionHelpers.setField(libreria, "m_szLicensingServiceVoucher", ConfigurationFileClass.LicensingServiceVoucher);
        ReflectionHelpers.setField(libreria, "m_oStorage", storage);
        ReflectionHelpers.setField(libreria, "m_oContext", context());
        ReflectionHelpers.setField(libreria, "m_oConfiguration", new AGIGraphometricLibrary.Configuration());
        ReflectionHelpers.setField(libreria, "m_oListener", ascoltatore);
        return libreria;
    }

    @Test
    public void chiAprelLoStorageIncontraIlRifiutoDellaLicenza() throws Exception {
        try {
            ADTStorage.open(context(), ConfigurationFileClass.LicensingServiceVoucher, context().getFilesDir().getAbsolutePath());
            fail("the licensing service refuses");
        } catch (ADTException e) {
            assertEquals("LIC_REFUSED", e.getCode());
        }
        try {
            new AGIGraphometricLibrary(context(), ConfigurationFileClass.LicensingServiceVoucher, new Ascoltatore());
            fail("no storage without WRITE_EXTERNAL_STORAGE");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("WRITE_EXTERNAL_STORAGE"));
        }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            new AGIGraphometricLibrary(context(), ConfigurationFileClass.LicensingServiceVoucher, new Ascoltatore());
            fail("the licensing service refuses");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Licenza non valida"));
        }
    }

    @Test
    public void libreriaDocumentoSegnapostoAnteprimaEFatti() throws Exception {
        Ascoltatore ascoltatore = new Ascoltatore();
        AGIGraphometricLibrary libreria = libreriaDopoLaLicenza(ascoltatore);
        byte[] contenuto = Files.readAllBytes(pdf("contratto.pdf").toPath());
        String sessione = libreria.putDocumentToSign(contenuto, "pdf");
        assertEquals(Collections.singletonList(sessione), libreria.enumerateDocuments());
        assertEquals(AGIDocumentType.Pdf, libreria.getDocumentType(sessione));
        assertEquals(AGIGraphometricLibrary.FileStatus.NeverSigned, libreria.getSignDocumentStatus(sessione));
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(contenuto)), libreria.getDocumentSHA256(sessione));
        String segnaposto = libreria.addSignaturePlaceholder(sessione, 0, 100, 100, 200, 80);

        it.aruba.agimobile.core.AGIPDFView anteprima = (it.aruba.agimobile.core.AGIPDFView) libreria.showDocumentPreview(sessione);
        anteprima.measure(View.MeasureSpec.makeMeasureSpec(595, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(842, View.MeasureSpec.EXACTLY));
        anteprima.layout(0, 0, 595, 842);
        Telefono.attendi(() -> true, 100);
        float x = 200;
        float y = 842 - 140;
        long ora = android.os.SystemClock.uptimeMillis();
        anteprima.dispatchTouchEvent(MotionEvent.obtain(ora, ora, MotionEvent.ACTION_DOWN, x, y, 0));
        anteprima.dispatchTouchEvent(MotionEvent.obtain(ora, ora + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("tap " + sessione + " " + segnaposto, ascoltatore.attendi("tap"));

        byte[] leggero = libreria.getLiteFile(sessione);
        try (PDDocument pulito = Loader.loadPDF(leggero)) {
            assertEquals(2, pulito.getNumberOfPages());
        }
        assertArrayEquals(contenuto, libreria.getFile(sessione));
        libreria.deleteDocument(sessione);
        assertEquals(Collections.emptyList(), libreria.enumerateDocuments());
    }

    @Test
    public void libreriaFirmaCadesEPadesEArchivia() throws Exception {
        Ascoltatore ascoltatore = new Ascoltatore();
        AGIGraphometricLibrary libreria = libreriaDopoLaLicenza(ascoltatore);
        File file = pdf("contratto.pdf");
        String cades = libreria.putDocumentToSign(file.getAbsolutePath());
        AGICAdESSignatureParameters parametri = new AGICAdESSignatureParameters();
        parametri.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        parametri.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        parametri.username = "firma.rossi";
        parametri.password = "FirmaRossi1";
        parametri.otp = "123456";
        File p7m = new File(dati.getRoot(), "firmati/contratto.pdf.p7m");
        p7m.getParentFile().mkdirs();
        parametri.destinationFileName = p7m.getAbsolutePath();
        libreria.startCAdESSignature(cades, parametri);
        assertEquals("cades " + cades + " true ", ascoltatore.attendi("cades"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), (byte[]) new CMSSignedData(Files.readAllBytes(p7m.toPath())).getSignedContent().getContent());

        String pades = libreria.putDocumentToSign(Files.readAllBytes(file.toPath()), "pdf");
        AGIPAdESSignatureParameters remota = new AGIPAdESSignatureParameters();
        remota.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        remota.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        remota.username = "firma.rossi";
        remota.password = "FirmaRossi1";
        remota.otp = "123456";
        remota.pageIndex = 1;
        remota.left = 50;
        remota.bottom = 60;
        remota.width = 180;
        remota.height = 50;
        remota.appearanceText = "Mario Rossi";
        libreria.digitalSignDocumentRemoteSign(pades, remota);
        assertEquals("pades " + pades + " true  1", ascoltatore.attendi("pades"));
        assertEquals(AGIGraphometricLibrary.FileStatus.DigitallyClosed, libreria.getSignDocumentStatus(pades));
        try (PDDocument firmato = Loader.loadPDF(libreria.getFile(pades))) {
            assertEquals(1, firmato.getSignatureDictionaries().size());
        }

        AGIDocFlyUploadParameters invio = new AGIDocFlyUploadParameters();
        invio.webServiceUrl = "https://docfly.example/dfs";
        invio.username = Prove.UTENTE;
        invio.password = Prove.PASSWORD;
        invio.archive = "contratti";
        invio.documentClassName = "Contratto";
        libreria.sendToDocFly(pades, invio);
        assertEquals("upload " + pades + " true", ascoltatore.attendi("upload"));
        AGIDocFlyCheckParameters controllo = new AGIDocFlyCheckParameters();
        controllo.webServiceUrl = invio.webServiceUrl;
        controllo.username = Prove.UTENTE;
        controllo.password = Prove.PASSWORD;
        libreria.getDocFlyDocStatus(pades, controllo);
        assertEquals("check " + pades + " FileArchived", ascoltatore.attendi("check"));
        assertNotNull(AGIGraphometricLibrary.getBiometricDataCryptCertificateSHA256());
    }
}
