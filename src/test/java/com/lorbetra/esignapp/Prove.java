/*
 * Helpers shared by the Robolectric tests, each repeating a step the user or the app takes:
 * storing a logged user, opening MainActivity for that user, reading the rows the list shows,
 * creating files in the Download folder or as multi-page PDFs, and driving preferences, dialogs
 * and toolbars. apriMain ties several of them together: it clears MainActivity's static state,
 * stores the user, builds the activity with the login extras, grants storage and drains the
 * activities started on the way. passo and imposta reach private methods and fields by reflection,
 * so they fail at run time if those members change name or parameter count. All waits go through
 * Telefono.attendi, with timeouts in milliseconds.
 */
package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.security.SecurityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share. */
final class Prove {

    /**
     * Test user's credentials; the same pair goes into the stored user, the extras of apriMain and
     * the HTTP basic auth of storageDopoLaLicenza.
     */
    static final String UTENTE = "mario.rossi";
    static final String PASSWORD = "Rossi.2024";

    private Prove() {
    }

    static Context context() {
        // The Robolectric application, which is new for each test.
        return RuntimeEnvironment.getApplication();
    }

    /** A user who logged in before: the Users row as LoginActivity stores it. */
    static int utenteLoggato() throws Exception {
        User user = new User();
        user.setUsername(UTENTE);
        // The password is stored encoded by SecurityManager with a key taken from the device id
        // Telefono.ANDROID_ID.
        user.setPassword(SecurityManager.encodeContent(PASSWORD, SecurityManager.getSecretKeyFromDeviceId(Telefono.ANDROID_ID)));
        user.setLogged(true);
        user.setPush(true);
        DatabaseHelper db = new DatabaseHelper(context());
        db.loggaUtente(user);
        // The new row's id is read back by username; apriMain passes it as the userId extra.
        return db.retrieveUser(0, UTENTE).getId();
    }

    /** The next activity the app starts, waiting for it; the system's permission dialog aside. */
    static Intent prossimaAttivita(long timeoutMs) {
        // A one-element array lets the lambda hand out the intent it polled.
        Intent[] prossimo = new Intent[1];
        Telefono.attendi(() -> {
            // Each poll removes the next started activity from Robolectric's queue; a permission
            // request ends that poll unsuccessfully, so it is consumed and passed over. If nothing
            // else starts in time, the result is the last intent polled, possibly null or that
            // request.
            prossimo[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return prossimo[0] != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(prossimo[0].getAction());
        }, timeoutMs);
        return prossimo[0];
    }

    /** MainActivity as LoginActivity opens it for the logged user, with storage allowed. */
    static MainActivity apriMain() throws Exception {
        // MainActivity's static lists outlive a test's activity, so they are cleared before a new
        // one is built.
        azzeraMain();
        int id = utenteLoggato();
        // Extras as the login screen passes them: username, password and the user's database id.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("username", UTENTE).putExtra("password", PASSWORD).putExtra("userId", id)).setup().get();
        // The wait ends once concediPermessi reports success or storage is already granted.
        Telefono.attendi(() -> Telefono.concediPermessi(main) || main.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED, 5000);
        // Ready once the activity has set its logged user and the list has an adapter.
        Telefono.attendi(() -> MainActivity.utenteLoggato != null && lista(main).getAdapter() != null, 10000);
        // after the permission the app opens the file picker: the user goes back
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            Telefono.attendi(() -> true, 100);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            Telefono.attendi(() -> true, 100);
        }
        return main;
    }

    /** The app's static state, as at a new start of its process. */
    static void azzeraMain() throws Exception {
        MainActivity.utenteLoggato = null;
        MainActivity.listaDaFirmareLocali = null;
        MainActivity.listaFirmatiLocali = null;
        MainActivity.listaDaFirmareRemoti = null;
        MainActivity.listaFirmatiRemoti = null;
        MainActivity.listaSelezionati = null;
        // doveMiTrovo is private and static, so reflection puts it back on the local to-sign list,
        // the list a fresh start shows.
        java.lang.reflect.Field dove = MainActivity.class.getDeclaredField("doveMiTrovo");
        dove.setAccessible(true);
        dove.set(null, "selezioneDaFirmareLocali");
    }

    static android.support.v7.widget.RecyclerView lista(MainActivity main) {
        return (android.support.v7.widget.RecyclerView) main.findViewById(R.id.filedafirmare_list);
    }

