/*
 * Checks under Robolectric that building the home activity immediately asks to start the login
 * activity. It does not extend the shared test base, so no local server runs and no preferences
 * are written first.
 */
package br.com.cyrivel.ipontomobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void primeiroAcessoAbreOLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Reads the intent that Home passed to startActivity during setup; if Home started nothing
        // this is null, and the next line throws instead of failing the assertion.
        Intent proxima = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), proxima.getComponent().getClassName());
    }
}
