/*
 * Names the tables and columns of the app's local database. For each column it also gives the
 * zero-based index where that column sits in a full-row result, so rows can be read by position as
 * well as by name. An index constant is only correct while it matches the column order the table
 * is created with, and that order is not fixed here. The string constants after the column
 * sections are operation keys: plain text identifiers, one per named action or outcome, that carry
 * no schema meaning.
 */
package com.lorbetra.esignapp.database;

public class DatabaseInfo {
    /**
     * Users column names and indices. If the table's column order changes, each *_COLUMN index
     * must change together with its name, because a stale index points at a different column.
     */
    public static final String USERS_CREDENTIAL_SAVED = "credentialSaved";
    public static final String USERS_USERNAME = "username";
    public static final String USERS_PASSWORD = "password";
    public static final String USERS_LOGGED = "logged";
    public static final String USERS_TABLE = "Users";
    /**
     * Every table's key column is named "_id" and sits at index 0 (USERS_ID, DOCUMENTS_ID,
     * FIRME_ID, CERTS_ID), so one name works across all four tables.
     */
    public static final String USERS_ID = "_id";
    public static final int USERS_ID_COLUMN = 0;
    public static final int USERS_USERNAME_COLUMN = 1;
    public static final int USERS_PASSWORD_COLUMN = 2;
    public static final int USERS_LOGGED_COLUMN = 3;
    public static final int USERS_CREDENTIAL_SAVED_COLUMN = 4;
    public static final String USERS_PUSH = "push";
    public static final int USERS_PUSH_COLUMN = 5;
    /**
     * The last Users columns use the USER_ prefix rather than USERS_. Their indices continue at 6
     * and 7 after push at 5, giving eight columns numbered 0 to 7.
     */
    public static final String USER_CLEAR_DOWNLOADS = "clearDownloads";
    public static final int USER_CLEAR_DOWNLOADS_COLUMN = 6;
    /**
     * Same column text "certId" as FIRME_CERTID, so a query that touches both Users and Firme
     * needs a table qualifier to tell them apart.
     */
    public static final String USER_CERT_ID = "certId";
    public static final int USER_CERT_ID_COLUMN = 7;

    /**
     * Documents indices are not declared in index order. Read by position, a full row runs _id 0,
     * name 1, path 2, size 3, firmato 4, dataUltimaModifica 5, marcato 6, verificato 7, tipoFirma
     * 8, downloadRemoto 9, googleCloudDocument 10, cestinato 11, mimetype 12, selected 13, userId
     * 14: fifteen columns in all.
     */
    public static final String DOCUMENTS_TABLE = "Documents";
    public static final String DOCUMENTS_ID = "_id";
    public static final int DOCUMENTS_ID_COLUMN = 0;
    public static final String DOCUMENTS_NAME = "name";
    public static final int DOCUMENTS_NAME_COLUMN = 1;
    public static final String DOCUMENTS_PATH = "path";
    public static final int DOCUMENTS_PATH_COLUMN = 2;
    public static final String DOCUMENTS_SIZE = "size";
    public static final int DOCUMENTS_SIZE_COLUMN = 3;
    public static final String DOCUMENTS_FIRMATO = "firmato";
    public static final int DOCUMENTS_FIRMATO_COLUMN = 4;
    public static final String DOCUMENTS_VERIFICATO = "verificato";
    /**
     * Index 7, even though it is declared between firmato (4) and dataUltimaModifica (5). When
     * adding a column, check the numbers, not the position of the constant in this file.
     */
    public static final int DOCUMENTS_VERIFICATO_COLUMN = 7;
    public static final String DOCUMENTS_DATA = "dataUltimaModifica";
    public static final int DOCUMENTS_DATA_COLUMN = 5;
    public static final String DOCUMENTS_MARCATO = "marcato";
    public static final int DOCUMENTS_MARCATO_COLUMN = 6;
    public static final String DOCUMENTS_REMOTO = "downloadRemoto";
    public static final int DOCUMENTS_REMOTO_COLUMN = 9;
    public static final String DOCUMENTS_TIPOFIRMA = "tipoFirma";
    public static final int DOCUMENTS_TIPOFIRMA_COLUMN = 8;
    public static final String DOCUMENTS_USER_ID = "userId";
    /**
     * userId has the highest index, 14, although the googleCloudDocument, cestinato, mimetype and
     * selected constants are declared after it. The next free Documents index is 15.
     */
    public static final int DOCUMENTS_USER_ID_COLUMN = 14;

    public static final String DOCUMENTS_GOOGLE = "googleCloudDocument";
    public static final int DOCUMENTS_GOOGLE_COLUMN = 10;

    public static final String DOCUMENTS_CESTINATO = "cestinato";
    public static final int DOCUMENTS_CESTINATO_COLUMN = 11;

