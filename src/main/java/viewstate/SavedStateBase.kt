package viewstate

import android.os.Parcel
import android.os.Parcelable
import androidx.customview.view.AbsSavedState

/** AndroidX's AbsSavedState (which Material's saved states extend) under the name app.state.ExtendableSavedState extends. */
abstract class SavedStateBase : AbsSavedState {
    constructor(superState: Parcelable) : super(superState)

    constructor(source: Parcel, loader: ClassLoader?) : super(source, loader)
}
