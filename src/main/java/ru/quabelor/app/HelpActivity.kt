package ru.quabelor.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Справка: как найти, сжать и расслабить мышцы, ошибки, прогресс, врач и вопросы. */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
    }
}
