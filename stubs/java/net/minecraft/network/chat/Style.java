// Stand-in for Minecraft's text style: a colour and bold.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null, false);
    private final Integer color;
    private final boolean bold;

    private Style(Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold);
    }

    /**
     * A null argument throws here; Minecraft's Style keeps null to mean unset.
     */
    public Style withBold(Boolean bold) {
        return new Style(color, bold);
    }

    @Override
    public String toString() {
        return "(color=" + (color == null ? "none" : String.format("#%06X", color)) + ", bold=" + bold + ")";
    }
}
