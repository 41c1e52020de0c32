package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.fragment_documenti.VerificaFragment;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.host.backend.Utenti;
import com.lorbetra.esignapp.host.firma.Cades;
import com.lorbetra.esignapp.host.firma.Chiavi;
import com.lorbetra.esignapp.host.firma.Marche;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local verification through the SDK (J17), behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class VerificaLocaleTest {

    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    private Chiavi chiavi;
    private Utenti.Account rossi;

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        Backend.avvia(dati.getRoot());
        chiavi = Chiavi.di(dati.getRoot());
        rossi = Utenti.get().account("firma.rossi@lorbetra");
        ConfigurazioneFirmaRemota.utenteLoggato = null;
        VerificaFragment.dataVerifica = null;
    }

    /** The files added on the main screen, the last one alone selected and verified: its activity. */
    private ConfigurazioneFirmaRemota verifica(File... file) throws Exception {
        MainActivity main = Prove.apriMain();
        for (File f : file) {
            Prove.aggiungiLocale(main, f);
        }
        String verificato = file[file.length - 1].getName();
        for (int i = 0; i < Prove.righe(main).size(); i++) {
            int riga = i;
            Prove.righe(main);
            MainActivity.ViewHolder holder = (MainActivity.ViewHolder) Prove.lista(main).findViewHolderForAdapterPosition(riga);
            if (holder.mItem.isSelected() && !verificato.equals(holder.mItem.getNameDocument())) {
                holder.itemView.performClick();
                Telefono.attendi(() -> Prove.righe(main) != null
                        && !((MainActivity.ViewHolder) Prove.lista(main).findViewHolderForAdapterPosition(riga)).mItem.isSelected(), 5000);
            }
        }
        main.findViewById(R.id.action_verifica).performClick();
        Intent intent = Prove.prossimaAttivita(10000);
        return Robolectric.buildActivity(ConfigurazioneFirmaRemota.class, intent).setup().get();
    }

    private static VerificaFragment schermata(ConfigurazioneFirmaRemota attivita) {
        Telefono.attendi(() -> attivita.getSupportFragmentManager().findFragmentById(R.id.pref_content) != null, 10000);
        return (VerificaFragment) attivita.getSupportFragmentManager().findFragmentById(R.id.pref_content);
    }

    @Test
    public void firmaETsdVerificateDopoLaLicenza() throws Exception {
        Cades cades = new Cades(chiavi);
        VerificaFragment firma = schermata(verifica(Prove.scaricato("nota.txt.p7m", cades.firma("nota".getBytes("UTF-8"), rossi, true, false))));
        assertTrue(Prove.messaggioAvviso().startsWith("Licenza non valida"));
        Prove.dopoLaLicenza(firma, "startSignatureVerification", false);
        assertEquals(Collections.singletonList("Mario Rossi OK"), VerificaRemotaTest.attendiRighe(firma, 1));

        VerificaFragment tsd = schermata(verifica(Prove.scaricato("atto.txt.tsd", new Marche(chiavi).tsd("atto".getBytes("UTF-8")))));
        Prove.dopoLaLicenza(tsd, "startTimestampDataVerification");
        assertEquals(Collections.singletonList("Lorbetra TSA OK"), VerificaRemotaTest.attendiRighe(tsd, 1));
    }

    @Test
    public void tsrConIlSuoOriginaleESenzaOriginale() throws Exception {
        byte[] atto = "atto da marcare".getBytes("UTF-8");
        verifica(Prove.scaricato("orfano.txt.tst", new Marche(chiavi).tst(atto)));
        assertEquals(context().getString(R.string.FileDiOrigineNonTrovato), Prove.messaggioAvviso());

        File originale = Prove.scaricato("atto.txt", atto);
        ConfigurazioneFirmaRemota attivita = verifica(originale, Prove.scaricato("atto.txt.tsr", new Marche(chiavi).tsr(atto)));
        VerificaFragment tsr = schermata(attivita);
        assertEquals(originale.getAbsolutePath(), attivita.getIntent().getStringExtra("fileDiOrigine"));
        Prove.dopoLaLicenza(tsr, "startTimestampTokenVerification");
        assertEquals(Collections.singletonList("Lorbetra TSA OK"), VerificaRemotaTest.attendiRighe(tsr, 1));

        // a copy signed earlier under the same name: two originals, the user picks one
        File copia = Prove.scaricato("copia/nota.txt", atto);
        Documento firmato = new Documento();
        firmato.setNameDocument("nota.txt");
        firmato.setPathDocument(copia.getAbsolutePath());
        firmato.setFirmato(true);
        firmato.setUserId(MainActivity.utenteLoggato.getId());
        new com.lorbetra.esignapp.database.DatabaseHelper(context()).insertDocument(firmato);
        ConfigurazioneFirmaRemota conScelta = verifica(Prove.scaricato("nota.txt", atto), Prove.scaricato("nota.txt.tsr", new Marche(chiavi).tsr(atto)));
        android.app.AlertDialog scelta = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.fileOrigineTrovati), shadowOf(scelta).getTitle().toString());
        org.robolectric.shadows.ShadowAlertDialog.reset();
        scelta.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context().getString(R.string.NonHaiSelezionatoAlcunFile), Prove.messaggioAvviso());
        android.support.v7.widget.RecyclerView originali = (android.support.v7.widget.RecyclerView) scelta.findViewById(R.id.list_error);
        originali.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        originali.layout(0, 0, 600, 800);
        assertEquals(2, originali.getAdapter().getItemCount());
        originali.findViewHolderForAdapterPosition(1).itemView.performClick();
        scelta.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        schermata(conScelta);
        assertEquals(copia.getAbsolutePath(), conScelta.getIntent().getStringExtra("fileDiOrigine"));
    }
}
