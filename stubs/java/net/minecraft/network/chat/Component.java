// Stand-in for Minecraft's chat text: a string with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class Component {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    /**
     * Returns a new object, whereas Minecraft's MutableComponent restyles itself and returns
     * itself.
     */
    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, change.apply(style));
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text + " " + style;
    }
}
