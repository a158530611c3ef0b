public final class GridItem extends StyledElement
{
    public String caption;
    public String format;
    public int widths[];
    public int heights[];
    public String[][] cells;

    public String label9;
    public boolean scrollable;
    public boolean highlighted;

    public GridItem( DataReader dr ) 
    {	
        super( dr );
        caption = dr.readString();
        style = dr.readString();
        super.readAttributes( dr );
        scrollable = dr.readBoolean();
        highlighted = dr.readBoolean();

        format = dr.readString();
        label9 = dr.readString();
        short width = dr.readShort();
        short rows = dr.readShort();
        // Rejects negative sizes and sizes the remaining bytes cannot hold, counting 4 bytes per
        // column and one per cell. Long arithmetic keeps the product from overflowing.
        if( width < 0 || rows < 0 || 
            (long) width * ( 4L + rows ) > dr.bytesAvailable() )
        {
            throw new IllegalArgumentException( "grid size " + width + "x" + rows );
        }
        widths = new int[width];
        // One height per column, like widths.
        heights = new int[width];
        cells = new String[rows][width];
        // Data is column-major: each column's width and height, then its cells top to bottom.
        for( int col = 0; col < width; col++ )
        {
            widths[col] = dr.readShort();
            heights[col] = dr.readShort();
            for( int row = 0; row < rows; row++ )
            {

                cells[row][col] = dr.readString();
            }
        }
        defaultCommandKey = dr.readString();
    }

    public final int getType()
    {
        return 30;
    }
}
