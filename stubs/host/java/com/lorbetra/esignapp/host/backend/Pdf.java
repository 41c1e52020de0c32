package com.lorbetra.esignapp.host.backend;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Part of the backend replacement: PDF work done with PDFBox.
 */
final class Pdf {

    private Pdf() {
    }

    /**
     * A one-page PDF holding the page (0-based) of the file, or null when the page does not exist.
     */
    static byte[] pagina(File file, int pagina) throws IOException {
        try (PDDocument documento = Loader.loadPDF(file)) {
            if (pagina < 0 || pagina >= documento.getNumberOfPages()) {
                return null;
            }
            try (PDDocument anteprima = new PDDocument()) {
                anteprima.importPage(documento.getPage(pagina));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                anteprima.save(out);
                return out.toByteArray();
            }
        }
    }
}
