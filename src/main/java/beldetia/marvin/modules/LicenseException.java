/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package beldetia.marvin.modules;

public class LicenseException extends RuntimeException
{
	public LicenseException()
	{
		super();
	}

	public LicenseException(String msg)
	{
		super(msg);
	}
}
