import java.io.File;

import javax.swing.filechooser.FileFilter;

// This filter will filter between different types of file,
// looks only for SMS, GG and ZIP files.
public class ExtensionFileFilter extends FileFilter
{
	/**
	 * Directories are always accepted so the chooser can navigate, and extensions are compared in
	 * lower case.
	 */
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;

			String e = getExtension(f);

			if (e.equals("sms"))
				return true;

			if (e.equals("gg"))
				return true;

			if (e.equals("zip"))
				return true;

			return false;
	}

	public String getDescription()
	{
		return "All ROMs (*.SMS, *.GG, *.ZIP)";
	}

	public String getExtension(File f)
	{
		String e = "";
		String s = f.getName();

		int i = s.lastIndexOf('.');

		// No dot, a leading dot as in ".gg", or a trailing dot yields "", which matches no
		// extension.
		if (i > 0 && i < s.length() - 1)
			e = s.substring(i + 1).toLowerCase();

		return e;
	}
}
