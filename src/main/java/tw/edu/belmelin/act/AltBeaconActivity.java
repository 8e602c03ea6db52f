/*
 * Monitors two fixed iBeacon regions while the screen is in the foreground. Each onResume runs
 * checkBluetooth, which binds to BeaconManager. If beacon support is available and Bluetooth is
 * on, it calls connectToService, which clears old regions, adds an iBeacon parser, registers a
 * fresh MonitorNotifier and starts monitoring. onPause unbinds; onDestroy also stops every
 * monitored region and removes the notifier. Region events are logged, and leaving a region
 * removes its unique id from classRoomList.
 */
package tw.edu.belmelin.act;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import tw.edu.belmelin.vo.ConfigData;

public class AltBeaconActivity extends BasicActivity implements BeaconConsumer {
    private static final String TAG = "AltBeaconActivity";

    private ConfigData configData;
    private MyApplication globalVariable;

    private BeaconManager beaconManager;

    private ArrayList<HashMap<String,String>> beaconClassRoomDataList;
    private ArrayList<HashMap<String,String>> beaconClassDataList;
    private ArrayList<String> classRoomList = new ArrayList<String>();
    private ArrayList<String> classList = new ArrayList<String>();

    private ArrayList<HashMap<String,String>> classDataList;
    private ArrayList<HashMap<String,String>> tblClassDataList;
    private double pingTimeThreshold = 30.0;
    private ScheduledExecutorService schedulerPing;

    private ArrayList<Region> regionList = new ArrayList<Region>();
    private MonitorNotifier monitorNotifier;

    /**
     * The English locale picks the en layout; any other locale picks the tw layout.
     */
    @Override
    protected int getLayoutId() {
        if(currentLocale.equals("en")){
            return R.layout.mykmu_page_en;
        }else{
            return R.layout.mykmu_page_tw;
        }
    }

    public boolean isFunctionButtonExist() {
        return true;
    }

    protected boolean isUseCustomTitleBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        globalVariable = ((MyApplication) getApplication());

        display = getWindowManager().getDefaultDisplay();

        setTitle(getResources().getString(R.string.icon_title_myKMU));

        classList = new ArrayList<String>();

        Log.d(TAG, "onCreate End");
    }

    /**
     * beaconManager is assigned and bound before either early return, so onPause and onDestroy
     * find it non-null and unbind it. If checkAvailability is false, or Bluetooth is off (a
     * centered toast says so), no regions are monitored and configData is not loaded.
     */
    public void checkBluetooth(){
        Log.d(TAG, "checkBluetooth start ");
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);
        if(!beaconManager.checkAvailability()){
            return;
        }
        if(!isBluetoothEnabled()){
            Log.d(TAG, "Bluetooth is not enabled");
            Toast toast =  Toast.makeText(AltBeaconActivity.this, "藍牙未開啟", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        configData = ConfigData.getInstance(AltBeaconActivity.this);

        connectToService();
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // A device without Bluetooth gives a null adapter, which is reported as not enabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void connectToService(){
        Log.d(TAG, "connectToService start ");
        // Stopping every region already monitored keeps repeated onResume calls from piling up
        // monitored regions.
        for (Region region : beaconManager.getMonitoredRegions()) {
            beaconManager.stopMonitoring(region);
        }

        Log.d(TAG,"getMonitoredRegions 1 is "+ beaconManager.getMonitoredRegions().size());

        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // The previous notifier is removed before a new one is created, so each resume leaves one
        // notifier of this screen registered.
        beaconManager.removeMonitorNotifier(monitorNotifier);
        monitorNotifier = new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.d(TAG, "I detected a beacon in the region with  getUniqueId " + region.getUniqueId() + " and  id1: "
                        + region.getId1() + " and  id2: " + region.getId2() + " and  id3: " + region.getId3());
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "I no longer see an beacon");
                classRoomList.remove(region.getUniqueId());
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {
            }
        };
        beaconManager.addMonitorNotifier(monitorNotifier);

        // Both regions share the same first identifier and differ in the second and third. The
        // first string is the unique id that didExitRegion removes from classRoomList.
        beaconManager.startMonitoring(new Region("A3-51577-15388", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"),
                Identifier.parse("51577"),Identifier.parse("15388")));
        beaconManager.startMonitoring(new Region("AA-26592-34570", Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"),
                Identifier.parse("26592"),Identifier.parse("34570")));
        Log.d(TAG, "getMonitoredRegions is "+ beaconManager.getMonitoredRegions().size()+" regionList size is "+regionList.size());
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        checkBluetooth();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // This unbind pairs with the bind that checkBluetooth performs on every resume.
        if (beaconManager != null) {
            Log.d(TAG, "onPause unbind");
            beaconManager.unbind(AltBeaconActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
        if (beaconManager != null) {
            Log.d(TAG, "onDestroy unbind");
            // Monitoring is stopped and the notifier removed before the final unbind, so the
            // manager keeps no regions or callbacks from this screen.
            for (Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoring(region);
            }
            beaconManager.removeMonitorNotifier(monitorNotifier);
            beaconManager.unbind(AltBeaconActivity.this);
        }
    }
}
