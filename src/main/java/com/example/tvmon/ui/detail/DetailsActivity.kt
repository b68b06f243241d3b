package com.example.tvmon.ui.detail

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import app.detail.DetailsFragment

/** Shows DetailsFragment for the Content in the "extra_content" extra. */
class DetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            val content = intent.getParcelableExtra<Parcelable>("extra_content")
            val fragment = DetailsFragment().apply { arguments = Bundle().apply { putParcelable("content", content) } }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
