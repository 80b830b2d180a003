/**
 * Holds one constant for implementers: Game's interface margin plus four pixels.
 */
public interface MenuLayout{
    static final int contentOffset = Game.interfaceMargin + 4;
}
