/**
 * One cell of the play field. Board documents what the type and flag values mean.
 */
public class Cell {
    public short type;
    public short flags;
    /**
     * column and row are bytes, so each holds -128 to 127.
     */
    public byte column;
    public byte row;
    public byte countdown;
    public byte timer;
}
