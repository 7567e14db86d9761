/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only seven of Bukkit's colour and format codes are defined here; Bukkit's ChatColor also has
     * BLACK, BOLD and the rest.
     */
    GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), GOLD('6'), GRAY('7'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-OR]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char alt_color_char, String text_to_translate) {
        char[] chars = text_to_translate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == alt_color_char && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

}
