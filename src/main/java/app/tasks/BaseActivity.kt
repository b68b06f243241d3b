package app.tasks

import androidx.appcompat.app.AppCompatActivity

/** The AppCompat screens' base. */
open class BaseActivity : AppCompatActivity()
