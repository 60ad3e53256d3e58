package br.com.cyrivel.ipontomobile.helper.MrcComplementar;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Uses Google Play services' fused location. On a failed check, a failed or suspended connection,
 * or a 20 s timeout, it hands collection over to MyFrameworkGPSHelper.
 */
public class MyGoogleAPIHelper extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks,LocationListener{

    private final Context mContext;
    private final MrcComplementarActivity mActivity;
    /**
     * Milliseconds the SUCCESS path waits before falling back to GPS only.
     */
    private final long TIME_DELAY = 20000;
    private final float LAST_LOCATION = 999999;

    private final String FALHA_GERAL = "Falha ao conectar com Google API!\nTentaremos utilizando apenas o GPS.";
    private final String FALHA_TIMEOUT = "Timeout de conexão com Google API!\nTentaremos utilizando apenas o GPS.";
    private Location bestLocation;
    private int cont = 1;
    private float ultLoc = LAST_LOCATION;

    public MyGoogleAPIHelper(Context context, MrcComplementarActivity ativity) {
        mContext = context;
        mActivity = ativity;
    }

    public void configuracao(){
        app.myPrintLog("minha", getClass().getSimpleName(), "configuracao", null, true, mContext, false);
        //Configura o Google API Client
        mActivity.googleApiClient = new GoogleApiClient.Builder(mContext)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

        //Instancia objeto que irá conter as configurações da requisição
        mActivity.locationRequest = LocationRequest.create();

        //Seta o intervalo desejado entre as atualizações de Location
        mActivity.locationRequest.setInterval(2000L);

        //Seta o menor intervalo aceito entre as atualizações de Location
        mActivity.locationRequest.setFastestInterval(2000L);

        //Seta a precisão requerida para as atualizações
        mActivity.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        checkForLocationRequestSetting(mActivity.locationRequest);
    }

