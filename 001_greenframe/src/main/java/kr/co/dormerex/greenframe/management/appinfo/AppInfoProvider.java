/*
 * Single-method contract that supplies application information as a JDOM document.
 */
package kr.co.dormerex.greenframe.management.appinfo;

import org.jdom.Document;

public interface AppInfoProvider {
	Document getApplicationInfo();
}
