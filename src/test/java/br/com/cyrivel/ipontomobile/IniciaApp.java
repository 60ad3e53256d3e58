package br.com.cyrivel.ipontomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Início do app no Robolectric (README): abre a activity de entrada do manifesto num aparelho novo,
 * com o servidor da empresa no ar, segue para o login e abre o diálogo do servidor pelo logo.
 * Grava cada tela em target/ e imprime os seus textos.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciaApp extends AppTeste {

    @Test
    public void inicia() throws Exception {
        System.out.println("Servidor da empresa em 127.0.0.1:" + servidor.porta());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent login = shadowOf(home).getNextStartedActivity();
        Activity tela = Robolectric.buildActivity(Class.forName(login.getComponent().getClassName()).asSubclass(Activity.class), login).setup().get();
        mostra("login", tela.getWindow().getDecorView());

        tela.findViewById(R.id.login_img_logo).performLongClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        mostra("login_servidor", dialogo.getWindow().getDecorView());
    }

    private static void mostra(String nome, View view) throws Exception {
        espera(() -> view.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File arquivo = new File("target", nome + ".png");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("== " + arquivo + "\n" + textos(view));
    }
}
