package com.lorbetra.esignapp.host.firma;

import com.lorbetra.esignapp.host.backend.Utenti;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * Part of the signing services' replacement: PAdES signatures (PDFBox, with the detached CAdES of
 * Cades), invisible or shown in a rectangle of a page (a new field, or an existing empty one at
 * its own rectangle) with an image and a text as appearance.
 */
public final class Pades {

    /** Where and how a visible signature is shown; rectangle in points from the page's bottom left. */
    public static final class Aspetto {
        public int pagina;
        public float sinistra;
        public float basso;
        public float larghezza;
        public float altezza;
        /** PNG of the appearance, or null for a text. */
        public byte[] png;
        /** One alpha byte a pixel of the PNG, row by row, or null. */
        public byte[] alfa;
        public String testo;
        /** The existing empty signature field to sign, or null for a new one. */
        public String campo;
    }

    private final Cades cades;

    public Pades(Chiavi chiavi) {
        this.cades = new Cades(chiavi);
    }

    /**
     * The PDF signed with the account's key: an incremental update holding the signature.
     */
    public byte[] firma(byte[] pdf, final Utenti.Account account, Aspetto aspetto, final boolean conMarca, String motivo, String luogo) throws IOException {
        try (PDDocument documento = Loader.loadPDF(pdf)) {
            PDSignature firma = new PDSignature();
            firma.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            firma.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            firma.setName(account.commonName);
            firma.setReason(motivo);
            firma.setLocation(luogo);
            firma.setSignDate(Calendar.getInstance());

            SignatureOptions opzioni = new SignatureOptions();
            opzioni.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 4);
            PDRectangle rettangolo = null;
            if (aspetto != null && aspetto.campo != null) {
                PDSignatureField campo = (PDSignatureField) documento.getDocumentCatalog().getAcroForm().getField(aspetto.campo);
                if (campo == null || campo.getValue() != null) {
                    throw new IOException("campo di firma non disponibile: " + aspetto.campo);
                }
                campo.setValue(firma);
                // the field keeps its own rectangle, and the appearance given is drawn there
                rettangolo = campo.getWidgets().get(0).getRectangle();
            } else if (aspetto != null && aspetto.larghezza > 0 && aspetto.altezza > 0) {
                rettangolo = new PDRectangle(aspetto.sinistra, aspetto.basso, aspetto.larghezza, aspetto.altezza);
            }
            if (rettangolo != null) {
                opzioni.setVisualSignature(modello(documento, aspetto, rettangolo));
                opzioni.setPage(aspetto.pagina);
            }
            documento.addSignature(firma, contenuto -> {
                try {
                    return cades.firma(leggi(contenuto), account, false, conMarca);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }, opzioni);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            documento.saveIncremental(out);
            opzioni.close();
            return out.toByteArray();
        }
    }

    private static byte[] leggi(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A one-page PDF holding the signature field at the rectangle with its appearance, as PDFBox wants it. */
    private static InputStream modello(PDDocument sorgente, Aspetto aspetto, PDRectangle rettangolo) throws IOException {
        try (PDDocument modello = new PDDocument()) {
            PDPage pagina = new PDPage(sorgente.getPage(aspetto.pagina).getMediaBox());
            modello.addPage(pagina);
            PDAcroForm modulo = new PDAcroForm(modello);
            modello.getDocumentCatalog().setAcroForm(modulo);
            PDSignatureField campo = new PDSignatureField(modulo);
            PDAnnotationWidget widget = campo.getWidgets().get(0);
            modulo.setSignaturesExist(true);
            modulo.setAppendOnly(true);
            modulo.getCOSObject().setDirect(true);
            modulo.getFields().add(campo);
            widget.setRectangle(rettangolo);

            PDFormXObject forma = new PDFormXObject(new PDStream(modello));
            forma.setResources(new PDResources());
            forma.setFormType(1);
            forma.setBBox(new PDRectangle(rettangolo.getWidth(), rettangolo.getHeight()));
            PDAppearanceDictionary dizionario = new PDAppearanceDictionary();
            dizionario.getCOSObject().setDirect(true);
            PDAppearanceStream flusso = new PDAppearanceStream(forma.getCOSObject());
            dizionario.setNormalAppearance(flusso);
            widget.setAppearance(dizionario);
            try (PDPageContentStream disegno = new PDPageContentStream(modello, flusso)) {
                if (aspetto.png != null) {
                    BufferedImage immagine = immagine(aspetto.png, aspetto.alfa);
                    disegno.drawImage(LosslessFactory.createFromImage(modello, immagine), 0, 0, rettangolo.getWidth(), rettangolo.getHeight());
                }
                if (aspetto.testo != null && !aspetto.testo.isEmpty()) {
                    disegno.beginText();
                    disegno.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    disegno.newLineAtOffset(2, rettangolo.getHeight() / 2);
                    disegno.showText(aspetto.testo);
                    disegno.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            modello.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private static BufferedImage immagine(byte[] png, byte[] alfa) throws IOException {
        BufferedImage letta = ImageIO.read(new ByteArrayInputStream(png));
        BufferedImage immagine = new BufferedImage(letta.getWidth(), letta.getHeight(), BufferedImage.TYPE_INT_ARGB);
        immagine.getGraphics().drawImage(letta, 0, 0, null);
        if (alfa != null && alfa.length == letta.getWidth() * letta.getHeight()) {
            for (int y = 0; y < letta.getHeight(); y++) {
                for (int x = 0; x < letta.getWidth(); x++) {
                    int rgb = immagine.getRGB(x, y) & 0xFFFFFF;
                    immagine.setRGB(x, y, ((alfa[y * letta.getWidth() + x] & 0xFF) << 24) | rgb);
                }
            }
        }
        return immagine;
    }
}
