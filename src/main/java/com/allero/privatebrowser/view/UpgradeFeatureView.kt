/*
 * Builds a row view from the view_upgrade_feature layout and sets its icon and text from XML
 * attributes during construction. A missing or unreadable attribute is only logged, and the
 * layout's own content stays in place.
 */
package com.allero.privatebrowser.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.allero.privatebrowser.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpgradeFeatureView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(UpgradeFeatureView::class.java)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_upgrade_feature, this)
        // With no default style attribute or resource, only attrs and the theme supply values, and
        // the array must be recycled afterwards.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.UpgradeFeatureView, 0, 0)
        try {
            // A missing icon falls back to 0, which is treated as unset.
            val iconRes = typedArray.getResourceId(R.styleable.UpgradeFeatureView_icon, 0)
            val stringRes = typedArray.getString(R.styleable.UpgradeFeatureView_text)

            if (iconRes > 0) {
                (findViewById<ImageView>(R.id.icon)).setImageResource(iconRes)
            } else {
                logger.error("iconRes not set")
            }

            if (stringRes != null) {
                (findViewById<TextView>(R.id.text)).text = stringRes
            } else {
                logger.error("stringRes not set")
            }
        } catch (e: Exception) {
            // Catching here means a failure while reading attributes is logged and does not stop
            // construction of the view.
            logger.error(e.message, e)
        } finally {
            typedArray.recycle()
        }

    }

}
