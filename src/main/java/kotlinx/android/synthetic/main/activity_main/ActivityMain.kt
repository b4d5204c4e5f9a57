package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.drawerlayout.widget.DrawerLayout
import gratis.zu.verschenken.R

/**
 * The view of activity_main that MainActivity imports; the compiler plugin that once made this
 * property no longer exists.
 */
val Activity.drawer_layout: DrawerLayout
    get() = findViewById(R.id.drawer_layout)
