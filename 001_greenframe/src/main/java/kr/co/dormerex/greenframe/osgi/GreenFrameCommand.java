/*
 * Adds greenFrame commands to the Equinox OSGi console, where each public method starting with an
 * underscore becomes a command named after the rest of its name. Most commands call
 * greenFrameServiceProxy directly to stop parts of the application. The reload command picks one
 * of three maps from GenericServiceProxy by its argument.
 */
package kr.co.dormerex.greenframe.osgi;

import kr.co.dormerex.greenframe.greenFrameServiceProxy;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;
import kr.co.dormerex.greentrack.generic.GenericServiceProxy;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class GreenFrameCommand implements CommandProvider {

	@Override
	public String getHelp() {
		
		// Text printed by the console's help command; reload is left out here because it prints
		// its own usage.
		return new StringBuilder(String.valueOf(SystemPropHelper.CR)).append("---")
				.append("greenFrame Management---")
				.append(SystemPropHelper.CR)
				.append("\tshutdownApp - shutdown the application based on greenFrame")
				.append(SystemPropHelper.CR)
				.append("\tcloseListeners - close all message listeners").append(SystemPropHelper.CR)
				.append("\tshutdownBpelProcessManager - wait for running bpels to be completed and shutdown the BpelProecessManager").append(SystemPropHelper.CR)
				.append("\tshutdownShutdownables - close all shutdownables")
				.append(SystemPropHelper.CR)
				.toString();
	}
	
	public void _shutdownApp( CommandInterpreter ci ) {
		greenFrameServiceProxy.shutdownApp(ci);
	}
	
	public void _closeListeners( CommandInterpreter ci ) {
		greenFrameServiceProxy.closeListeners();
	}
	
	public void _reloadBpels( CommandInterpreter ci ) {
	}
	
	public void _shutdownBpelProcessManager( CommandInterpreter ci ) {
		greenFrameServiceProxy.shutdownBpelProcessManager();
	}
	
	public void _shutdownShutdownables( CommandInterpreter ci ) {
		greenFrameServiceProxy.shutdownShutdownables();
	}
	
	public void _reload( CommandInterpreter ci ) {
		String argument = "";
		argument = ci.nextArgument(); 
		// With no argument or "?", only the usage text is printed and nothing is reloaded.
		if( argument == null || argument.equals("?")) {
		String txt = new StringBuilder("\treload\t    ")
			.append("- reload the constantMap, enumMap, gradeMap on greenFrame")
			.append(SystemPropHelper.CR)
			.append("\t\tusage : ")
			.append(SystemPropHelper.CR)
			.append("\t\t osgi> reload constantMap : to reload the constantMap")
			.append(SystemPropHelper.CR)
			.append("\t\t osgi> reload gradeMap    : to reload the gradeMap")
			.append(SystemPropHelper.CR)
			.append("\t\t osgi> reload enumMap     : to reload the enumMap")
			.append(SystemPropHelper.CR)
			.toString();
		ci.println(txt);
		}else{
			// Names are matched without regard to case, so "GRADEMAP" works too; an unknown name
			// matches no branch and prints nothing.
			if( argument.equalsIgnoreCase("constantMap")){
				// The constant map is refreshed through load(), while the grade and enum maps use
				// reload().
				GenericServiceProxy.getConstantMap().load();
				ci.println("Reload ConstantMap successfully.");			
			}else if( argument.equalsIgnoreCase("gradeMap")){
				GenericServiceProxy.getGradeMap().reload();
				ci.println("Reload GradeMap successfully.");			
			}else if( argument.equalsIgnoreCase("enumMap")){
				GenericServiceProxy.getEnumMap().reload();
				ci.println("Reload EnumMap successfully.");			
			}
		}
	}
}
