package biz.renretec.lib.radiobutton;

/**
 * One background choice: its name, its background drawable, the text colour it is shown in and
 * whether it is the current one.
 */
public class CustomRadioButton {

    private final int nameResource;
    private final int bgResource;
    private final int textColor;
    private final boolean checked;

    public CustomRadioButton(int nameResource, int bgResource, int textColor, boolean checked) {
        this.nameResource = nameResource;
        this.bgResource = bgResource;
        this.textColor = textColor;
        this.checked = checked;
    }

    public int getNameResource() {
        return nameResource;
    }

    public int getBgResource() {
        return bgResource;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isChecked() {
        return checked;
    }
}
