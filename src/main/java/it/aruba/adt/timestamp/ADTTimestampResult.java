package it.aruba.adt.timestamp;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.common.ADTOperationResult;

import java.util.ArrayList;

public class ADTTimestampResult extends ADTOperationResult {

    /**
     * Type of the generated timestamps, null when the callback did not report it.
     */
    public ADTTimestampParameters.TimestampType type;

    /**
     * One entry per document, with the path of its timestamp file.
     */
    public ArrayList<DocumentResult> documents;

    public static class DocumentResult extends ADTOperationResult {
        public ADTDocument document;
        public String outputFilePath;
    }  /* class DocumentResult */

}
