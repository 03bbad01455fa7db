/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. <sequence name="..."> runs its inner activities in order. */
package kr.co.dormerex.greenflow.core.activity;

import org.w3c.dom.Element;

public class Sequence extends Activity {
	Sequence(Element element, BpelProcess bpelProcess) {
		super(element.getAttribute("name"), bpelProcess);
		addActivities(element);
	}
}
