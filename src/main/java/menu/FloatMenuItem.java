/*
 * A menu entry holding a title, a title color that is white unless set, and an int action code
 * that is 0 unless set. The setters return this, so calls can be chained.
 */
package menu;

import android.graphics.Color;

/**
 * 长按弹出菜单中的一个菜单项。
 */
public class FloatMenuItem {
    private String title;
    private int titleColor = Color.WHITE;
    private int action;

    public String getTitle() {
        return title;
    }

    public FloatMenuItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public FloatMenuItem setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public int getAction() {
        return action;
    }

    public FloatMenuItem setAction(int action) {
        this.action = action;
        return this;
    }
}
