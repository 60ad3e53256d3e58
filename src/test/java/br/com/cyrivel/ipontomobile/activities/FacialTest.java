/*
 * Robolectric test of the face-check branch of a punch. An account logs in through the real login
 * screen, and Home is then made to launch the face screen, which cannot start its library under
 * the test runtime and finishes. Afterwards a canceled result sent back to Home must delete the
 * photo named by the application's ID_APONTAMENTO and reset MY_RESULT_FACIAL. The same application
 * object carries these values between the screens.
 */
package br.com.cyrivel.ipontomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.models.Seguranca;

import android.widget.EditText;

import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FacialTest extends AppTeste {

    @Test
    public void validacaoFacialTerminaNaRecusaDaLicencaDaBiblioteca() throws Exception {
        // O login e a sincronização passam pelo tracker sem a biblioteca ativa.
        aceitouOsTermos("104");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edt_chaveAcesso)).setText("a1b2c3");
        ((EditText) login.findViewById(R.id.login_act_email)).setText("diego@horizonte.com.br");
        ((EditText) login.findViewById(R.id.login_tie_senha)).setText("Diego!2024");
        // logar takes a null view; espera pumps the main looper while the local server answers,
        // until the login screen finishes. Both face flags on the application must still be false
        // afterwards.
        login.logar(null);
        espera(login::isFinishing);
        assertFalse(app.ativouBiblioteca_FSDK);
        assertFalse(app.carregouTracker_FSDK);
        // With location consent already stored, the first dialog after the tap is the face-consent
        // one, which the positive button accepts.
        Seguranca geo = new Seguranca();
        geo.setCodigo_pedestre("104");
        geo.setGeo("2024-01-10 08:00");
        new SegurancaDAO(app).insere(geo, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<HomeActivity> controle = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controle.get();

        home.findViewById(R.id.home_btn_ponto).performClick();
        tocaNoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new SegurancaDAO(app).concordou("104", CONSENTIMENTO.FACE));
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The camera grant is delivered by hand with request code 20, and only then does Home
        // start the face screen for result.
        home.onRequestPermissionsResult(20, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent pedido = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(FacialActivity.class.getName(), pedido.getComponent().getClassName());
        FacialActivity facial = Robolectric.buildActivity(FacialActivity.class, pedido).setup().get();
        // Under Robolectric the library does not initialize. Building the screen therefore shows
        // this toast, finishes it and leaves 201 in MY_RESULT_FACIAL.
        assertEquals("Falha ao INICIALIZAR biblioteca facial!", ultimoToast());
        assertTrue(facial.isFinishing());
        assertEquals(201, app.MY_RESULT_FACIAL);

        // An empty file is created under the name Home looks for: ID_APONTAMENTO plus .jpg in the
        // app's external pictures folder.
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "facial-1.jpg");
        assertTrue(foto.createNewFile());
        app.ID_APONTAMENTO = "facial-1";
        // The result is delivered between pause and resume, as on a device. After resume the file
        // must be gone and the code back at 0, so a canceled face check leaves neither behind.
        controle.pause();
        shadowOf(home).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        controle.resume();
        assertFalse(foto.exists());
        assertEquals(0, app.MY_RESULT_FACIAL);
    }
}
