// Stand-in for Minecraft's Component: chat text made of literal parts and key-binding names.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;

public class Component {
    private final String text;
    private final String keybind;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, String keybind) {
        this.text = text;
        this.keybind = keybind;
    }

    public static Component literal(String text) { return new Component(text, null); }

    public static Component empty() { return new Component("", null); }

    /** Shows the key currently bound to the named key mapping. */
    public static Component keybind(String name) { return new Component("", name); }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The stand-in shows text without colours. */
    public Component withStyle(ChatFormatting formatting) { return this; }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        if (keybind != null) {
            KeyMapping key = KeyMapping.ALL.get(keybind);
            out.append(key == null ? keybind : key.getTranslatedKeyMessage().getString());
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public String toString() { return getString(); }
}
