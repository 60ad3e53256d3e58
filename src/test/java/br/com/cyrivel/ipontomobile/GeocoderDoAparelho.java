package br.com.cyrivel.ipontomobile;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * O Geocoder do aparelho de teste: todo Geocoder criado pelo app devolve o endereço definido aqui.
 */
@Implements(Geocoder.class)
public class GeocoderDoAparelho {

    public static final List<Address> enderecos = new ArrayList<>();

    /** Um endereço em São Paulo, como o Geocoder o descreve. */
    public static void emSaoPaulo() {
        enderecos.clear();
        Address endereco = new Address(new Locale("pt", "BR"));
        endereco.setAddressLine(0, "Praça da Sé, São Paulo - SP");
        endereco.setAdminArea("São Paulo");
        endereco.setSubAdminArea("São Paulo");
        enderecos.add(endereco);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(enderecos);
    }
}