    public static final String DOCUMENTS_MIMETYPE = "mimetype";
    public static final int DOCUMENTS_MIMETYPE_COLUMN = 12;

    public static final String DOCUMENTS_SELECTED = "selected";
    public static final int DOCUMENTS_SELECTED_COLUMN = 13;

    /**
     * Firme has five columns, 0 to 4.
     */
    public static final String FIRME_TABLE = "Firme";
    public static final String FIRME_ID = "_id";
    public static final int FIRME_ID_COLUMN = 0;

    public static final String FIRME_LOG = "log";
    public static final int FIRME_LOG_COLUMN = 1;

    public static final String FIRME_TIME = "time";
    public static final int FIRME_TIME_COLUMN = 2;

    public static final String FIRME_DOCUMENTID = "documentId";
    public static final int FIRME_DOCUMENTID_COLUMN = 3;

    public static final String FIRME_CERTID = "certId";
    public static final int FIRME_CERTID_COLUMN = 4;


    /**
     * The table name is the singular "Cert" while its constants use the CERTS_ prefix. It has six
     * columns, 0 to 5, and its userId column has the same text as DOCUMENTS_USER_ID.
     */
    public static final String CERTS_TABLE = "Cert";
    public static final String CERTS_ID = "_id";
    public static final int CERTS_ID_COLUMN = 0;

    public static final String CERTS_ALIAS = "alias";
    public static final int CERTS_ALIAS_COLUMN = 1;

    public static final String CERTS_ACTALIS_ALIAS = "actalis_alias";
    public static final int CERTS_ACTALIS_ALIAS_COLUMN = 2;

    public static final String CERTS_COMMON_NAME = "common_name";
    public static final int CERTS_COMMON_NAME_COLUMN = 3;

    public static final String CERTS_SELECTED_URL = "selected_url";
    public static final int CERTS_SELECTED_URL_COLUMN = 4;

    public static final String CERTS_USER_ID = "userId";
    public static final int CERTS_USER_ID_COLUMN = 5;



