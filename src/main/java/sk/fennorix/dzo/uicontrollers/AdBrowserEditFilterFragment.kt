package sk.fennorix.dzo.uicontrollers

import ad.submit.AdListViewModel
import android.os.Bundle
import androidx.navigation.fragment.findNavController
import app.navigation.AdBrowserEditFilterArgs
import app.navigation.AdBrowserEditFilterDirections

/**
 * Edit filter screen - ad browser in search-only mode
 *
 * A filter passed in the arguments is applied when it has an id
 */
class AdBrowserEditFilterFragment : AdBrowserFragment() {
    override fun navigateToDefault() {
        findNavController().navigate(AdBrowserEditFilterDirections.toPop())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate so the screen offers search only.
        model.mode = AdListViewModel.ListMode.OnlySearch

        val navArgs = AdBrowserEditFilterArgs.fromBundle(this.arguments!!)
        // A filter without an id is not applied. The arguments!! call throws if the fragment has
        // no arguments.
        if (navArgs.filter?.id != null) {
            model.applyFilter(navArgs.filter)
        }
    }
}
