// Stand-in (not the real Paper API): a firework's burst.
package org.bukkit;

import java.util.List;

public record FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean trail, boolean flicker) {

    public enum Type { BALL, BALL_LARGE }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private List<Color> colors = List.of();
        private List<Color> fades = List.of();
        private boolean trail;
        private boolean flicker;

        public Builder with(Type type) { this.type = type; return this; }
        /**
         * Each call replaces the colours here, whereas Bukkit's builder adds them to the ones it
         * already has.
         */
        public Builder withColor(Color... colors) { this.colors = List.of(colors); return this; }
        public Builder withFade(Color... fades) { this.fades = List.of(fades); return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public FireworkEffect build() { return new FireworkEffect(type, colors, fades, trail, flicker); }
    }
}
