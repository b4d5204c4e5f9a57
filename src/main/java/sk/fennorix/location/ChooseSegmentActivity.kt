/*
 * Picks the country segment (CH, AT or DE) and finishes. If a segment is already known, onCreate
 * passes it straight to setSegmentAndFinish, and the buttons are never shown. Otherwise each
 * button is mapped to a segment by handle.
 */
package sk.fennorix.location

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.segments.Segment
import app.ui.ScaleOnTouchListener
import gratis.zu.verschenken.R

class ChooseSegmentActivity : AppCompatActivity() {

    /**
     * Only the three wired button ids reach this point; any other id throws NotImplementedError.
     */
    private fun handle(src: View) {
        val segment = when (src.id) {
            R.id.button_ch -> Segment.CH
            R.id.button_at -> Segment.AT
            R.id.button_de -> Segment.DE
            else -> throw NotImplementedError("Unknown segment")
        }
        setSegmentAndFinish(segment)
    }

    /**
     * The segment is written only when it differs from the stored one. The toast appears only when
     * an earlier segment was replaced and the current configuration has a message. With the
     * startMainAfterFinish extra, it starts the package's launch activity after finishing.
     */
    private fun setSegmentAndFinish(segment: Segment) {
        val orig = application.appComponent.provideAppSettings().segment
        if (orig != segment) {
            application.appComponent.provideAppSettings().setSegment(segment)

            if (orig != null) {
                application.appComponent.provideSegmentConfigStore().current.toastAfterCountryChange?.also {
                    Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                }
            }
        }
        setResult(RESULT_OK)
        finish()

        if (intent.getBooleanExtra("startMainAfterFinish", false)) {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orig = AdUtils.currentSegment()
        if (orig != null) {
            setSegmentAndFinish(orig)
            return
        }

        // Throws IllegalStateException under any other package name, before the layout is set.
        check(applicationInfo.packageName == "gratis.zu.verschenken")

        setContentView(R.layout.activity_choose_segment)

        val listener: View.OnClickListener = View.OnClickListener { obj: View? -> handle(obj!!) }

        for (id in intArrayOf(R.id.button_ch, R.id.button_at, R.id.button_de)) {
            findViewById<View>(id).apply {
                setOnTouchListener(ScaleOnTouchListener(scaleFactor = 1.1f))
                setOnClickListener(listener)
            }
        }
    }
}
