/*
 * Filters file choices so directories stay browsable and only files whose extension, as read by
 * the parent class, equals "sms" are shown.
 */
import java.io.File;

public class SmsRomFilter extends ExtensionFileFilter {

	// accepts directories and .sms files
	
	public boolean accept(File f) {
		
		if (f.isDirectory()) {
			return true;
		}
		
		String extension = super.getExtension(f);
		
		if (extension.equals("sms")) {
			return true;
		}
		
		return false;
	}
	
	public String getDescription() {
		return "Sega Master System ROMs (*.SMS)";
	} 		
}
