/*
 * Hosts the ad-creation screen and acts as its fragment's listener, closing with RESULT_OK and an
 * empty intent on success or RESULT_CANCELED on cancel.
 */
package sk.fennorix.location

import android.content.Intent
import android.os.Bundle
import gratis.zu.verschenken.R
import sk.fennorix.dzo.uicontrollers.AddAnAdFragment

class AddAnAdActivity : BaseActivity(), AddAnAdFragment.AdFragmentListener {
    override fun onSuccess() {
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Overridden so every close, through either listener path, plays the slide-down exit
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.nav_default_enter_anim,
            R.anim.slide_to_bottom_with_scale_down
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_an_ad)
    }
}
