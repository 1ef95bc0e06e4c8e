package base

import androidx.appcompat.app.AppCompatActivity

/** The app's screens are AppCompat activities (setSupportActionBar, supportActionBar). */
abstract class BaseActivity : AppCompatActivity()
