package mehdi.sakout.aboutpage;

import android.content.Intent;

/**
 * Working replacement for android-about-page 1.x's Element, written from this app's callers: one row
 * of the about page (title, icon tinted with the colour, value, the intent a tap starts).
 */
public class Element {
    String title;
    Integer icon;
    Integer color;
    String value;
    Intent intent;

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public Element setIcon(Integer icon) {
        this.icon = icon;
        return this;
    }

    public Element setColor(Integer color) {
        this.color = color;
        return this;
    }

    public Element setValue(String value) {
        this.value = value;
        return this;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }
}
