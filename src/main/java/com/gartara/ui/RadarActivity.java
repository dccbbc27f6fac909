/*
 * Driver home screen. On a fresh start it either sends a driver who is mid-race to MapRace and
 * closes itself, or runs the home setup: it binds itself to the application object, checks
 * location and account permissions, marks the driver available, prepares the radar, opens an
 * online session when the network is up and shows StatusFragment. Driver init and location
 * tracking start right away only if the permissions are already held. Otherwise
 * checkAndRequestPermissions sends a request, and onRequestPermissionsResult starts both once
 * every permission comes back granted. A denial leads either to a settings hint or to a dialog
 * whose OK button sends the request again, so the two methods can cycle until the user grants or
 * gives up.
 */
package com.gartara.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home activity view for driver
 *
 */
public class RadarActivity extends MasterActivity {
    //indetify permission request
    private final int permissionsRequestCode = 100;
    private String tag = "RadarActivity";
    private final static String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.GET_ACCOUNTS //read user account
    };
    private final static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private final int maxAttempts = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout and before the in-race check, so it is
        // active on both branches below.
        Fabric.with(this, new Crashlytics());

        setLayout(R.layout.radar_activity);

        // A driver already in a race skips the home setup entirely. MapRace opens with
        // keyMeetingRequest set to true and this activity finishes, so going back from MapRace
        // does not land here.
        if (getMotaxisApplication().getPreferences().isInRace()) {
            //redirect the driver to the MapRace
            Intent intent = new Intent(this, MapRace.class);
            intent.putExtra(AppConstants.keyMeetingRequest, true);
            startActivity(intent);
            finish();
        } else {
            // Setup runs only on a fresh creation. After a recreation from saved state, none of
            // the binding, permission, availability or session calls are repeated and the fragment
            // is not replaced again.
            if (savedInstanceState == null) {
                //check for valid driver

                warnIfInstallationInvalid();
                getMotaxisApplication().bindActivity(this);

                // True only when nothing had to be requested. On false, the same two calls are
                // made later from onRequestPermissionsResult, once every requested permission is
                // granted.
                if (checkAndRequestPermissions()) {
                    //proceed initiate app
                    getMotaxisApplication().initDriver();
                    getMotaxisApplication().startLocationTracking();
                }

                // These run whether or not permissions are held, so the driver is marked available
                // and the radar prepared even while a permission request is still pending.
                getMotaxisApplication().setAvailable(true);
                getMotaxisApplication().prepareRadar();

                // Without a connection no online session is started, and nothing here tries again
                // later.
                if (getMotaxisApplication().isNetworkConnecting()) {
                    getMotaxisApplication().startOnlineSession(this);
                }


                //load the status fragment
                replaceFragment(new StatusFragment());


            }
        }
    }

    /**
     * Only shows a dialog when the stored preference flags the installation. It then returns
     * normally, so onCreate carries on with binding and permission checks whether or not the
     * dialog appears.
     */
    public void warnIfInstallationInvalid() {
        if (motaxisApp.getPreferences().isInstallationInvalid()) {
            AppHelper.showFatalDialog(this, "Instalação não é válida", "Parece que você está usando o aplicativo em outro celular. Só é permitido usar o aplicativo em um único celular. Caso você queira definir novamente esse celular como o principal, você precisará desinstalar e instalar o aplicativo novamente");
        }
    }

    /**
     * Not calling super keeps the back key from finishing this activity.
     */
    @Override
    public void onBackPressed() {
        //DO nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getSelectedMenuId() {
        return R.id.btHome;
    }

    /**
     * Results for any other request code are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case permissionsRequestCode: {
                //ResultMap means key:values = <status_permission_name,permission_status>.
                Map<String, Integer> ResultMap = new HashMap<>();
                // Every permission starts as granted because checkAndRequestPermissions leaves
                // already granted ones out of the request. For example, if only GET_ACCOUNTS was
                // asked for, both location entries keep this default and the outcome rests on
                // GET_ACCOUNTS alone.
                ResultMap.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                ResultMap.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                ResultMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // An empty grantResults means the request was interrupted before the user
                // answered. Then nothing is started and no message is shown.
                if (grantResults.length > 0) {
                    // permissions and grantResults are parallel arrays of equal length, so index i
                    // pairs a name with its result and overwrites that name's default.
                    for (int i = 0; i < permissions.length; i++) {
                        ResultMap.put(permissions[i], grantResults[i]);
                    }

                    //handle response from permissions request
                    if (ResultMap.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                            && ResultMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ResultMap.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Log.d(tag, "acconunt & location services permission granted");
                        //start location tracking
                        getMotaxisApplication().startLocationTracking();

                        //Init the application to the driver
                        getMotaxisApplication().initDriver();

                    } else {
                        Log.d(tag, "Some permissions are not granted ask again ");
                        // permissions denied permanently, tell the user to enable them in the app settings
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && ! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                            Toast.makeText(getBaseContext(), "Para ativar as permissões você precisará ir em " +
                                    "configurações do aplicativo depois.", Toast.LENGTH_LONG).show();
                        }else{
                            // At least one denied permission can still be asked for. OK re-runs
                            // checkAndRequestPermissions, which asks only for what is still
                            // missing. Cancel shows a warning toast and leaves tracking and driver
                            // init unstarted.
                            showPermissionDialog("Para um bom funcionamento do " +
                                            "aplicativo é necessário ativar as permissões " +
                                            "ao GPS e da conexão da conta do seu smartphone " +
                                            "com o nosso servidor de mensagens instantâneas.",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both buttons share this one listener, so the button
                                            // constant in which tells them apart.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    //proceed asking for permission again
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // proceed to disable all functions due permission issues
                                                    Toast.makeText(getBaseContext(), "Sem as permissões o aplicativo não irá funcionar de forma correta", Toast.LENGTH_LONG).show();
                                                    break;
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Check the permissions are already allowed and if not try to call a dialog for the user
     * to allow the permission again
     *
     * @return true if the permissions allowed properly and false if not
     */
    private boolean checkAndRequestPermissions() {
        // Only FINE location and account access are checked. COARSE is never checked on its own
        // but is requested together with FINE whenever FINE is missing. Example: FINE granted and
        // accounts denied gives a request for GET_ACCOUNTS only.
        int permission_accountAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int permission_FineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        //List of not allowed permissions
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permission_FineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permission_accountAccess != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
        }

        // False means a request was sent, and its answer arrives later in
        // onRequestPermissionsResult under permissionsRequestCode. True means nothing was missing.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    permissionsRequestCode);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Create permission dialogs
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        // The caller's listener handles both OK and Cancel and tells them apart by the button
        // constant it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }
}
