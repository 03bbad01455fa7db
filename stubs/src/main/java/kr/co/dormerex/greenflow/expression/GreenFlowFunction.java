/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. The expression evaluator greenframe finds as a service under this class's name: an expression
 * "bean.method" is the result of that method of the process context's bean, called with the run's request
 * messages (as an invoke calls it). */
package kr.co.dormerex.greenflow.expression;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;
import kr.co.dormerex.greenflow.core.activity.Invoke;

public class GreenFlowFunction implements BpelExpression {
	public Object evaluate(String expression, BpelExecutionContext context) throws Exception {
		int dot = expression.lastIndexOf('.');
		return Invoke.call(context, expression.substring(0, dot), expression.substring(dot + 1));
	}
}
