/* Stand-in for greentrack's GenericServiceProxy (kr.co.dormerex.greentrack.generic), written from greenframe's
 * GreenFrameCommand reload; no vendor code. The constant, grade and enum maps take their entries from the properties
 * file named by the system property greentrack.maps.file: keys "constantMap.<key>", "gradeMap.<key>" and
 * "enumMap.<key>", the prefix dropped. Without that property the maps are empty. Each map loads on first use;
 * load and reload read the file again and replace the entries. */
package kr.co.dormerex.greentrack.generic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericServiceProxy {
	private static final Log log = LogFactory.getLog(GenericServiceProxy.class);

	private static GenericMap constantMap;
	private static GenericMap gradeMap;
	private static GenericMap enumMap;

	public static synchronized GenericMap getConstantMap() {
		if(constantMap == null)
			constantMap = new GenericMap("constantMap");
		return constantMap;
	}

	public static synchronized GenericMap getGradeMap() {
		if(gradeMap == null)
			gradeMap = new GenericMap("gradeMap");
		return gradeMap;
	}

	public static synchronized GenericMap getEnumMap() {
		if(enumMap == null)
			enumMap = new GenericMap("enumMap");
		return enumMap;
	}

	public static class GenericMap extends HashMap<String, String> {
		private final String name;

		GenericMap(String name) {
			this.name = name;
			load();
		}

		public synchronized void load() {
			Properties props = new Properties();
			String file = System.getProperty("greentrack.maps.file");
			if(file != null) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					props.load(in);
				} catch(IOException e) {
					throw new IllegalStateException("Cannot read " + name + " from " + file, e);
				} finally {
					try {
						if(in != null)
							in.close();
					} catch(IOException ignore) {
					}
				}
			}
			clear();
			String prefix = name + ".";
			for(String key : props.stringPropertyNames()) {
				if(key.startsWith(prefix))
					put(key.substring(prefix.length()), props.getProperty(key));
			}
			log.info(name + ": " + size() + " entries loaded from " + file);
		}

		public void reload() {
			load();
		}
	}
}
