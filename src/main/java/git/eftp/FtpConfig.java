package git.eftp;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

public class FtpConfig {

	private Properties properties = new Properties();

	public FtpConfig() {
		initProperties();
	}

	private void initProperties() {
		// The config path is two levels above the code location. A jar at /app/lib/eftp.jar gives
		// /app/config/client.properties.
		// The location is a URL, so a space or a non-ASCII name in it comes percent-encoded. The
		// URI turns it back into the path on disk.
		String appPath = new File(URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
		File file_app = new File(appPath);

		String confPath = new File(file_app.getParent()).getParent() + File.separator + "config" + File.separator
				+ "client.properties";
		File file_config = new File(confPath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file_config);
			properties.load(fis);
		} catch (Exception e) {
			// Any load failure, including a missing file, becomes this unchecked exception, and
			// the cause is dropped.
			throw new RuntimeException("read client.properties fail!");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {

			}
		}

	}

	public String getConfigValue(String key) {
		return properties.getProperty(key);
	}

	public int getIntValue(String key) {
		String value = getConfigValue(key);
		// A missing or non-numeric key throws NumberFormatException.
		return Integer.parseInt(value);
	}
	
	public String getDefaultValue(String key, String value) {
		String result = properties.getProperty(key);
		// An empty value counts as unset and falls back to the default.
		if(result==null || result.length()==0) return value;
		return result;
	}

	public static void main(String[] args) {

	}

}
