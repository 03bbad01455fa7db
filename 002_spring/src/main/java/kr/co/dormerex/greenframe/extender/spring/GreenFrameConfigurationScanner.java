/*
 * Works out which Spring XML configuration files an OSGi bundle should load, and also copies the
 * entries of .properties files found beside them into the JVM system properties. getConfigurations
 * reads the locations declared in the bundle's manifest headers. With none, it falls back to XML
 * files in META-INF/spring inside the bundle. "greenFrame:" locations go through getConfigFiles,
 * which lists a directory on disk and falls back to the bundle's own entries. Locations are
 * handled in header order, and each location's properties load as it is resolved, so values loaded
 * from an earlier location can fill ${...} placeholders in later ones.
 */
package kr.co.dormerex.greenframe.extender.spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile;
import org.eclipse.osgi.framework.internal.core.AbstractBundle;
import org.osgi.framework.Bundle;
import org.springframework.osgi.extender.support.internal.ConfigUtils;
import org.springframework.osgi.extender.support.scanning.ConfigurationScanner;
import org.springframework.osgi.util.OsgiStringUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class GreenFrameConfigurationScanner implements ConfigurationScanner {

	private static final Log log = LogFactory.getLog(GreenFrameConfigurationScanner.class);
	private static final String CONTEXT_DIR = "/META-INF/spring/";
	private static final String CONTEXT_FILES = "*.xml";
	public static final String DEFAULT_CONFIG = "osgibundle:" + CONTEXT_DIR + CONTEXT_FILES;

	/*
	 * Locations prefixed with "greenFrame:" point to a directory on the file system;
	 * all other locations are passed through with system properties substituted.
	 */	
	@Override
	public String[] getConfigurations(Bundle bundle) {
		
		String[] locations = ConfigUtils.getHeaderLocations(bundle.getHeaders());
		if(ObjectUtils.isEmpty(locations)){	
			// The search is not recursive. Properties in META-INF/spring are loaded even when no
			// XML file is found there.
			Enumeration defaultConfig = bundle.findEntries(CONTEXT_DIR, CONTEXT_FILES, false);
			readPropertyFileInBundle(bundle, CONTEXT_DIR);
			if(defaultConfig != null && defaultConfig.hasMoreElements())
				return new String[] { DEFAULT_CONFIG };
			else
				return new String[0];
		}else{		
			List<String> locationList = new ArrayList<String>();
			for(int i=0; i<locations.length; i++){
				// The prefix is removed by its length, taken from the start of the string.
				if(locations[i].contains("greenFrame:")){
					String location = locations[i].substring("greenFrame:".length());
	
					if(location.contains("${"))
						location = replaceSystemProperty(location);
						
					String[] locs = getConfigFiles(location, bundle);
					for(String loc  : locs){
						locationList.add(loc);
					}
				}else{ 
					// With no ${ in the location the name list is empty, so the string comes back
					// unchanged.
					String location = replaceSystemProperty(locations[i]);
					locationList.add(location);
					readPropertyFileInBundle(bundle, location);
				}
			}
			return locationList.toArray(new String[locationList.size()]);
		}
	}
	
	public String[]  getConfigFiles(String location, Bundle bundle){
		
		String greenFrameLocation = location.substring(0, Math.max(location.lastIndexOf("/"), 0));
		File dir = new File(greenFrameLocation);
		if (log.isDebugEnabled())
			log.debug("greenFrame Configuration Absolute Path: " + dir.getAbsolutePath() + " [" +OsgiStringUtils.nullSafeSymbolicName(bundle) + "]");	

		File[] files = dir.listFiles();
		// listFiles gives null when the path is missing or is not a directory. The location is
		// then read from inside the bundle instead.
		if(files == null){
			log.info("No Configurations in " + dir.getAbsolutePath() + ". Searching configurations from inside the bundle [" +OsgiStringUtils.nullSafeSymbolicName(bundle) + "]");	
			readPropertyFileInBundle(bundle, location);
			return new String[]{"osgibundle:"+location};
		}else{
			readPropertyFile(location);
			List<String> locations = new ArrayList<String>();
			for(int i=0; i<files.length; i++){
				// Every regular file with an xml extension, in any letter case, is returned as an
				// absolute file: URL. Subdirectories are not searched.
				if(files[i].isFile() && "xml".equalsIgnoreCase(StringUtils.getFilenameExtension(files[i].getName()))){
					String loc = "file:"+files[i].getAbsolutePath();
					locations.add(loc);
				}
			}
			return locations.toArray(new String[locations.size()]);
		}
	}
	
	private String replaceSystemProperty(String loc){
		
		String result = loc;
		List<String> sysPropNameList = getSystemPropertyNameList(loc);
		
		for(String sysPropName : sysPropNameList){
			
			String sysPropVal = System.getProperty(sysPropName);
			if(sysPropVal == null)
				sysPropVal = "";
			
			result = result.replace("${"+sysPropName+"}", sysPropVal);		
		}
		return result;
	}
	
	/**
	 * Scans one character at a time. A '$' starts a name, '{' is skipped, characters are collected
	 * until '}', and then the name is stored. "${a}/x/${b}" gives [a, b]. An unclosed "${a" gives
	 * no name.
	 */
	private List<String> getSystemPropertyNameList(String loc){
		
		char[] charArr = loc.toCharArray();
		List<Character> sysProp = new ArrayList<Character>();
		List<String> sysPropNameList = new ArrayList<String>();
		boolean found = false;
		StringBuilder sysPropNameBuilder = new StringBuilder();
		
		for(char ch : charArr){
			if(ch == '$')
				found = true;				
			else if(found && ch != '{'){
				
				if(ch == '}'){	
					sysPropNameList.add(sysPropNameBuilder.toString());
					sysProp.clear();
					sysPropNameBuilder.delete(0, sysPropNameBuilder.length());
					found = false;
				}else
					sysPropNameBuilder.append(ch);
			}
		}
		return sysPropNameList;
	}
	
	private void readPropertyFile(String path){
		String location = path.substring(0, Math.max(path.lastIndexOf("/"), 0));
		File dir = new File(location);
		if(dir.exists())
			readPropertyFiles(dir);
	}
	
	private void readPropertyFileInBundle(Bundle bundle, String path){
		
		// A path with no slash lies in the bundle's root folder.
		String location = path.substring(0, Math.max(path.lastIndexOf("/"), 0));
		try{
			// Only .properties entries directly in that folder are read, and none from its
			// subfolders.
			Enumeration entries = bundle.findEntries(location, "*.properties", false);
			@SuppressWarnings("rawtypes")
			URL url;
			if(entries != null){
				while(entries.hasMoreElements()){	
					url = (URL)entries.nextElement();
					readPropertyFile(bundle, url.getFile());
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Uses Equinox framework internals to find the bundle's backing jar or directory and read the
	 * resource from it directly. The cast fails for a bundle from another framework; the error is
	 * caught and logged.
	 */
	public void readPropertyFile(Bundle bundle, String resourcePath){
		
		try{
			
			AbstractBundle absBundle = (AbstractBundle)bundle;
			BaseData baseData = (BaseData)absBundle.getBundleData();
			BundleFile bundleFile = baseData.getBundleFile();
			File baseFile = bundleFile.getBaseFile();
			
			if(bundleFile instanceof ZipBundleFile){
				JarFile jarFile = new JarFile(baseFile);
				// The entry URL path starts with "/", which jar entry names do not, so the first
				// character is dropped.
				ZipEntry entry = jarFile.getEntry(resourcePath.substring(1));

				if(entry != null)
					readProperty(jarFile.getInputStream(entry));
				else
					log.debug("Could not load bundle resource : "+resourcePath.substring(1));
				jarFile.close();
			}else{ // bundle installed as a directory
				String path = baseFile.getAbsolutePath();

				// In the directory case the leading "/" of the resource path joins it onto the
				// bundle's base directory.
				File file = new File(path + resourcePath);
				if(file.exists())
					readProperty(new FileInputStream(file));				  
				else
					log.debug("Could not load bundle resource : "+path);
			}
		}catch(Exception ex){
			log.error(ex,ex);
		}
	}
	
	private void readPropertyFiles(File dir){
		
		File[] files = dir.listFiles();
		// Returns early on null, because listFiles gives null for a path that is unreadable or not
		// a directory.
		if(files == null)
			return;
		
		for(File file : files){
			if(file.isFile() && "properties".equalsIgnoreCase(StringUtils.getFilenameExtension(file.getName()))){
				
				try{
					FileInputStream fis = new FileInputStream(file);
					// A failure in one file is logged, and the loop moves on to the remaining
					// files.
					readProperty(fis);
				}catch(Exception ex){
					log.error(ex,ex);
				}
			}
		}
	}

	/**
	 * Closes the stream once read.
	 */
	private void readProperty(InputStream is){
		
		// Each key overwrites any existing system property of the same name, so the file loaded
		// last wins. The stream is closed in the finally block, and errors from closing are
		// ignored.
		try{
			Properties properties = new Properties();
			properties.load(is);
			Properties sysProps = System.getProperties();
			
			Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
			Map.Entry<Object, Object> entry;
			
			while(iter.hasNext()){
				entry = iter.next();
				sysProps.setProperty((String)entry.getKey(), (String)entry.getValue());
			}
		}catch(Exception ex){
			log.error(ex,ex);
		}finally{
			try{
				is.close();
			}catch(Exception ex){
			}
		}
	}
}
