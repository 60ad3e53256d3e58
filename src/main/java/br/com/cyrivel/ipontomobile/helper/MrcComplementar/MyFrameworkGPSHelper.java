/*
 * Provides GPS-only location updates for the complementary mark activity. instanciaLocationManager
 * stores a LocationManager and a listener on the activity. configuraComecaColeta registers that
 * listener for GPS fixes every 2000 ms or 3 m and resets the activity's jaParou and pegouEndereco
 * flags. myRemoveUpdates unregisters it. instanciaLocationManager must run first, because
 * configuraComecaColeta dereferences the activity's locationManager.
 */
package br.com.cyrivel.ipontomobile.helper.MrcComplementar;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;

public class MyFrameworkGPSHelper extends BaseActivity {

    private final Context mContext;
    private final MrcComplementarActivity mActivity;
    private Location bestLocation;
    /**
     * Sentinel accuracy, so the first imprecise fix of a round that is below it becomes the best
     * one.
     */
    private final float LAST_LOCATION = 999999;
    private final double ACCURACY_MAX = 30.0;
    private final int QTD_MAX = 3;
    private int cont = 1;
    private float ultLoc = LAST_LOCATION;

    public MyFrameworkGPSHelper(MrcComplementarActivity activity, Context context) {
        mContext = context;
        mActivity = activity;
    }

    public void instanciaLocationManager(){
        app.myPrintLog("minha", getClass().getSimpleName(), "instanciaLocationManager", null, true, mContext, false);
        //Atribui a instância de LocationManager da activity
        mActivity.locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        //Cria a location listener
        mActivity.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix of 30 m or better goes straight to the activity and leaves the counter
                // untouched.
                if(location.getAccuracy() <= ACCURACY_MAX){//Permite no máximo ACCURACY_MAX metros do PNT real
                    mActivity.preencheCamposComCoordenadas(location);
                }else{
                    // Calls with cont 1 to 3 only keep the lowest-accuracy fix. The fourth
                    // imprecise fix is not compared; it delivers the kept one. Example: accuracies
                    // 50, 40, 45, then 60 deliver the 40 m fix.
                    if(cont <= QTD_MAX){
                        if(location.getAccuracy() < ultLoc){
                            ultLoc = location.getAccuracy();
                            bestLocation = location;
                        }
                        cont++;
                    }else {
                        mActivity.preencheCamposComCoordenadas(bestLocation);
                        // Resets the counter, sentinel and kept fix so the next round starts
                        // empty.
                        cont = 1;
                        ultLoc = LAST_LOCATION;
                        bestLocation = null;
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        };
    }

    public void configuraComecaColeta(){
        app.myPrintLog("minha", getClass().getSimpleName(), "configuraComecaColeta", null, true, mContext, false);
        //Chama método que inicia as atualizações de Locations
        mActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3.0F, mActivity.locationListener);
        mActivity.jaParou = false;
        mActivity.pegouEndereco = false;
    }

    public void myRemoveUpdates(){
        app.myPrintLog("minha", getClass().getSimpleName(), "myRemoveUpdates", null, true, mContext, false);
        // Guarded because locationManager is only set by instanciaLocationManager.
        if(mActivity.locationManager != null){
            mActivity.locationManager.removeUpdates(mActivity.locationListener);
        }
    }
}
