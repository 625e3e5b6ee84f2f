package ru.quabelor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Благодарность автору: текст и ссылка на Telegram. */
class DonateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate)
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }

        val handle = getString(R.string.donate_telegram_handle)
        findViewById<TextView>(R.id.donateTelegramLink).apply {
            text = handle
            setOnClickListener {
                // Адрес t.me открывается в Telegram, а без него — в браузере.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + handle.removePrefix("@"))))
            }
        }
    }
}
