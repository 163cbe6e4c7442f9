/**
 * Holds one boolean flag, false until changed with setValue.
 */
public final class Toggle
{
	private boolean value;

	public Toggle()
	{
		value = false;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}
}
