package garrano.metamorph;

public interface IConverter
{
	/**
	 * Runs synchronously. The manager stamps the finish time and calls the callback once this
	 * returns. A conversion that could not be done is marked with setFailed(true).
	 */
	public void convert(Conversion conversion);
}
