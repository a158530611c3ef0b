public final class SurveyTextItem extends PropertyObject
{
	public String text;
	public String description;
	public String tag;
	public String footer;

	
	/**
	 * The fields must be read in this order to match the stream.
	 */
	public SurveyTextItem(DataReader dr)
	{
		super(dr);
		text = dr.readString();
		description = dr.readString();
		tag = dr.readString();
		footer = dr.readString();
	}


	/**
	 * Copies the name and field references; strings are immutable, so sharing them is harmless.
	 */
	public SurveyTextItem(SurveyTextItem ti)
	{
		super(ti.name);
		text = ti.text;
		description = ti.description;
		tag = ti.tag;
		footer = ti.footer;
	}


	public final int getType() { return 13; }
}
