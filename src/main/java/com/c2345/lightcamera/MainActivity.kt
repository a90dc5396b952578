package com.c2345.lightcamera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here on, app content draws behind the status and navigation bars.
        enableEdgeToEdge()
        setContent { LightCameraApp() }
    }
}
