/*
 * Runs a Wi-Fi setup flow for a device: it asks the view model for a network scan, shows the
 * networks found in a ChooseWifiFragment, and sends the network the user picks, with its key, back
 * through the view model. Control moves through LiveData observers: a successful scan status
 * subscribes to the scan result, whose networks build the fragment, and the fragment's password
 * callback starts configuration, whose status drives toasts and a closing dialog. An MQTT
 * configurator flag marks the process active from onCreate until onDestroy, and the activity
 * result tells the caller whether configuration succeeded.
 */
package dm.beyond.beyondapp.fragments.configurations

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import dm.beyond.beyondapp.R
import dm.beyond.beyondapp.deviceapi.Network
import dm.beyond.beyondapp.deviceapi.ScanResponse
import dm.beyond.beyondapp.requests.RequestStatus
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator
import dm.beyond.beyondapp.viewmodel.WifiConfigViewModel

class MiniWifiConfigActivity : AppCompatActivity(), ChooseWifiFragment.ChooseWifiFragmentListener {
    private val TAG = "ConfigWifiActivity"
    private lateinit var oneAddress: String
    private lateinit var progressImage: ImageView
    private lateinit var viewModel: WifiConfigViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_wifi)
        // The elvis branch runs only when the intent is null, logging and finishing with
        // RESULT_CANCELED.
        intent?: Log.d(TAG, "No extra received, finishing activity")
            .also { finishProcess(Activity.RESULT_CANCELED) }
        // Must be set before initViewModel, which takes substring(0, 5) and so throws if the
        // address has fewer than five characters.
        this.oneAddress = intent.getStringExtra("device-buic-extra")!!
        bindViewItems()
        initViewModel()

        val mqttManager: MqttClientConfigurator = MqttClientConfigurator.getInstance()
        mqttManager.setWifiConfigProcessActive(true)
    }

    override fun onResume() {
        super.onResume()
        startScan()
    }

    private fun startScan() {
        // LiveData ignores a second registration of the same observer for the same owner, so
        // repeated calls from onResume and refreshWifiList only add a new scan.
        viewModel.getScanStatus().observe(this, scanStatusObserver)
        viewModel.startScan()
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(WifiConfigViewModel::class.java)
        // The view model is initialised with the first five characters of the device address
        val deviceHash = this.oneAddress.substring(
            0,
            5)
        viewModel.init(deviceHash, this)
    }

    private fun bindViewItems() {
        this.progressImage = findViewById<ImageView>(R.id.register_wifi_progress_image)!!
        this.progressImage.setImageResource(R.drawable.register_wifi_phone_to_one_loading)
        findViewById<TextView>(R.id.register_wifi_status_text)!!.text =
            this.getString(R.string.config_wifi_title_master)
    }

    private fun startConfig(choosedNetwork: Network) {
        // Network.isValid needs non-empty SSID and encryption; otherwise a toast is shown and
        // nothing is sent to the view model.
        if(!choosedNetwork.isValid()) {
            Toast.makeText(this,
                this.getString(R.string.config_wifi_invalid_network),
                Toast.LENGTH_SHORT)
                    .show()
            return
        }
        progressImage.setImageResource(R.drawable.register_wifi_phone_to_wifi_loading)
        viewModel.startConfig(choosedNetwork)
        viewModel.getAddNetworkStatus().observe(this, addNetworkObserver)
    }

    /**
     * Builds three index-aligned lists for the fragment; for networks A (WPA) and B (open) this
     * gives [A, B], one identical icon value per entry, and [WPA, open].
     */
    private fun updateNetworks(scan: Array<Network>) {
        val ssidList = ArrayList<String>(scan.size)
        scan.forEach { ssidList.add(it.ssid) }
        val iconsList = ArrayList<Int>(scan.size)
        scan.forEach{ iconsList.add(3) }
        val encryption = ArrayList<String>(scan.size)
        scan.forEach { encryption.add(it.encryption) }

        val fragment = ChooseWifiFragment.newInstance(
            ssidList,
            iconsList,
            encryption)
        // A new scan's list replaces the one shown. commit throws IllegalStateException once the
        // activity has saved its state; the exception is swallowed, so the list is then simply not
        // shown.
        try {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.register_wifi_view_content,
                    fragment,
                    "ChooseWifiFragment")
                .commit()
        } catch (e: IllegalStateException) {
            // Ignored
        }
    }

    override fun onWifiPasswordSet(ssid: String, encryption: String, key: String) {
        // Assumes the fragment added by updateNetworks is still attached under this tag; the cast
        // fails otherwise.
        val fragment = supportFragmentManager
                .findFragmentByTag("ChooseWifiFragment") as ChooseWifiFragment
        supportFragmentManager
            .beginTransaction()
            .remove(fragment)
            .commit()

        val image = findViewById<View>(R.id.register_wifi_progress_image) as ImageView
        image.setImageResource(R.drawable.register_wifi_phone_to_one_loading)

        // Built from the fragment's values; rssi stays uninitialised and must not be read.
        var network = Network(ssid, encryption)
        network.key = key

        startConfig(network)
    }

    override fun refreshWifiList() {
        startScan()
    }

    private val scanStatusObserver: Observer<RequestStatus> = object : Observer<RequestStatus> {
        override fun onChanged(t: RequestStatus?) {
            t?: return
            when(t.state) {
                RequestStatus.State.LOADING -> onScanLoading()
                RequestStatus.State.FAILURE -> onScanFailure(t.error)
                RequestStatus.State.SUCCESS -> onScanSuccess()
            }
        }
    }

    private val oneMessageObserver: Observer<ScanResponse> = object : Observer<ScanResponse> {
        override fun onChanged(t: ScanResponse?) {
            t?: return
            Log.d(TAG,"One Message received: " + t.toString())
            updateNetworks(t.result)
        }
    }

    /**
     * A null error yields an empty toast; a scan failure ends the activity with RESULT_CANCELED.
     */
    private fun onScanFailure(error: RequestStatus.Error?) {
        Toast.makeText(
            this,
            error?.getMessage(this) ?: "",
            Toast.LENGTH_LONG)
                .show()
        finishProcess(Activity.RESULT_CANCELED)
    }

    private fun onScanLoading() {
    }

    private fun onScanSuccess() {
        // The !! requires the view model to expose oneMessage by the time a scan succeeds.
        viewModel.getOneMessage()!!.observe(this, oneMessageObserver)
    }

    private val addNetworkObserver: Observer<RequestStatus> = object : Observer<RequestStatus> {
        override fun onChanged(t: RequestStatus?) {
            t?: return
            when(t.state) {
                RequestStatus.State.LOADING -> onAddNetworkLoading()
                RequestStatus.State.FAILURE -> onAddNetworkFailure(t.error)
                RequestStatus.State.SUCCESS -> onAddNetworkSuccess()
            }
        }
    }

    private fun onAddNetworkLoading() {
        Toast.makeText(
            this,
            this.getString(R.string.config_wifi_cofiguring_device),
            Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Unlike a scan failure, this only shows the message and leaves the activity open.
     */
    private fun onAddNetworkFailure(error: RequestStatus.Error?) {
        Toast.makeText(
            this,
            error?.getMessage(this) ?: "",
            Toast.LENGTH_LONG)
                .show()

    }

    /**
     * Only the positive button finishes the activity, with RESULT_OK.
     */
    private fun onAddNetworkSuccess() {
        MaterialDialog.Builder(this)
            .title(R.string.config_wifi_success_title)
            .neutralText(R.string.config_wifi_success)
            .positiveText("Ok")
            .onPositive(object: MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    finishProcess(Activity.RESULT_OK)
                }
            })
            .show()
    }

    private fun finishProcess(result: Int) {
        // The result must be set before finish so the calling activity receives it.
        setResult(result)
        finish()
    }

    /**
     * Releases the view model and clears the MQTT flag set in onCreate.
     */
    override fun onDestroy() {
        viewModel.finish(this)
        MqttClientConfigurator.getInstance()?.setWifiConfigProcessActive(false)
        super.onDestroy()
    }
}
