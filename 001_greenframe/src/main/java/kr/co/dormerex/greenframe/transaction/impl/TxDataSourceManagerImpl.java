/*
 * Inherits all behaviour from GreenFrameTransactionManagerImpl and adds only the
 * TxDataSourceManager type.
 */
package kr.co.dormerex.greenframe.transaction.impl;

import kr.co.dormerex.greenframe.transaction.TxDataSourceManager;

public class TxDataSourceManagerImpl extends GreenFrameTransactionManagerImpl implements TxDataSourceManager {

}
