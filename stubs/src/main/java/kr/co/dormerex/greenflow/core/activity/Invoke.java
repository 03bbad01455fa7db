/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. <invoke name="..." bean="..." method="..."/> calls that public method of the bean the process context gives,
 * with the run's request messages as arguments. */
package kr.co.dormerex.greenflow.core.activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;

import org.w3c.dom.Element;

public class Invoke extends Activity {
	private final String bean;
	private final String method;

	Invoke(Element element, BpelProcess bpelProcess) {
		super(element.getAttribute("name"), bpelProcess);
		bean = element.getAttribute("bean");
		method = element.getAttribute("method");
	}

	protected void run() throws Exception {
		call(getBpelProcess().getBpelExecutionContext(), bean, method);
	}

	/**
	 * Calls the first public method of that name whose parameters take the request messages (same count, each
	 * message an instance of its parameter type, null only for an object parameter). The method's own exception is
	 * thrown as it is; an Error it throws stays the cause of the InvocationTargetException.
	 */
	public static Object call(BpelExecutionContext context, String beanName, String methodName) throws Exception {
		Object bean = context.getBpelProcess().getBpelProcessContext().getBean(beanName);
		if (bean == null)
			throw new IllegalStateException("No bean " + beanName);
		Object[] args = context.getReqMessages();
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
				try {
					return method.invoke(bean, args);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Exception)
						throw (Exception) e.getCause();
					throw e;
				}
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + methodName + " taking " + args.length + " arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null ? !types[i].isInstance(args[i]) : types[i].isPrimitive())
				return false;
		}
		return true;
	}
}
