package com.example.tvmon.ui.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** The launcher: shows the browse screen. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }
}
