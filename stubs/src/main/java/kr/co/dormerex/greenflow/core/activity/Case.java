/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. <case name="..." condition="bean.method"> runs its inner activities in order when the run's BpelExpression
 * evaluates the condition to true (Boolean.TRUE or the text "true"). */
package kr.co.dormerex.greenflow.core.activity;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;

import org.w3c.dom.Element;

public class Case extends Activity {
	private final String condition;

	Case(Element element, BpelProcess bpelProcess) {
		super(element.getAttribute("name"), bpelProcess);
		condition = element.getAttribute("condition");
		addActivities(element);
	}

	public String getCondition() {
		return condition;
	}

	protected void run() throws Exception {
		BpelExecutionContext context = getBpelProcess().getBpelExecutionContext();
		if (Boolean.valueOf(String.valueOf(context.getBpelExpression().evaluate(condition, context))).booleanValue())
			super.run();
	}
}
