package com.zenvalix.myapplication

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

// Helpers for the start and the tests on the Robolectric device.

/** Robolectric's default network has no NET_CAPABILITY_INTERNET: give it, or take it away. */
fun setInternet(connected: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Points the app at [stub] for both servers, on a network with internet. */
fun pointAt(stub: StubServer) {
    MainActivity.siteUrl = stub.url
    MainActivity.sessionServerUrl = stub.url
    setInternet(true)
}

/** Runs the main looper until [condition] holds, at most 5 s: the app's background threads post to it. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}

/** What MainActivity shows: its WebView, and the splash over it. */
fun MainActivity.screen() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
