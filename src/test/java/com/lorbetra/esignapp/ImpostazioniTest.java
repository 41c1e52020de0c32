/*
 * These tests exercise the settings reached from the drawer, against the backend replacement and
 * the local database. The settings covered are the notification switch, clearing downloads, the
 * default certificate and the trash list with restore and delete. Setup starts a fresh backend,
 * sets the static registration id and opens the main activity. impostazioni() then opens the
 * settings and waits until both nested fragments are attached. Documents are inserted straight
 * through DatabaseHelper, with their files written under external storage. The tests then compare
 * what the views show with what the database and backend hold after each action.
 */
package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lorbetra.esignapp.configurations.CestinatiFragment;
import com.lorbetra.esignapp.configurations.ListaCertificatiDefaultFragment;
import com.lorbetra.esignapp.configurations.SettingsHamburgerFragment;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.lorbetra.esignapp.Prove.UTENTE;
import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings in the drawer: notifications, clear downloads, default certificate, trash (J19-J22). */
@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private Backend backend;
    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        backend = Backend.avvia(dati.getRoot());
        // Static state survives between tests in one run, so the logged user is cleared before the
        // main activity opens.
        SettingsHamburgerFragment.utenteLoggato = null;
        // the id the splash got from Firebase
        Splashscreen.firebaseRegistrationId = "registrazione-del-telefono";
        main = Prove.apriMain();
        // A helper over the same context the app uses, so rows inserted here are the ones the app
        // reads, and the app's writes can be checked here.
        db = new DatabaseHelper(context());
    }

    /** The user opens "Impostazioni" in the drawer. */
    private SettingsHamburgerFragment impostazioni() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // The certificate list and the trash list are separate fragments, and both must be
        // attached before returning. Otherwise cestino() or the certificate lookup could get null.
        Telefono.attendi(() -> main.getFragmentManager().findFragmentById(R.id.listCertifFragment) != null
                && main.getFragmentManager().findFragmentById(R.id.listaCestinati) != null, 10000);
        // The settings fragment itself is found by tag in the support fragment manager, while its
        // two lists are looked up in the framework manager.
        return (SettingsHamburgerFragment) main.getSupportFragmentManager().findFragmentByTag("SettingFragmentTag");
    }

    private Documento documento(String nome, boolean cestinato) throws Exception {
        // The file holds its own name as content; only its presence and path matter to the tests.
        File file = new File(Environment.getExternalStorageDirectory(), "Documenti/" + nome);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), nome.getBytes("UTF-8"));
        Documento documento = new Documento(file);
        documento.setCestinato(cestinato);
        documento.setUserId(MainActivity.userId);
        // The row id returned by the insert is stored back, so later lookups and trash updates by
        // id reach this row.
        documento.setId(db.insertDocument(documento));
        return documento;
    }

    private List<String> cestinati(CestinatiFragment cestino) {
        RecyclerView lista = (RecyclerView) cestino.getView().findViewById(R.id.listaCestinati);
        // The list only creates view holders once it has a size, so it is measured and laid out by
        // hand before reading each row's name in adapter order.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1200);
        List<String> nomi = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            nomi.add(((TextView) lista.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.nameDoc)).getText().toString());
        }
        return nomi;
    }

    private CestinatiFragment cestino() {
        return (CestinatiFragment) main.getFragmentManager().findFragmentById(R.id.listaCestinati);
    }

    private void conferma(int pulsante) {
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(pulsante).performClick();
        // Resetting forgets this dialog, so the next conferma waits for a new one instead of
        // clicking the old one again.
        ShadowAlertDialog.reset();
        // A condition that is already true, used here and in the tests as a short settle step
        // after an action.
        Telefono.attendi(() -> true, 200);
    }

    @Test
    public void leNotificheMostranoIlValoreSalvatoESiCambianoSulServer() {
        Switch notifiche = (Switch) impostazioni().getView().findViewById(R.id.switchNotifiche);
        String disabilita = context().getString(R.string.disabilitaNotifcheMsg);
        // The switch starts checked from the saved value, and the backend holds no device record
        // until the user changes it.
        Telefono.attendi(notifiche::isChecked, 10000);
        assertNull(backend.dispositivo(UTENTE));

        notifiche.setChecked(false);
        Telefono.attendi(() -> context().getString(R.string.abilitaNotifcheMsg).equals(notifiche.getText().toString()), 10000);
        // Turning notifications off flips the label to the enable message, sends DISABLE to the
        // backend and stores false for the logged user.
        assertEquals("DISABLE", backend.dispositivo(UTENTE).get("push"));
        assertFalse(db.retrieveLoggedUser().isPush());

        notifiche.setChecked(true);
        Telefono.attendi(() -> disabilita.equals(notifiche.getText().toString()), 10000);
        assertEquals("ENABLE", backend.dispositivo(UTENTE).get("push"));
        // Re-enabling also sends the registration id set in setup as the device id.
        assertEquals("registrazione-del-telefono", backend.dispositivo(UTENTE).get("deviceID"));
        assertTrue(db.retrieveLoggedUser().isPush());
    }

    @Test
    public void svuotareIDownloadsCancellaIFileScaricatiEDiceQuanti() throws Exception {
        // Downloads live under app name, user and Downloads on external storage; one file is put
        // there before the switch is turned on.
        File downloads = new File(Environment.getExternalStorageDirectory(), context().getString(R.string.app_name) + "/" + UTENTE + "/Downloads");
        Files.write(new File(downloads, "scaricato.pdf").toPath(), "x".getBytes("UTF-8"));
        Switch svuota = (Switch) impostazioni().getView().findViewById(R.id.switchCancellaDownloads);
        svuota.setChecked(true);

        // Clearing one file must show the count 1 and leave the folder empty, and the choice is
        // saved on the user.
        Telefono.attendi(() -> context().getString(R.string.rimossiNfiles, "1").equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, downloads.list().length);
        assertTrue(db.retrieveLoggedUser().isClearDownloads());

        // a later clear counts only its own files
        svuota.setChecked(false);
        // Switching off also shows a count, and with no new files that count is 0.
        Telefono.attendi(() -> context().getString(R.string.rimossiNfiles, "0").equals(ShadowToast.getTextOfLatestToast()), 10000);
        Files.write(new File(downloads, "altro.pdf").toPath(), "y".getBytes("UTF-8"));
        svuota.setChecked(true);
        // The count is 1, not 2, because the first file was already removed by the earlier clear.
        Telefono.attendi(() -> context().getString(R.string.rimossiNfiles, "1").equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void ilCertificatoPredefinitoSiSceglieESiTogliendo() {
        impostazioni();
        ListaCertificatiDefaultFragment lista = (ListaCertificatiDefaultFragment) main.getFragmentManager().findFragmentById(R.id.listCertifFragment);
        ListPreference certificati = (ListPreference) lista.findPreference("listaCertificati");
        // Both certificates are listed by name, with the deselect entry last.
        assertEquals("[Mario Rossi, Studio Rossi, " + context().getString(R.string.deselectCertif) + "]", java.util.Arrays.toString(certificati.getEntries()));

        Prove.scegli(certificati, "Studio Rossi");
        Telefono.attendi(() -> db.retrieveLoggedUser().getDefaultCertif() != null, 5000);
        com.lorbetra.esignapp.entity.Cert studio = db.retrieveLoggedUser().getDefaultCertif();
        // Picking the second certificate stores it as the user's default, identified by its user
        // id.
        assertEquals("studio.rossi@lorbetra", studio.getUserId());

        String nessuno = context().getString(R.string.deselectCertif);
        Prove.scegli(certificati, nessuno);
        Telefono.attendi(() -> db.retrieveLoggedUser().getDefaultCertif() == null, 5000);
        // Picking the deselect entry clears the default, and the list's value then sits on the
        // last entry, index length minus 1.
        assertEquals(certificati.getEntries().length - 1, certificati.findIndexOfValue(certificati.getValue()));

        // chosen again on the signing screen: the settings opened again show it
        db.impostaCertificatoUtente(MainActivity.userId, studio);
        impostazioni();
        Telefono.attendi(() -> "Studio Rossi".equals(((ListaCertificatiDefaultFragment) main.getFragmentManager().findFragmentById(R.id.listCertifFragment))
                .findPreference("listaCertificati").getSummary()), 10000);
    }

    @Test
    public void ilCestinoRipristinaEdEliminaISelezionati() throws Exception {
        // Two trashed documents and one that is not, so each action can be checked against a
        // document it must not touch.
        documento("uno (1).pdf", true);
        Documento due = documento("due.pdf", true);
        Documento fuori = documento("fuori.pdf", false);
        impostazioni();
        CestinatiFragment cestino = cestino();
        Telefono.attendi(() -> cestinati(cestino).size() == 2, 5000);
        RecyclerView lista = (RecyclerView) cestino.getView().findViewById(R.id.listaCestinati);
        // The location line shows the folder path, ending in the Documenti folder where the helper
        // wrote the file.
        assertTrue(((TextView) lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.localOrRemote)).getText().toString().endsWith("/Documenti/"));

        // nothing selected yet: restoring acts on no document
        cestino.getView().findViewById(R.id.ripristinaBut).performClick();
        conferma(DialogInterface.BUTTON_POSITIVE);
        // With no selection, confirming the restore still leaves both rows in the trash.
        assertEquals(2, cestinati(cestino).size());

        // select all, then untick it: deleting then removes nothing
        Switch tutti = (Switch) cestino.getView().findViewById(R.id.selezionaTutti);
        tutti.setChecked(true);
        Telefono.attendi(() -> true, 200);
        // select all marks the trashed documents only
        assertFalse(db.retrieveDocument(fuori.getId(), null, null, MainActivity.userId).isSelected());
        tutti.setChecked(false);
        Telefono.attendi(() -> true, 200);
        cestino.getView().findViewById(R.id.cancellaBut).performClick();
        conferma(DialogInterface.BUTTON_POSITIVE);
        // Deleting after select-all was turned off removes nothing, so both rows remain.
        assertEquals(2, cestinati(cestino).size());

        tutti.setChecked(true);
        Telefono.attendi(() -> true, 200);
        cestino.getView().findViewById(R.id.ripristinaBut).performClick();
        conferma(DialogInterface.BUTTON_POSITIVE);
        Telefono.attendi(() -> cestinati(cestino).isEmpty(), 5000);
        // Restoring all empties the trash, and all three documents are back among the local ones
        // the query returns.
        assertEquals(3, db.getAllLocalDocuments(0, "firmato", MainActivity.userId).size());

        // One document is put back in the trash directly in the database.
        db.aggiornaCestino(java.util.Collections.singletonList(due.getId()), true);
        // Clicking the select-all switch is followed by the list showing just that one re-trashed
        // row.
        cestino.getView().findViewById(R.id.selezionaTutti).performClick();
        Telefono.attendi(() -> cestinati(cestino).size() == 1, 5000);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        cestino.getView().findViewById(R.id.cancellaBut).performClick();
        conferma(DialogInterface.BUTTON_POSITIVE);
        Telefono.attendi(() -> cestinati(cestino).isEmpty(), 5000);
        // Tapping the row selects it, and the confirmed delete removes the row from the database.
        assertNull(db.retrieveDocument(due.getId(), null, null, MainActivity.userId));
    }

    @Test
    public void unDocumentoDeselezionatoNonVieneEliminato() throws Exception {
        documento("resta.pdf", true);
        Documento via = documento("via.pdf", true);
        impostazioni();
        CestinatiFragment cestino = cestino();
        Telefono.attendi(() -> cestinati(cestino).size() == 2, 5000);
        RecyclerView lista = (RecyclerView) cestino.getView().findViewById(R.id.listaCestinati);
        int posizione = cestinati(cestino).indexOf("resta.pdf");
        // Taps toggle selection: both rows are selected, then the tap on resta.pdf's position
        // deselects it again.
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        lista.findViewHolderForAdapterPosition(1).itemView.performClick();
        lista.findViewHolderForAdapterPosition(posizione).itemView.performClick();
        Telefono.attendi(() -> true, 200);

        cestino.getView().findViewById(R.id.cancellaBut).performClick();
        conferma(DialogInterface.BUTTON_POSITIVE);
        // Only the still-selected document is deleted; resta.pdf remains the single trashed row.
        Telefono.attendi(() -> cestinati(cestino).equals(java.util.Collections.singletonList("resta.pdf")), 5000);
        assertNull(db.retrieveDocument(via.getId(), null, null, MainActivity.userId));
    }

    @Test
    public void unCestinatoSenzaFileSiRicaricaOSiElimina() throws Exception {
        Documento perso = documento("perso.pdf", true);
        // The file is removed behind the database row, so the trash holds an entry whose file no
        // longer exists.
        assertTrue(new File(perso.getPathDocument()).delete());
        impostazioni();
        CestinatiFragment cestino = cestino();
        Telefono.attendi(() -> cestinati(cestino).size() == 1, 5000);
        RecyclerView lista = (RecyclerView) cestino.getView().findViewById(R.id.listaCestinati);
        View icona = lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fileNotFoundIcon);
        // The missing file is marked by the not-found icon on its row.
        Telefono.attendi(() -> icona.getVisibility() == View.VISIBLE, 5000);

        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping such a row shows the not-found alert instead of selecting it.
        assertEquals(context().getString(R.string.fileNotFoundMsg), Prove.messaggioAvviso());
        // The negative button deletes the entry, so the row leaves both the list and the database.
        conferma(DialogInterface.BUTTON_NEGATIVE);
        Telefono.attendi(() -> cestinati(cestino).isEmpty(), 5000);
        assertNull(db.retrieveDocument(perso.getId(), null, null, MainActivity.userId));
    }
}
