/* Stand-in for Paper API io.papermc.paper.scoreboard.numbers.BlankFormatImpl (1.21.11): the blank number format behind NumberFormat.blank(). */
package io.papermc.paper.scoreboard.numbers;

final class BlankFormatImpl implements NumberFormat {
    static final BlankFormatImpl INSTANCE = new BlankFormatImpl();

    private BlankFormatImpl() {
    }

    @Override
    public String toString() {
        return "BlankFormat";
    }
}