    /**
     * Verifica se as configurações de localização do dispositivo atendem à requisição
     *
     * @param request request do tipo LocationRequest
     */
    private void checkForLocationRequestSetting(LocationRequest request) {
        try {
            app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting", null, true, mContext, false);
            //Cria um builder que irá configurar as configurações de requisição
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

            //Recebe as configurações no builder e fica aguardando o retorno
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mActivity.googleApiClient, builder.build());

            //Define um callback para ser chamado após o resultado das configurações
            result.setResultCallback(locationSettingsResult -> {
                //Indica o status da requisição das locations
                final Status status = locationSettingsResult.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                    /*
                    * Caso seja bem sucedida, agenda um timeout que recorre
                    * apenas ao GPS se a Google API demorar a responder.
                    */
                        app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting :: SUCCESS", null, true, mContext, false);
                        // The null check keeps a repeated SUCCESS from scheduling a second
                        // timeout. myRemoveLocationUpdates clears these fields, so a later session
                        // can schedule again. Handler() binds to the looper of the thread running
                        // this callback.
                        if(mActivity.handlerDemoraGoogleAPI == null) {
                            mActivity.handlerDemoraGoogleAPI = new Handler();
                            mActivity.runnableDemoraGoogleAPI  = () -> {
                                app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting :: EXECUTANDO handlerDemoraGoogleAPI", null, true, mContext, false);
                                falhouGoogleAPI("runnableDemoraGoogleAPI", FALHA_TIMEOUT);
                            };
                            app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting :: ATIVANDO handlerDemoraGoogleAPI", null, true, mContext, false);
                            mActivity.handlerDemoraGoogleAPI.postDelayed(mActivity.runnableDemoraGoogleAPI, TIME_DELAY);
                        }
                        break;
                    // The user's choice comes back to the activity under REQUEST_CHECK_SETTINGS,
                    // not to this class.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    /*
                    * Caso a resolução não tenha sido bem sucedida, chama uma
                    * Intent para que o usuário resolva a situação. A
                    * resolução deverá habilitar o GPS.
                    */
                        app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting :: RESOLUTION_REQUIRED", null, true, mContext, false);
                        try {
                            status.startResolutionForResult(mActivity, mActivity.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignored) { }
                        break;
                    // Any other status falls back to GPS, with the status name logged as the
                    // origin.
                    default:
                        falhouGoogleAPI(LocationSettingsStatusCodes.getStatusCodeString(status.getStatusCode()), FALHA_GERAL);
                        break;
                }
            });
        }catch(Exception ex){
            // Exceptions while building or sending the check are only logged; no fallback starts
            // from here.
            app.myPrintLog("minha", getClass().getSimpleName(), "checkForLocationRequestSetting", ex.getMessage(), true, mContext, false);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // limpaCampos runs before updates are requested. jaParou and pegouEndereco are cleared
        // only once requestLocationUpdates returns. A SecurityException, thrown when location
        // permission is missing, is logged and leaves the flags unchanged.
        try{
            //Requisita atualizações passando a interface de callback
            mActivity.limpaCampos();
            app.myPrintLog("minha", getClass().getSimpleName(), "onConnected", null, true, mContext, false);
            LocationServices.FusedLocationApi.requestLocationUpdates(mActivity.googleApiClient, mActivity.locationRequest, this);
            mActivity.jaParou = false;
            mActivity.pegouEndereco = false;
        }catch (SecurityException ex){
            app.myPrintLog("minha", getClass().getSimpleName(), "onConnected", ex.getMessage(), true, mContext, false);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Same rule as MyFrameworkGPSHelper, with 30.0 and 3 written as literals, so a change to
        // either limit must be made in both classes.
        if (location.getAccuracy() <= 30.0) {//Permite no máximo 30 metros do PNT real
            mActivity.preencheCamposComCoordenadas(location);
        } else {
            // E.g. poor fixes of 80, 60 and 70 m bring cont to 4 with bestLocation at the 60 m
            // fix. The next poor fix delivers the 60 m fix and is discarded.
            if (cont <= 3) {
                if (location.getAccuracy() < ultLoc) {
                    ultLoc = location.getAccuracy();
                    bestLocation = location;
                }
                cont++;
            } else {
                mActivity.preencheCamposComCoordenadas(bestLocation);
                cont = 1;
                ultLoc = LAST_LOCATION;
                bestLocation = null;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        app.myPrintLog("minha", getClass().getSimpleName(), "onConnectionSuspended :: " + i, null, true, mContext, false);
        // Suspension falls back to GPS rather than reconnecting.
        falhouGoogleAPI("onConnectionSuspended", FALHA_GERAL);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        app.myPrintLog("minha", getClass().getSimpleName(), "nConnectionFailed :: " + connectionResult.getErrorMessage() + ", " + connectionResult.getErrorCode(), null, true, mContext, false);
        falhouGoogleAPI("onConnectionFailed", FALHA_GERAL);
    }

    /**
     * Stops fused updates and the timeout first. Then it creates the GPS helper and builds its
     * listener before startLocationUpdates runs. An exception midway is only logged and leaves the
     * switch partly done.
     */
    private void falhouGoogleAPI(String origem, String msg){
        try{
            app.myPrintLog("minha", getClass().getSimpleName(), "falhouGoogleAPI :: "+origem, null, true, mContext, false);
            exibeToast(msg, mContext);
            myRemoveLocationUpdates();
            mActivity.myFrameworkGPSHelper = new MyFrameworkGPSHelper(mActivity, mContext);
            mActivity.myFrameworkGPSHelper.instanciaLocationManager();
            mActivity.startLocationUpdates();
        }catch(Exception ex){
            app.myPrintLog("minha", getClass().getSimpleName(), "falhouGoogleAPI", ex.getMessage(), true, mContext, false);
        }
    }

    public void myRemoveLocationUpdates(){
        // The timeout is removed even when the client never connected, so a failed or suspended
        // connection does not switch to GPS a second time.
        if(mActivity.handlerDemoraGoogleAPI != null){
            mActivity.handlerDemoraGoogleAPI.removeCallbacks(mActivity.runnableDemoraGoogleAPI);
            // Clearing the handler lets the check in the SUCCESS branch schedule a new
            // timeout.
            mActivity.handlerDemoraGoogleAPI = null;
            mActivity.runnableDemoraGoogleAPI = null;
        }
        // Updates are removed only when the client is connected. Otherwise the activity's
        // references stay as they are.
        if(mActivity.googleApiClient != null && mActivity.googleApiClient.isConnected()) {
            try {
                app.myPrintLog("minha", getClass().getSimpleName(), "myRemoveLocationUpdates", null, true, mContext, false);
                LocationServices.FusedLocationApi.removeLocationUpdates(mActivity.googleApiClient, this);
                mActivity.googleApiClient.disconnect();
                // Drops the activity's reference to this helper; the client is disconnected before
                // its field is cleared.
                mActivity.myGoogleAPIHelper = null;
                mActivity.googleApiClient = null;
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "myRemoveLocationUpdates", ex.getMessage(), true, mContext, false);
            }
        }
    }
}
