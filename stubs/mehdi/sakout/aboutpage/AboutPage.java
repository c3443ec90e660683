/*
 * Builds the about view in code as a vertical list; rows added by addEmail and addPlayStore carry
 * no icon in this stub, unlike the library, which gives each of them its own built-in icon.
 */
package mehdi.sakout.aboutpage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Working replacement for android-about-page 1.x, written from this app's callers: builds the about
 * view, a vertical list of the image, the description and one row per element; a row with an intent
 * starts it on click.
 */
public class AboutPage {
    private final Context context;
    private final List<Element> elements = new ArrayList<>();
    private boolean rtl;
    private String description;
    private int image;

    public AboutPage(Context context) {
        this.context = context;
    }

    public AboutPage isRTL(boolean rtl) {
        this.rtl = rtl;
        return this;
    }

    public AboutPage setDescription(String description) {
        this.description = description;
        return this;
    }

    public AboutPage setImage(int image) {
        this.image = image;
        return this;
    }

    public AboutPage addItem(Element element) {
        elements.add(element);
        return this;
    }

    public AboutPage addEmail(String email) {
        return addItem(new Element().setTitle("Contact us").setValue(email)
                .setIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))));
    }

    public AboutPage addPlayStore(String packageName) {
        return addItem(new Element().setTitle("Rate us on the Play Store").setValue(packageName)
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))));
    }

    public View create() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        if (image != 0) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(image);
            imageView.setPadding(pad, pad, pad, pad);
            page.addView(imageView);
        }
        if (description != null) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setGravity(Gravity.CENTER);
            descriptionView.setPadding(pad, 0, pad, pad);
            page.addView(descriptionView);
        }
        for (final Element element : elements) {
            TextView row = new TextView(context);
            row.setText(element.title);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            if (element.icon != null) {
                Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, element.icon).mutate());
                if (element.color != null) DrawableCompat.setTint(icon, element.color);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            }
            if (element.intent != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(element.intent);
                    }
                });
            }
            page.addView(row);
        }
        return page;
    }
}
