package sk.fennorix.location

import android.app.Application

/**
 * Throws ClassCastException unless the Application object is a MainApplication.
 */
val Application.appComponent: AppComponent
    get() {
        return (this as MainApplication).component
    }

val Application.asMainApplication: MainApplication
    get() {
        return this as MainApplication
    }
