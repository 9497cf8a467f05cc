/*
 * The main screen of the app. It takes a typed or shared text, pulls out the first http(s) link
 * and hands it to DownloadService together with the audio checkbox state. It then mirrors
 * DownloadState.flow into the progress bar, status line and download button. On launch it also
 * prepares the yt-dlp engine, refreshes it when the last update is over a day old, and checks for
 * a newer app build that it can download and install. The update and engine paths read
 * DownloadState.flow.value.running so they don't overwrite a running download's status or
 * re-enable its button.
 */
package com.lorronex.reels

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lorronex.reels.databinding.ActivityMainBinding
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything else runs, so handleShare and the collectors can write into
     * the views.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback is empty, so a denial changes nothing in this screen.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // handleShare must come after setContentView because it writes the shared link into
        // urlInput.
        askNotificationPermission()
        handleShare(intent)
        checkForUpdate(manual = false)
        ensureEngineFresh()

        binding.downloadBtn.setOnClickListener {
            val raw = binding.urlInput.text?.toString().orEmpty()
            val url = extractUrl(raw)
            if (url == null) {
                Toast.makeText(this, "Gecerli bir link yapistir", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The field is overwritten with the cleaned link, so the user sees exactly what was
            // sent to the service.
            binding.urlInput.setText(url)
            // Indirmeyi servise ver
            DownloadService.start(this, url, binding.audioCheck.isChecked)
        }

        // Ilerleme/durumu servisten al ve arayuze yansit
        lifecycleScope.launch {
            // Collection runs only while the screen is at least STARTED, stops in the background
            // and starts again on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                DownloadState.flow.collect { s ->
                    binding.progress.isIndeterminate = s.running && s.progress <= 0f
                    if (!binding.progress.isIndeterminate) {
                        // Progress is a 0–1 fraction turned into percent, e.g. 0.42 becomes 42. A
                        // running state with progress 0 shows an indeterminate bar instead.
                        binding.progress.progress = (s.progress * 100).toInt()
                    }
                    binding.status.text = s.message
                    binding.downloadBtn.isEnabled = !s.running
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A share that reaches an already existing activity goes through the same path as one that
        // arrives at launch.
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        // Only plain-text SEND intents are handled; shared text with no link leaves the field as
        // it was.
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val shared = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            extractUrl(shared)?.let { binding.urlInput.setText(it) }
        }
    }

    /** Metinden http(s) baglantisini cikarir (paylasimda baslik da olabiliyor). */
    private fun extractUrl(text: String): String? {
        val m = Regex("""https?://\S+""").find(text) ?: return null
        return m.value.trim().trimEnd('.', ',', ')', ']')
    }

    private fun askNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Each handled item returns true to consume the tap; other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_update -> { updateYtdlp(); true }
        R.id.action_check_update -> { checkForUpdate(manual = true); true }
        R.id.action_ig_login -> {
            startActivity(Intent(this, InstagramLoginActivity::class.java)); true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Yeni surum var mi diye bakar; varsa kurmayi onerir. */
    private fun checkForUpdate(manual: Boolean) {
        // The startup call passes manual=false, so a failed lookup or an up-to-date build stays
        // silent; only the menu action shows those toasts.
        lifecycleScope.launch {
            val info = UpdateManager.fetchLatest()
            if (info == null) {
                if (manual) toast("Güncelleme bilgisi alınamadı")
                return@launch
            }
            if (!UpdateManager.isNewer(info)) {
                if (manual) toast("En güncel sürümdesin (v${BuildConfig.VERSION_NAME})")
                return@launch
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Yeni sürüm: ${info.versionName}")
                .setMessage(info.notes.ifBlank { "Güncellemeyi şimdi indir ve kur?" })
                .setPositiveButton("Güncelle") { _, _ -> startUpdate(info) }
                .setNegativeButton("Sonra", null)
                .show()
        }
    }

    private fun startUpdate(info: UpdateManager.Info) {
        // Bilinmeyen kaynaktan kurulum izni (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            toast("Kurulum için 'bu kaynaktan uygulama yüklemeye izin ver' gerekiyor")
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            return
        }
        lifecycleScope.launch {
            binding.downloadBtn.isEnabled = false
            binding.progress.isIndeterminate = false
            binding.status.text = "Güncelleme indiriliyor…"
            // Any exception from the download becomes null and takes the failure branch below. The
            // progress callback posts to the UI thread, so the views are only touched on the main
            // thread whichever thread reports.
            val apk = runCatching {
                UpdateManager.downloadApk(this@MainActivity, info) { pct ->
                    runOnUiThread {
                        binding.progress.progress = pct
                        binding.status.text = "Güncelleme %$pct"
                    }
                }
            }.getOrNull()
            // The button is re-enabled whether the download succeeded or failed, unless a video
            // download still runs.
            binding.downloadBtn.isEnabled = !DownloadState.flow.value.running
            if (apk != null) {
                binding.status.text = "Kuruluma hazır"
                UpdateManager.install(this@MainActivity, apk)
            } else {
                binding.status.text = "Güncelleme indirilemedi"
                toast("Güncelleme indirilemedi")
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun updateYtdlp() {
        Toast.makeText(this, "yt-dlp güncelleniyor…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // Güncellemeden önce motor başlatılır
            val msg = withContext(Dispatchers.IO) {
                runCatching {
                    YtdlpInit.ensure(applicationContext)
                    // A manual update also stamps KEY_LAST_UPDATE, so ensureEngineFresh skips its
                    // automatic update for the next 24 hours. Any exception, including one from
                    // ensure, is turned into the error message.
                    val status = YoutubeDL.getInstance().updateYoutubeDL(applicationContext)
                    val ver = YoutubeDL.getInstance().version(applicationContext) ?: "?"
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()
                    "yt-dlp: $ver ($status)"
                }.getOrElse { "Güncelleme hatası: ${it.message}" }
            }
            // indirme sürerken durum satırının üzerine yazma
            if (!DownloadState.flow.value.running) binding.status.text = msg
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Açılışta motoru başlatır; en az 24 saatte bir yt-dlp'yi otomatik günceller.
     */
    private fun ensureEngineFresh() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The window is 24*60*60*1000 = 86,400,000 ms. A missing key reads as 0, so the first
        // launch is always due; a last update 90,000,000 ms ago is due as well.
        val due = now - prefs.getLong(KEY_LAST_UPDATE, 0) > 24 * 60 * 60 * 1000L
        lifecycleScope.launch {
            val version = withContext(Dispatchers.IO) {
                runCatching {
                    YtdlpInit.ensure(applicationContext)
                    if (due) {
                        YoutubeDL.getInstance().updateYoutubeDL(applicationContext)
                        // The timestamp is written only after updateYoutubeDL returns without
                        // throwing, so a failed update is tried again on the next launch.
                        prefs.edit().putLong(KEY_LAST_UPDATE, now).apply()
                    }
                    YoutubeDL.getInstance().version(applicationContext)
                }.getOrNull()
            }
            // version is null when any step throws or version() returns null, and the fallback
            // label is shown then.
            if (!DownloadState.flow.value.running) {
                binding.status.text = "yt-dlp: ${version ?: "gömülü sürüm"}"
            }
        }
    }

    companion object {
        /**
         * The same preferences file and key are shared by updateYtdlp and ensureEngineFresh, so
         * both read and write one timestamp.
         */
        private const val PREFS = "mejelreels"
        private const val KEY_LAST_UPDATE = "ytdlp_last_update"
    }
}