    /** The names the list shows, row by row (null for the empty placeholder). */
    static java.util.List<String> righe(MainActivity main) {
        android.support.v7.widget.RecyclerView rv = lista(main);
        // An exact 720 by 1200 measure and layout binds the visible rows, so
        // findViewHolderForAdapterPosition finds a holder for each of them; rows that do not fit
        // that height would give null holders.
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1200, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1200);
        java.util.List<String> nomi = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            MainActivity.ViewHolder holder = (MainActivity.ViewHolder) rv.findViewHolderForAdapterPosition(i);
            // A row whose item has no document name is the empty-list placeholder and reads as
            // null; any other row reads the text shown to the user.
            nomi.add(holder.mItem.getNameDocument() == null ? null : holder.nameDoc.getText().toString());
        }
        return nomi;
    }

    /** A PDF of that many pages, each saying its number. */
    static java.io.File pdf(java.io.File file, int pagine) throws Exception {
        // Parent folders are created, so a backend folder or the Download path need not exist yet.
        file.getParentFile().mkdirs();
        // try-with-resources closes the document even if saving fails, and each page's content
        // stream is closed before the next page is added.
        try (org.apache.pdfbox.pdmodel.PDDocument documento = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (int i = 1; i <= pagine; i++) {
                org.apache.pdfbox.pdmodel.PDPage pagina = new org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4);
                documento.addPage(pagina);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream testo = new org.apache.pdfbox.pdmodel.PDPageContentStream(documento, pagina)) {
                    testo.beginText();
                    testo.setFont(new org.apache.pdfbox.pdmodel.font.PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 24);
                    // Text starts 72 points from the left and 700 from the bottom of an A4 page,
                    // near the top, in 24-point Helvetica; the page number in the text makes every
                    // page's content different.
                    testo.newLineAtOffset(72, 700);
                    testo.showText("Pagina " + i + " di " + file.getName());
                    testo.endText();
                }
            }
            documento.save(file);
        }
        return file;
    }

    /** The user pulls the list down to refresh it. */
    static void trascinaPerAggiornare(MainActivity main) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called directly, as a completed pull gesture would call it.
        java.lang.reflect.Field campo = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        campo.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) campo.get(main.findViewById(R.id.swipeContainer))).onRefresh();
    }

    /** The user's choice in a list preference's dialog. */
    static void scegli(android.preference.ListPreference lista, String valore) {
        // As in a real preference dialog, the value is stored only when there is no listener or
        // the listener accepts it; a refused choice keeps the old value.
        if (lista.getOnPreferenceChangeListener() == null || lista.getOnPreferenceChangeListener().onPreferenceChange(lista, valore)) {
            lista.setValue(valore);
        }
        Telefono.attendi(() -> true, 100);
    }

    /** The user's tap on a switch preference. */
    static void tocca(android.preference.SwitchPreference interruttore) {
        // The new state is the opposite of the current one and, as in scegli, goes to the listener
        // before it is set.
        boolean nuovo = !interruttore.isChecked();
        if (interruttore.getOnPreferenceChangeListener() == null || interruttore.getOnPreferenceChangeListener().onPreferenceChange(interruttore, nuovo)) {
            interruttore.setChecked(nuovo);
        }
        Telefono.attendi(() -> true, 100);
    }

    /** The message of the alert the app shows, waiting for it. */
    static String messaggioAvviso() {
        // Waits up to 10000 ms; callers reset ShadowAlertDialog first when an older dialog could
        // otherwise be returned.
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The user adds a local document from the main screen (+ and the file picker); it comes selected. */
    static void aggiungiLocale(MainActivity main, java.io.File file) {
        // The + button starts the picker for result inside a chooser, whose EXTRA_INTENT has to be
        // ACTION_OPEN_DOCUMENT.
        main.findViewById(R.id.fab).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // One plain started activity is also taken off the queue, so it cannot show up in a later
        // prossimaAttivita.
        shadowOf(main).getNextStartedActivity();
        Intent scelta = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertEquals(Intent.ACTION_OPEN_DOCUMENT, scelta.getAction());
        shadowOf(main).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // Done once the file's name shows as a row; when that name is already listed, the wait
        // ends at once.
        Telefono.attendi(() -> righe(main).contains(file.getName()), 10000);
    }

    /** A file the user has in the phone's Download folder. */
    static java.io.File scaricato(String nome, byte[] contenuto) throws Exception {
        // Placed in the Download folder of external storage, where the viewing tests expect the
        // path to end.
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download/" + nome);
        file.getParentFile().mkdirs();
        // Files.write creates or overwrites, so writing the same name twice keeps the last
        // content.
        java.nio.file.Files.write(file.toPath(), contenuto);
        return file;
    }

    /**
     * Behind the licence: the storage the SDK's core opens once the licensing service accepts
     * the voucher (its stand-in never does), set up as the app's openStorage sets it up.
     */
    static it.aruba.adt.ADTStorage storageDopoLaLicenza() {
        // Nucleo opens the storage with the licensing voucher and the app's files directory; basic
        // auth for both services is then enabled with the test user's credentials.
        it.aruba.adt.ADTStorage storage = com.lorbetra.esignapp.host.adt.Nucleo.storageDopoLaLicenza(context(),
                com.lorbetra.esignapp.configurations.ConfigurationFileClass.LicensingServiceVoucher, context().getFilesDir().getAbsolutePath());
        storage.enableHttpBasicAuthForARSSService = true;
        storage.httpBasicAuthARSSUsername = UTENTE;
        storage.httpBasicAuthARSSPassword = PASSWORD;
        storage.enableHttpBasicAuthForVOLService = true;
        storage.httpBasicAuthVOLUsername = UTENTE;
        storage.httpBasicAuthVOLPassword = PASSWORD;
        return storage;
    }

    /**
     * Behind the licence: the screen's own steps after its openStorage (session, then every
     * selected document), then the operation it starts.
     */
    static void dopoLaLicenza(Object schermata, String operazione, Object... argomenti) throws Exception {
        // The storage is set before createSession runs; documents are imported in the order of
        // MainActivity.listaSelezionati, which must be filled, since a null list makes the loop
        // throw a NullPointerException.
        imposta(schermata, "m_oStorage", storageDopoLaLicenza());
        passo(schermata, "createSession");
        for (com.lorbetra.esignapp.entity.Documento doc : MainActivity.listaSelezionati) {
            passo(schermata, "importDocumentFromFile", doc.getPathDocument());
        }
        passo(schermata, operazione, argomenti);
    }

    /** The app's own private step, run as the app runs it. */
    static Object passo(Object oggetto, String metodo, Object... argomenti) throws Exception {
        // Takes the first declared method with that name and parameter count, so overloads with
        // the same count are not told apart and inherited methods are not searched; an exception
        // inside the step comes back wrapped in InvocationTargetException.
        for (java.lang.reflect.Method m : oggetto.getClass().getDeclaredMethods()) {
            if (m.getName().equals(metodo) && m.getParameterCount() == argomenti.length) {
                m.setAccessible(true);
                return m.invoke(oggetto, argomenti);
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    static void imposta(Object oggetto, String campo, Object valore) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        java.lang.reflect.Field f = oggetto.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(oggetto, valore);
    }

    /** The user taps an action of the settings toolbar, shown by the choices made. */
    static void premiNellaToolbar(android.preference.PreferenceFragment schermata, int voce) {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) schermata.getActivity().findViewById(R.id.toolbar_for_settings);
        // The assertion fails if the choices made leave the action hidden.
        org.junit.Assert.assertTrue(toolbar.getMenu().findItem(voce).isVisible());
        toolbar.getMenu().performIdentifierAction(voce, 0);
    }

    /** The user's choices on the signing screen (the mode only for one local PAdES) and the credentials typed, confirmed. */
    static void credenziali(android.preference.PreferenceFragment schermata, String tipo, String otp, boolean marcaContestuale, String modo) {
        // Same order as on the screen: acknowledge, pick the certificate and wait until it is the
        // default, optionally the contextual timestamp, the signature type, then the mode if
        // given.
        tocca((android.preference.SwitchPreference) schermata.findPreference("presoAtto"));
        scegli((android.preference.ListPreference) schermata.findPreference("listaCertificati"), "Mario Rossi");
        Telefono.attendi(() -> ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif() != null, 5000);
        if (marcaContestuale) {
            tocca((android.preference.SwitchPreference) schermata.findPreference("marcaContestuale"));
        }
        scegli((android.preference.ListPreference) schermata.findPreference("listTipoFirma"), tipo);
        if (modo != null) {
            scegli((android.preference.ListPreference) schermata.findPreference("listModeSign"), modo);
        }
        // Reset before the sign action so that the latest dialog is the credentials prompt, and
        // reset again before confirming so that the next dialog read is the app's answer.
        ShadowAlertDialog.reset();
        premiNellaToolbar(schermata, R.id.actionToolbarFirma);
        AlertDialog credenziali = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((android.support.v7.widget.AppCompatEditText) credenziali.findViewById(R.id.password)).setText("FirmaRossi1");
        ((android.support.v7.widget.AppCompatEditText) credenziali.findViewById(R.id.pin)).setText(otp);
        ShadowAlertDialog.reset();
        credenziali.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
