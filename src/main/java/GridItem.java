/**
 * Reads a table element: caption, style, attributes, flags for a header row and header column,
 * header and alternate-row style names, then the column and row counts. Negative counts are
 * rejected, and so is any size where columns times (4 + rows) exceeds the bytes left; 3 columns of
 * 10 rows need 42. It ends with the default command key, and getType reports 30.
 */
public final class GridItem extends StyledElement
{
    public String caption;
    public String headerStyle;
    public int minWidths[];
    public int maxWidths[];
    public String[][] cells;

    public String altRowStyle;
    public boolean headerRow;
    public boolean headerColumn;

    public GridItem( DataReader dr ) 
    {	
        super( dr );
        caption = dr.readString();
        style = dr.readString();
        super.readAttributes( dr );
        headerRow = dr.readBoolean();
        headerColumn = dr.readBoolean();

        headerStyle = dr.readString();
        altRowStyle = dr.readString();
        short columns = dr.readShort();
        short rows = dr.readShort();
        if( columns < 0 || rows < 0 || 
            (long) columns * ( 4L + rows ) > dr.bytesAvailable() )
        {
            throw new IllegalArgumentException( "grid size " + columns + "x" + rows );
        }
        minWidths = new int[columns];
        // One maximum width per column, like minWidths.
        maxWidths = new int[columns];
        cells = new String[rows][columns];
        // Data is column-major: each column's least and most width, then its cells top to bottom.
        for( int col = 0; col < columns; col++ )
        {
            minWidths[col] = dr.readShort();
            maxWidths[col] = dr.readShort();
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
