/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. Evaluates the expressions of a process (the conditions of its cases) within a run. */
package kr.co.dormerex.greenflow.expression;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;

public interface BpelExpression {
	Object evaluate(String expression, BpelExecutionContext context) throws Exception;
}
