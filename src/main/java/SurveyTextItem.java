/**
 * Holds four strings read from a DataReader after super(dr), or copied from another item while
 * only its name goes to the base; getType reports 13.
 */
public final class SurveyTextItem extends PropertyObject
{
	public String number;
	public String body;
	public String successTarget;
	public String failureTarget;

	
	public SurveyTextItem(DataReader dr)
	{
		super(dr);
		number = dr.readString();
		body = dr.readString();
		successTarget = dr.readString();
		failureTarget = dr.readString();
	}


	public SurveyTextItem(SurveyTextItem ti)
	{
		super(ti.name);
		number = ti.number;
		body = ti.body;
		successTarget = ti.successTarget;
		failureTarget = ti.failureTarget;
	}


	public final int getType() { return 13; }
}
