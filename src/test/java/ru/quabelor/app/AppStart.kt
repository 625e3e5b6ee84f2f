/*
 * Launches the app's launcher activity under Robolectric and prints the visible texts of its
 * screen. It resolves the launch intent from the package manager, loads that class by name, and
 * drives it through setup. It then walks the window's view tree depth-first, printing each visible
 * non-empty TextView.
 */
package ru.quabelor.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Запуск приложения под Robolectric (вместо телефона): берёт launcher-активность из манифеста,
 * открывает её и печатает тексты экрана. Не тест: запускается командой из README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null-pointer error if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(cls, Intent(launch)).setup().get()
        println("=== $name")
        dump(activity.window.decorView)
    }

    private fun dump(v: View) {
        // Buttons are TextViews too, so their labels are printed as well.
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
