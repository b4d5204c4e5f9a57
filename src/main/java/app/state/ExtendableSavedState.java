/*
 * Parcelable view state that stores a map from String keys to Bundles after the superclass's own
 * state. writeToParcel writes the entry count, then all keys as one String array, then all bundles
 * as one typed array. The private Parcel constructor reads these back in the same order and pairs
 * them by index.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

/**
 * Saved state that carries named bundles in addition to its super state.
 */
public class ExtendableSavedState extends androidx.customview.view.AbsSavedState {
    /**
     * As a ClassLoaderCreator it can receive the loader used to restore the super state; the plain
     * overload passes null instead.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count is read first because readStringArray and readTypedArray fill arrays that must
        // already have the written length; a length mismatch throws.
        final int size = source.readInt();
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);
        // keys[i] is paired with states[i]; a count of 0 gives an empty map.
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        // A new state starts empty; callers add bundles to the public states map before it is
        // written.
        states = new SimpleArrayMap<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        final int nStates = states.size();
        // For example, two entries write 2, then [k0, k1], then [b0, b1], all taken in the map's
        // index order so the reader can rebuild each pair.
        dest.writeInt(nStates);
        final String[] keys = new String[nStates];
        final Bundle[] states = new Bundle[nStates];
        for (int i = 0; i < nStates; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }

    @Override
    public String toString() {
        // The hex identity hash tells instances apart, and the map's own toString lists its
        // entries.
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }
}
