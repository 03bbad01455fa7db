/*
 * Declares an empty public class with no fields or methods.
 */
package kr.co.dormerex.greenframe.esb.jms.messagecreator;

public class a {
}
