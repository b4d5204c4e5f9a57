/*
 * Custom card used as a login button: it inflates login_button into itself and reads a style index
 * and a text resource from XML attributes. It then sets the icon, background, icon gravity and
 * text appearance for Normal, Facebook or Google.
 */
package sk.fennorix.dzo.joomla_api.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import gratis.zu.verschenken.R

class LoginButton : CardView {

    enum class ButtonStyle {
        Normal,
        Facebook,
        Google
    }

    private var style = ButtonStyle.Normal

    private var textResourceId = 0

    /**
     * Two-argument form used by XML inflation; it passes 0 as the default style attribute.
     */
    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) {

        val array = context.obtainStyledAttributes(attr, R.styleable.LoginButton, 0, 0)

        // Index 1 gives Facebook and 2 gives Google, while 0, a missing attribute or any other
        // value gives Normal.
        val styleIndex = array.getInteger(R.styleable.LoginButton_style, 0)

        style = when (styleIndex) {
            1 -> ButtonStyle.Facebook
            2 -> ButtonStyle.Google
            else -> ButtonStyle.Normal
        }

        // 0 means no text resource was given, and in that case the text from the layout stays.
        textResourceId = array.getResourceId(R.styleable.LoginButton_textResourceId, 0)

        // The typed array is released once both values are read, before any view work starts.
        array.recycle()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Attaching to this card makes the inflated views its children, which the findViewById
        // calls below rely on.
        inflater.inflate(R.layout.login_button, this, true)

        val imageView = findViewById<ImageView>(R.id.icon)

        val textView = findViewById<TextView>(R.id.text)

        if (textResourceId != 0) {
            textView.setText(textResourceId)
        }

        when {

            style == ButtonStyle.Facebook -> {
                imageView.setImageResource(R.drawable.ic_facebook)

                (imageView.layoutParams as LinearLayout.LayoutParams).let { params ->
                    params.gravity = Gravity.BOTTOM or Gravity.START
                    // The cast holds only while the icon sits in a LinearLayout; the params are
                    // set back and a layout is requested so the new gravity takes effect.
                    imageView.layoutParams = params
                    imageView.requestLayout()
                }

                setBackgroundResource(R.drawable.bg_facebook)

                textView.setTextAppearance(context, R.style.LoginButtonFacebookText)
            }

            style == ButtonStyle.Google -> {
                setBackgroundResource(R.drawable.bg_google)

                imageView.setImageResource(R.drawable.ic_google)

                (imageView.layoutParams as LinearLayout.LayoutParams).let { params ->
                    params.gravity = Gravity.START or Gravity.CENTER
                    imageView.layoutParams = params
                    imageView.requestLayout()
                }

                textView.setTextAppearance(context, R.style.LoginButtonGoogleText)
            }

            else -> {
                setBackgroundResource(R.drawable.bg_normal)

                // Normal has no icon, so the icon is removed from the layout and the text is
                // centred instead.
                imageView.visibility = View.GONE

                (textView.layoutParams as LinearLayout.LayoutParams).let { params ->
                    params.gravity = Gravity.CENTER
                    textView.layoutParams = params
                }
            }
        }

        // Makes the whole card take clicks and focus.
        isClickable = true

        isFocusable = true
    }
}
