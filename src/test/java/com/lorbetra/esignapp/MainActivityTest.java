/*
 * Robolectric tests drive the main screen through the user's taps on the local lists: adding
 * documents with the file picker, switching tabs, renaming, trashing, sharing, viewing, recovering
 * a vanished file and leaving the app. Before every test, avvia opens a fresh MainActivity for a
 * logged user whose static lists have been cleared. The private helpers wrap steps that need
 * waiting: riga lays out the list and waits until a row has checked its file, and ultimoDialog
 * waits on Robolectric's latest alert dialog. Since that latest dialog is one global value, tests
 * reset it before an action whose dialog they read, so an older dialog cannot pass for the new
 * one.
 */
package com.lorbetra.esignapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.TextView;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.host.Telefono;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, local side: J4, J5 (local), J6 to J11. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt before every test, so no test sees another test's activity or rows.
     */
    private MainActivity main;

    @Before
    public void avvia() throws Exception {
        // Telefono is prepared first; apriMain then clears MainActivity's static lists, so every
        // test starts with empty local lists.
        Telefono.prepara();
        main = Prove.apriMain();
    }

    /** The row, once the app has checked that its file is on the device. */
    private MainActivity.ViewHolder riga(int posizione) {
        // Prove.righe measures and lays out the RecyclerView first; without a layout,
        // findViewHolderForAdapterPosition can return null for rows not yet bound.
        Prove.righe(main);
        MainActivity.ViewHolder holder = (MainActivity.ViewHolder) Prove.lista(main).findViewHolderForAdapterPosition(posizione);
        // The holder is looked up once, so the condition polls that one holder's views: the row is
        // ready once its loading indicator is gone or the missing-file icon shows, within 5000 ms.
        Telefono.attendi(() -> holder.loading.getVisibility() == View.GONE || holder.fileNotFoundIcon.getVisibility() == View.VISIBLE, 5000);
        return holder;
    }

    /** A newly added document is selected: the user taps it to clear the selection. */
    private void deseleziona(int posizione) {
        riga(posizione).itemView.performClick();
        // The condition calls riga again on every poll, so it reads whichever holder is bound to
        // that position after the tap.
        Telefono.attendi(() -> !riga(posizione).mItem.isSelected(), 5000);
    }

    /** The user presses a button of the dialog; the app handles it on its main looper. */
    private void premi(AlertDialog dialog, int pulsante) {
        dialog.getButton(pulsante).performClick();
        // The condition is always true, so nothing is checked here; callers read the outcome
        // afterwards, through Prove.righe or the next dialog.
        Telefono.attendi(() -> true, 200);
    }

    /**
     * The row count includes the empty placeholder (null in Prove.righe): an empty tab counts 1
     * and a tab with two documents counts 3.
     */
    private void mostraTab(int tab, int righe) {
        main.findViewById(tab).performClick();
        Telefono.attendi(() -> Prove.righe(main).size() == righe, 5000);
    }

    private ActionMode pressioneLunga(int posizione) throws Exception {
        riga(posizione).itemView.performLongClick();
        // The action mode started by the long press is private to the adapter, so it is read by
        // reflection; its menu then lets a test fire rename, trash or share directly.
        Field campo = MainActivity.SimpleItemRecyclerViewAdapter.class.getDeclaredField("actionMode");
        campo.setAccessible(true);
        return (ActionMode) campo.get(Prove.lista(main).getAdapter());
    }

    private AlertDialog ultimoDialog() {
        // Waits up to 5000 ms for any dialog; because Robolectric keeps the last one shown,
        // callers reset it first when an earlier dialog could still be there.
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aggiungereUnDocumentoLoMetteTraILocaliDaFirmareEUnDoppioneLoDice() throws Exception {
        // With nothing added yet, the local to-sign list shows its empty-list message.
        assertEquals(context().getString(R.string.warningMsgDaFirmareLocali), ((TextView) main.findViewById(R.id.noItemInListView)).getText().toString());
        File contratto = Prove.scaricato("contratto.pdf", "contenuto di contratto.pdf".getBytes("UTF-8"));
        Prove.aggiungiLocale(main, contratto);
        Prove.aggiungiLocale(main, Prove.scaricato("nota.txt", "contenuto di nota.txt".getBytes("UTF-8")));
        // Rows keep the order of addition, with the null placeholder last.
        assertEquals(Arrays.asList("contratto.pdf", "nota.txt", null), Prove.righe(main));

        // Cleared so that the duplicate warning read below cannot be a dialog left over from the
        // two additions.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Picking contratto.pdf a second time answers the picker with the same file URI.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(contratto)));
        assertEquals(context().getString(R.string.file_gia_presente_msg), Prove.messaggioAvviso());
        premi(ultimoDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the warning leaves the list as it was, with no second contratto.pdf row.
        assertEquals(Arrays.asList("contratto.pdf", "nota.txt", null), Prove.righe(main));
    }

    @Test
    public void iTabEIleIntestazioniCambianoLista() throws Exception {
        Prove.aggiungiLocale(main, Prove.scaricato("contratto.pdf", "contenuto di contratto.pdf".getBytes("UTF-8")));
        // One document in the to-sign list: the signed tab shows only the placeholder (1 row), and
        // going back shows the document plus the placeholder (2 rows).
        mostraTab(R.id.navigation_firmati, 1);
        assertEquals(context().getString(R.string.toolbar_locali_firmati), main.getSupportActionBar().getTitle().toString());
        assertEquals(context().getString(R.string.warningMsgFirmatiLocali), ((TextView) main.findViewById(R.id.noItemInListView)).getText().toString());

        mostraTab(R.id.navigation_da_firmare, 2);
        assertEquals(context().getString(R.string.toolbar_locali_daFirmare), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rinominareCambiaNomeAlFileEAllaRiga() throws Exception {
        File vecchio = Prove.scaricato("bozza.pdf", "contenuto di bozza.pdf".getBytes("UTF-8"));
        Prove.aggiungiLocale(main, vecchio);
        deseleziona(0);
        pressioneLunga(0).getMenu().performIdentifierAction(R.id.action_rename, 0);
        // The rename dialog holds the editTextRename field, which the test fills in as the user
        // would.
        AlertDialog dialog = ultimoDialog();
        ((AppCompatEditText) dialog.findViewById(R.id.editTextRename)).setText("definitivo.pdf");
        // Reset after taking the rename dialog, so the next latest dialog is the success alert and
        // not the rename dialog itself.
        ShadowAlertDialog.reset();
        premi(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(context().getString(R.string.renameSuccess, "definitivo.pdf"), Prove.messaggioAvviso());
        premi(ultimoDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("definitivo.pdf", null), Prove.righe(main));
        // The file is renamed in place: the old path is gone and the new name is in the same
        // Download folder.
        assertFalse(vecchio.exists());
        assertTrue(new File(vecchio.getParentFile(), "definitivo.pdf").exists());
    }

    @Test
    public void cestinareTogliendoLaRigaLaPortaNelCestino() throws Exception {
        Prove.aggiungiLocale(main, Prove.scaricato("vecchio.pdf", "contenuto di vecchio.pdf".getBytes("UTF-8")));
        deseleziona(0);
        pressioneLunga(0).getMenu().performIdentifierAction(R.id.action_cestina, 0);
        // The trashed row leaves the list, so only the placeholder remains.
        Telefono.attendi(() -> Prove.righe(main).equals(Collections.singletonList(null)), 5000);

        // The trash is read straight from the database for the logged user; its first entry is the
        // document just removed.
        Documento cestinato = new DatabaseHelper(context()).recuperaDocumentiCestinati(MainActivity.userId).get(0);
        assertEquals("vecchio.pdf", cestinato.getNameDocument());
    }

    @Test
    public void condividereApreIlSelettoreConIlFile() throws Exception {
        File file = Prove.scaricato("da_inviare.pdf", "contenuto di da_inviare.pdf".getBytes("UTF-8"));
        Prove.aggiungiLocale(main, file);
        deseleziona(0);
        pressioneLunga(0).getMenu().performIdentifierAction(R.id.action_share, 0);

        // Sharing goes through a chooser: the share intent itself is its EXTRA_INTENT and carries
        // the file URI as EXTRA_STREAM.
        Intent chooser = Prove.prossimaAttivita(5000);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void visualizzareUnLocaleApreIlVisualizzatore() throws Exception {
        Prove.aggiungiLocale(main, Prove.scaricato("contratto.pdf", "contenuto di contratto.pdf".getBytes("UTF-8")));
        // A freshly added document comes selected, so the file action bar is visible without a
        // tap.
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionsOnFile).getVisibility());
        main.findViewById(R.id.action_visualizza).performClick();

        // Viewing is started for result through a chooser; the inner ACTION_VIEW intent carries
        // the PDF MIME type and the file's Download path.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent vista = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("application/pdf", vista.getType());
        assertTrue(vista.getData().getPath().endsWith("Download/contratto.pdf"));
    }

    @Test
    public void unFileSparitoSiRicaricaOSiElimina() throws Exception {
        File sparito = Prove.scaricato("sparito.pdf", "contenuto di sparito.pdf".getBytes("UTF-8"));
        Prove.aggiungiLocale(main, sparito);
        Prove.aggiungiLocale(main, Prove.scaricato("resta.pdf", "contenuto di resta.pdf".getBytes("UTF-8")));
        deseleziona(0);
        // Both rows are deselected, so no row is selected when the missing file is long-pressed.
        deseleziona(1);
        // The file is deleted outside the app.
        assertTrue(sparito.delete());
        // Switching tabs away and back reloads the to-sign list, so row 0 checks its file again; 3
        // rows are the two documents plus the placeholder.
        mostraTab(R.id.navigation_firmati, 1);
        mostraTab(R.id.navigation_da_firmare, 3);
        assertEquals(View.VISIBLE, riga(0).fileNotFoundIcon.getVisibility());

        ShadowAlertDialog.reset();
        riga(0).itemView.performLongClick();
        AlertDialog dialog = ultimoDialog();
        assertEquals(context().getString(R.string.fileNotFoundMsg), shadowOf(dialog).getMessage().toString());
        // The positive button on the missing-file dialog opens the picker to replace the file.
        premi(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        File nuovo = Prove.scaricato("ritrovato.pdf", "contenuto di ritrovato.pdf".getBytes("UTF-8"));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nuovo)));
        Telefono.attendi(() -> Prove.righe(main).contains("ritrovato.pdf"), 5000);
        // The replacement takes the vanished document's place at row 0, ahead of resta.pdf.
        assertEquals(Arrays.asList("ritrovato.pdf", "resta.pdf", null), Prove.righe(main));

        deseleziona(0);
        assertTrue(nuovo.delete());
        mostraTab(R.id.navigation_firmati, 1);
        mostraTab(R.id.navigation_da_firmare, 3);
        ShadowAlertDialog.reset();
        riga(0).itemView.performLongClick();
        // This time the negative button removes the document, leaving only resta.pdf and the
        // placeholder.
        premi(ultimoDialog(), DialogInterface.BUTTON_NEGATIVE);
        Telefono.attendi(() -> Prove.righe(main).equals(Arrays.asList("resta.pdf", null)), 5000);
    }

    @Test
    public void indietroChiedeDiUscireEOkChiudeLApp() {
        // Back on the main screen asks to quit, with the app name in the message.
        main.onBackPressed();
        AlertDialog dialog = ultimoDialog();
        assertEquals(context().getString(R.string.exitMsg, context().getString(R.string.app_name)), shadowOf(dialog).getMessage().toString());
        premi(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(main.isFinishing());
        // Confirming both finishes the activity and kills the process, as ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNotNull(main);
    }
}
