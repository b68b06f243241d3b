package com.example.tvmon.ui.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.settings.ClearCacheTask
import app.settings.DownloadUpdateTask
import app.settings.LoadLatestVersionTask
import app.settings.UpdateCheckTask
import app.tasks.BaseActivity
import app.update.UpdateInfo
import com.example.tvmon.R
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import repository.ContentRepository

class SettingsActivity : BaseActivity() {

    val lazyRepo: Lazy<ContentRepository> = inject()
    var latestVersion: UpdateInfo? = null
    lateinit var tvLatestVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_current_version).text = "현재 버전: v$versionName"
        tvLatestVersion = findViewById(R.id.tv_latest_version)

        findViewById<TextView>(R.id.btn_clear_cache).setOnClickListener {
            lifecycleScope.launch { ClearCacheTask(this@SettingsActivity) }
        }
        findViewById<TextView>(R.id.btn_check_update).setOnClickListener {
            lifecycleScope.launch { UpdateCheckTask(this@SettingsActivity) }
        }
        lifecycleScope.launch { LoadLatestVersionTask(this@SettingsActivity) }
    }

    companion object {
        /** Offers the update; a forced update offers no way out. */
        fun showUpdateDialog(activity: SettingsActivity, info: UpdateInfo) {
            val builder = AlertDialog.Builder(activity)
                .setTitle("업데이트 v${info.versionName}")
                .setMessage(info.updateMessage)
                .setCancelable(!info.forceUpdate)
                .setPositiveButton("업데이트") { _, _ ->
                    activity.lifecycleScope.launch { DownloadUpdateTask(activity, info) }
                }
            if (!info.forceUpdate) builder.setNegativeButton("나중에", null)
            builder.show()
        }
    }
}
