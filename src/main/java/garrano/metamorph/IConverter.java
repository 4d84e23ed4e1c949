package garrano.metamorph;

public interface IConverter
{
	/**
	 * Runs synchronously. The manager stamps the finish time and calls the callback once this
	 * returns.
	 */
	public void convert(Conversion conversion);
}
