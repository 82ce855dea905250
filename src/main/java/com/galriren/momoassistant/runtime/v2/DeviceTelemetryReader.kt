package com.galriren.momoassistant.runtime.v2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import com.galriren.momoassistant.core.version.VersionManager
import org.json.JSONObject

/** Instantané de l'état de l'appareil pour le heartbeat et le bootstrap. Ne lève jamais d'exception. */
class DeviceTelemetryReader(private val context: Context) {

    fun read(): JSONObject {
        val json = JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("appVersion", VersionManager.info.versionName)
            .put("timestamp", System.currentTimeMillis())
        try {
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (battery != null) {
                val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                if (level >= 0 && scale > 0) json.put("batteryPercent", level * 100 / scale)
                json.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
            }
        } catch (e: Exception) {
            json.put("batteryError", e.message)
        }
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            val network = when {
                caps == null -> "NONE"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                else -> "OTHER"
            }
            json.put("network", network)
        } catch (e: Exception) {
            json.put("networkError", e.message)
        }
        return json
    }
}
