/*
 * Adds no members; it only gives GreenFrameTransactionManager a second type name to implement.
 */
package kr.co.dormerex.greenframe.transaction;

public interface TxDataSourceManager extends GreenFrameTransactionManager {

}
