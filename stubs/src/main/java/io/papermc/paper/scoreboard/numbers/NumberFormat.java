// Stand-in (not the real Paper API): how a score's number is shown.
package io.papermc.paper.scoreboard.numbers;

public record NumberFormat(boolean shown) {
    public static NumberFormat blank() { return new NumberFormat(false); }
}