    /**
     * Operation keys start here. Their text does not always follow the constant name: LOGGA_UTENTE
     * is "LoggaUtente" and RECUPERA_TUTTI_LOCALI is "recuperaTuttiILocali". Compare against the
     * constant rather than retyping the text.
     */
    public final static String RECUPERA_UTENTE_LOGGATO = "recuperaUtenteLoggato";
    public final static String RECUPERA_UTENTE_LOGGATO_E_ABILITA_NOTIFICHE = "recuperaUtenteLoggatoEAbilitaNotifiche";
    public final static String RECUPERA_UTENTE_LOGGATO_E_CREA_DIRECTORY = "recuperaUtenteLoggatoECreaDirectory";
    /**
     * The value is split over two lines only for width; it is one ordinary string.
     */
    public final static String RECUPERA_UTENTE_LOGGATO_E_AGGIORNA_DAFIRMARE_REMOTI =
            "recuperaUtenteLoggatoEAggiornaDaFirmareRemoti";
    public final static String RECUPERA_UTENTE_LOGGATO_E_AGGIORNA_FIRMATI_REMOTI =
            "recuperaUtenteLoggatoEAggiornaFirmatiRemoti";
    public final static String RECUPERA_UTENTE_LOGGATO_E_RECUPERA_CERTIFICATI =
            "recuperaUtenteLoggatoERecuperaCertificati";
    public final static String ELIMINA_UTENTE = "eliminaUtente";
    public final static String ERRORE_UENTE_PRESENTE = "erroreUtentePresente";
    public final static String ERRORE_FILE_PRESENTE = "erroreFilePresente";
    public final static String INSERISCI_UTENTE = "inserisciUtente";
    public final static String RECUPERA_UTENTE = "recuperaUtente";
    public final static String RECUPERA_UTENTE_LIKE = "recuperaUtenteLike";
    public final static String LOGGA_UTENTE = "LoggaUtente";
    public final static String DISCONNETTI_UTENTE= "disconnettiUtente";
    public final static String INSERISCI_DOCUMENTO= "inserisciDocumento";
    public final static String INSERISCI_DOCUMENTO_DA_APP_ESTERNA= "inserisciDocumentoDaAppEsterna";
    public final static String SELEZIONE_FIRMATI_LOCALI= "selezioneFirmatiLocali";
    public final static String RECUPERA_TUTTI_LOCALI= "recuperaTuttiILocali";
    public final static String SELEZIONE_FIRMATI_REMOTI = "selezioneFirmatiRemoti";
    public final static String SELEZIONE_DA_FIRMARE_LOCALI = "selezioneDaFirmareLocali";
    public final static String SELEZIONE_DA_FIRMARE_REMOTI = "selezioneDaFirmareRemoti";
    public final static String RECUPERA_FIRMATI_LOCALI ="recuperaFirmatiLocali";
    public final static String RECUPERA_FIRMATI_REMOTI ="recuperaFirmatiRemoti";
    public final static String RECUPERA_DA_FIRMARE_LOCALI ="recuperaDaFirmareLocali";
    public final static String RECUPERA_DA_FIRMARE_REMOTI ="recuperaDaFirmareRemoti";
    /**
     * These two values start with a capital letter, as do RECUPERA_CESTINATI, RINOMINA_FILE,
     * LOGGA_UTENTE and SCEGLI_CERTIFICATO_DEFAULT. Any case-sensitive match must use the exact
     * text.
     */
    public final static String INSERISCI_DOCUMENTI_FIRMATI_REMOTI="InserisciDocumentiFirmatiRemoti";
    public final static String INSERISCI_DOCUMENTI_DA_FIRMARE_REMOTI="InserisciDocumentiDaFirmareRemoti";
    public final static String RIMUOVI_TUTTI_CESTINATI= "rimuoviTuttiICestinati";
    public final static String RECUPERA_CESTINATI= "RecuperaCestinati";
    public final static String RINOMINA_FILE= "RinominaFile";
    public final static String RECUPERA_DOCUMENTO_ORIGINALE= "recuperaDocumentoOriginale";
    public final static String AGGIORNA_NOTIFICHE_UTENTE = "aggiornaNotificheUtente";
    public final static String CLEAR_DOWNLOADS_UTENTE = "clearDownloadsUtente";
    public final static String RECUPERA_DOCUMENTI_LIKE = "recuperaDocumentiLike";
    public final static String RIPRISTINA_TUTTI_CESTINATI = "ripristinaTuttiICestinati";
    /**
     * From here the keys are declared static final instead of final static; in Java the two orders
     * mean the same.
     */
    public static final String SCEGLI_CERTIFICATO_DEFAULT = "ScegliCertificatoDefault";
    public static final String ELIMINA_DOCUMENTI = "eliminaDocumenti";
    public static final String ELIMINA_DOCUMENTO = "eliminaDocumento";
    public static final String CESTINA_DOCUMENTO = "cestinaDocumento";
    public static final String DESELEZIONA_DOCUMENTO = "deselezionaDocumento";
    public static final String DESELEZIONA_DOCUMENTI = "deselezionaDocumenti";
    public static final String CESTINA_SELEZIONATI_DA_FIRMARE = "cestinaSelezionatiDaFirmare";
    public static final String CESTINA_SELEZIONATI_FIRMATI = "cestinaSelezionatiFirmati";
    public static final String AGGIORNA_DOCUMENTO_FIRMATO = "aggiornaDocumentoFirmato";
    public static final String AGGIORNA_DOCUMENTO_DA_FIRMARE = "aggiornaDocumentoDaFirmare";
    public static final String AGGIORNA_CESTINATO = "aggiornaCestinato";
    public static final String AGGIORNA_DOCUMENTI_MULTIPLI_FIRMATI_REMOTI = "aggiornaDocumentiMultipliFirmatiRemoti";
    public static final String AGGIORNA_DOCUMENTI_MULTIPLI_FIRMATI = "aggiornaDocumentiMultipliFirmati";
    /**
     * The value is "inserisciFirmatoAggiornaDaFirmare", without the LOCALI suffix that the
     * constant name carries.
     */
    public static final String INSERISCI_FIRMATO_AGGIORNA_DA_FIRMARE_LOCALI = "inserisciFirmatoAggiornaDaFirmare";
    public static final String SELEZIONA_E_VERIFICA = "selezionaEVerifica";
    public static final String SELEZIONA_E_MARCA = "selezionaEMarca";
    public static final String SELEZIONA_E_FIRMA = "selezionaEFirma";
    public static final String SELEZIONA_E_VERIFICA_REMOTA = "selezionaEVerificaRemota";
    public static final String SELEZIONA_E_MARCA_REMOTA = "selezionaEMarcaRemota";
    public static final String SELEZIONA_E_FIRMA_REMOTA = "selezionaEFirmaRemota";
    public static final String INSERISCI_CERTIFICATO_UTENTE = "inserisciCertificatoUtente";
    public static final String SELEZIONA_TUTTI_CESTINATI = "selezionaTuttiICestinati";
    public static final String ESEGUI_PADES_ASYNC = "eseguiPadesAsync";
    public static final String ESPORTA_PADES_ASYNC = "esportaPadesAsync";
    public static final String CARICA_CONFIGURAZIONE_FIRMA = "caricaConfigurazioneFirma";
}
