package com.lorbetra.esignapp.host.adt;

import it.aruba.adt.ADTDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Replacement for ADTDocument's native side: the facts of a stored document (PDFBox for PDFs),
 * its signature fields, export, clean export and new signature fields.
 */
@Implements(value = ADTDocument.class, isInAndroidSdk = false)
public class ShadowADTDocument {

    private static Nucleo.Documento documento(ByteBuffer ptr) {
        return Nucleo.oggetto(ptr);
    }

    static String estensione(String nome) {
        int punto = nome.lastIndexOf('.');
        return punto < 0 ? "" : nome.substring(punto + 1).toLowerCase(Locale.ROOT);
    }

    /** 0 Pdf, 1 Xml, 2 Generic, from the file name. */
    static int tipo(String nome) {
        String estensione = estensione(nome);
        return estensione.equals("pdf") ? 0 : estensione.equals("xml") ? 1 : 2;
    }

    private static PDDocument pdf(ByteBuffer ptr) throws Exception {
        Nucleo.Documento documento = documento(ptr);
        if (tipo(documento.nome()) != 0) {
            return null;
        }
        return Loader.loadPDF(documento.contenuto());
    }

    @Implementation
    protected boolean nativeDeleteStorage(ByteBuffer ptr) {
        try {
            Nucleo.Documento documento = documento(ptr);
            documento.sessione.togli(documento.id);
            org.apache.commons.io.FileUtils.deleteDirectory(documento.cartella);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeClose(ByteBuffer ptr) {
        Nucleo.rilascia(ptr);
        return true;
    }

    @Implementation
    protected String nativeLoadDocument(ByteBuffer ptr) {
        try (PDDocument pdf = pdf(ptr)) {
            return documento(ptr).contenuto().isFile() ? "" : "File non trovato: " + documento(ptr).contenuto();
        } catch (Exception e) {
            return "Documento non leggibile: " + e.getMessage();
        }
    }

    @Implementation
    protected String nativeGetFileName(ByteBuffer ptr) throws Exception {
        return documento(ptr).nome();
    }

    @Implementation
    protected String nativeGetPath(ByteBuffer ptr) throws Exception {
        return documento(ptr).contenuto().getAbsolutePath();
    }

    @Implementation
    protected int nativeGetType(ByteBuffer ptr) throws Exception {
        return tipo(documento(ptr).nome());
    }

    @Implementation
    protected String nativeGetExtension(ByteBuffer ptr) throws Exception {
        return "ext:" + estensione(documento(ptr).nome());
    }

    @Implementation
    protected String nativeGetSHA256(ByteBuffer ptr) throws Exception {
        byte[] dati = Files.readAllBytes(documento(ptr).contenuto().toPath());
        return "sha256:" + Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(dati));
    }

    @Implementation
    protected int nativeGetStateFlags(ByteBuffer ptr) throws Exception {
        return documento(ptr).flags();
    }

    @Implementation
    protected String nativeGetTitle(ByteBuffer ptr) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null || pdf.getDocumentInformation().getTitle() == null ? "" : pdf.getDocumentInformation().getTitle();
        }
    }

    @Implementation
    protected String nativeGetAuthor(ByteBuffer ptr) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null || pdf.getDocumentInformation().getAuthor() == null ? "" : pdf.getDocumentInformation().getAuthor();
        }
    }

    @Implementation
    protected int nativeGetPageCount(ByteBuffer ptr) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null ? 0 : pdf.getNumberOfPages();
        }
    }

    @Implementation
    protected double nativeGetPageWidth(ByteBuffer ptr, int pagina) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null || pagina < 0 || pagina >= pdf.getNumberOfPages() ? 0 : pdf.getPage(pagina).getMediaBox().getWidth();
        }
    }

    @Implementation
    protected double nativeGetPageHeight(ByteBuffer ptr, int pagina) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null || pagina < 0 || pagina >= pdf.getNumberOfPages() ? 0 : pdf.getPage(pagina).getMediaBox().getHeight();
        }
    }

    /** The DocMDP permission of the certifying signature (1, 2 or 3), 0 when there is none. */
    @Implementation
    protected int nativeGetSignatureLock(ByteBuffer ptr) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            COSDictionary permessi = pdf == null ? null : pdf.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
            COSDictionary docMdp = permessi == null ? null : permessi.getCOSDictionary(COSName.DOCMDP);
            COSArray riferimenti = docMdp == null ? null : docMdp.getCOSArray(COSName.REFERENCE);
            if (riferimenti == null || riferimenti.size() == 0 || !(riferimenti.getObject(0) instanceof COSDictionary)) {
                return 0;
            }
            COSDictionary parametri = ((COSDictionary) riferimenti.getObject(0)).getCOSDictionary(COSName.TRANSFORM_PARAMS);
            return parametri == null ? 2 : parametri.getInt(COSName.P, 2);
        }
    }

    /** The signature fields of a PDF, with their widget's rectangle in points. */
    static List<ADTDocument._InternalSignatureField> campi(PDDocument pdf) {
        List<ADTDocument._InternalSignatureField> campi = new ArrayList<>();
        PDAcroForm modulo = pdf.getDocumentCatalog().getAcroForm();
        if (modulo == null) {
            return campi;
        }
        for (PDField campo : modulo.getFieldTree()) {
            if (!(campo instanceof PDSignatureField) || campo.getWidgets().isEmpty()) {
                continue;
            }
            PDAnnotationWidget widget = campo.getWidgets().get(0);
            PDPage pagina = widget.getPage();
            int indice = pagina == null ? -1 : pdf.getPages().indexOf(pagina);
            if (indice < 0) {
                for (int i = 0; i < pdf.getNumberOfPages() && indice < 0; i++) {
                    if (contiene(pdf.getPage(i), widget)) {
                        indice = i;
                    }
                }
            }
            PDRectangle rettangolo = widget.getRectangle() == null ? new PDRectangle(0, 0) : widget.getRectangle();
            PDRectangle box = pdf.getPage(Math.max(indice, 0)).getMediaBox();
            ADTDocument._InternalSignatureField f = new ADTDocument._InternalSignatureField();
            f.szId = campo.getFullyQualifiedName();
            f.iPageIndex = Math.max(indice, 0);
            f.dLeft = rettangolo.getLowerLeftX();
            f.dBottom = rettangolo.getLowerLeftY();
            f.dWidth = rettangolo.getWidth();
            f.dHeight = rettangolo.getHeight();
            f.dPageWidth = box.getWidth();
            f.dPageHeight = box.getHeight();
            f.bHasValue = ((PDSignatureField) campo).getSignature() != null;
            f.bHasAppearance = widget.getAppearance() != null;
            campi.add(f);
        }
        return campi;
    }

    private static boolean contiene(PDPage pagina, PDAnnotationWidget widget) {
        try {
            for (PDAnnotation annotazione : pagina.getAnnotations()) {
                if (annotazione.getCOSObject() == widget.getCOSObject()) {
                    return true;
                }
            }
        } catch (java.io.IOException e) {
            return false;
        }
        return false;
    }

    @Implementation
    protected ADTDocument._InternalSignatureField[] nativeEnumerateSignatureFields(ByteBuffer ptr, boolean anchePerTipo) throws Exception {
        try (PDDocument pdf = pdf(ptr)) {
            return pdf == null ? new ADTDocument._InternalSignatureField[0] : campi(pdf).toArray(new ADTDocument._InternalSignatureField[0]);
        }
    }

    @Implementation
    protected String nativeExportDocument(ByteBuffer ptr, String percorso) {
        try {
            File destinazione = new File(percorso);
            if (destinazione.getParentFile() != null) {
                destinazione.getParentFile().mkdirs();
            }
            Files.copy(documento(ptr).contenuto().toPath(), destinazione.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "";
        } catch (Exception e) {
            return "Esportazione non riuscita: " + e.getMessage();
        }
    }

    /** A PDF without its empty signature fields; any other document as it is. */
    @Implementation
    protected String nativeExportCleanDocument(ByteBuffer ptr, String percorso) {
        try (PDDocument pdf = pdf(ptr)) {
            if (pdf == null) {
                return nativeExportDocument(ptr, percorso);
            }
            PDAcroForm modulo = pdf.getDocumentCatalog().getAcroForm();
            if (modulo != null) {
                List<PDField> restano = new ArrayList<>();
                for (PDField campo : modulo.getFields()) {
                    if (campo instanceof PDSignatureField && ((PDSignatureField) campo).getSignature() == null) {
                        for (PDAnnotationWidget widget : campo.getWidgets()) {
                            for (PDPage pagina : pdf.getPages()) {
                                List<PDAnnotation> annotazioni = new ArrayList<>(pagina.getAnnotations());
                                annotazioni.removeIf(a -> a.getCOSObject() == widget.getCOSObject());
                                pagina.setAnnotations(annotazioni);
                            }
                        }
                    } else {
                        restano.add(campo);
                    }
                }
                modulo.setFields(restano);
            }
            File destinazione = new File(percorso);
            if (destinazione.getParentFile() != null) {
                destinazione.getParentFile().mkdirs();
            }
            pdf.save(destinazione);
            return "";
        } catch (Exception e) {
            return "Esportazione non riuscita: " + e.getMessage();
        }
    }

    /** An empty signature field, added as an incremental update so earlier signatures stay valid. */
    @Implementation
    protected String nativeCreateSignatureField(ByteBuffer ptr, int pagina, double sinistra, double basso, double larghezza, double altezza) {
        try (PDDocument pdf = pdf(ptr)) {
            if (pagina < 0 || pagina >= pdf.getNumberOfPages()) {
                return "Pagina fuori intervallo: " + pagina;
            }
            PDAcroForm modulo = pdf.getDocumentCatalog().getAcroForm();
            if (modulo == null) {
                modulo = new PDAcroForm(pdf);
                pdf.getDocumentCatalog().setAcroForm(modulo);
            }
            PDSignatureField campo = new PDSignatureField(modulo);
            campo.setPartialName("Firma" + (campi(pdf).size() + 1));
            PDAnnotationWidget widget = campo.getWidgets().get(0);
            PDPage pdPagina = pdf.getPage(pagina);
            widget.setRectangle(new PDRectangle((float) sinistra, (float) basso, (float) larghezza, (float) altezza));
            widget.setPage(pdPagina);
            widget.setPrinted(true);
            List<PDAnnotation> annotazioni = new ArrayList<>(pdPagina.getAnnotations());
            annotazioni.add(widget);
            pdPagina.setAnnotations(annotazioni);
            List<PDField> campiModulo = new ArrayList<>(modulo.getFields());
            campiModulo.add(campo);
            modulo.setFields(campiModulo);
            modulo.getCOSObject().setInt(COSName.SIG_FLAGS, 3);
            ByteArrayOutputStream uscita = new ByteArrayOutputStream();
            pdf.saveIncremental(uscita, new HashSet<COSDictionary>(Arrays.asList(pdf.getDocumentCatalog().getCOSObject(),
                    modulo.getCOSObject(), pdPagina.getCOSObject(), campo.getCOSObject())));
            documento(ptr).sostituisci(uscita.toByteArray(), 0);
            return "";
        } catch (Exception e) {
            return "Campo di firma non creato: " + e.getMessage();
        }
    }
}
