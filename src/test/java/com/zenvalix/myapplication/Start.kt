/*
 * Launches MainActivity against a StubServer whose reported version comes from the stub.version
 * system property (1.0 by default), waits for a dialog, then prints the splash text and progress,
 * the URL loaded in the WebView, and any dialog's title, message and buttons.
 */
package com.zenvalix.myapplication

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

// The start: runs the app under Robolectric against the stub server and prints what the screen shows.
// mvn -q test -Dtest=Start -Dstub.version=<the version that /app-version gives>
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val stub = StubServer(System.getProperty("stub.version", "1.0")).start()
        pointAt(stub)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no dialog, for example when the versions match, this spends the full 5 s.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }

        val screen = activity.screen()
        val webView = screen.getChildAt(0) as android.webkit.WebView
        val splash = screen.getChildAt(1) as ViewGroup
        val progress = (splash.getChildAt(2) as ViewGroup).getChildAt(1) as TextView
        println("Splash: ${(splash.getChildAt(1) as TextView).text} ${progress.text}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        // Printed only when a dialog was shown, such as the update offer.
        ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
            println("Dialog: ${shadowOf(dialog).title}\n${shadowOf(dialog).message}")
            println("Buttons: ${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text} ${dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text}")
        }
        stub.stop()
    }
}
