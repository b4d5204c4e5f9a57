/*
 * Gives access to the app's dependency component and to MainApplication from any Application by
 * casting. All accessors go through that cast, so all of them fail the same way outside
 * MainApplication.
 */
package sk.fennorix.location

import android.app.Application

/**
 * Throws ClassCastException unless the Application object is a MainApplication.
 */
val Application.appComponent: AppComponent
    get() {
        return (this as MainApplication).component
    }

/**
 * Throws ClassCastException, like appComponent, for any other Application class.
 */
val Application.asMainApplication: MainApplication
    get() {
        return this as MainApplication
    }

/** The component for callers that ask for it as a function, getAppComponent(app) or app.getAppComponent(). */
@JvmName("appComponentOf")
fun getAppComponent(application: Application): AppComponent = application.appComponent

/**
 * The property's getter and the function above also compile to static
 * getAppComponent(Application), so each needs its own JVM name.
 */
@JvmName("appComponentOfReceiver")
fun Application.getAppComponent(): AppComponent = appComponent
