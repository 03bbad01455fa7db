/*
 * Shared constants for the messaging adaptor: version text, token size bounds, status codes, group
 * ids, process and subject kinds, and the timing and weight values for the FT and DQ modes.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

public class CMessageConst
{
	public static final String CMESSAGE_VERSION		= "4.0";
	/**
	 * Upper token size; paired with CMESSAGE_MIN_TOKEN_SIZE below, the token sizes span 1 to 32.
	 */
	public static final int	CMESSAGE_MAX_TOKEN_SIZE		= 32;
	public static final int	CMESSAGE_MIN_TOKEN_SIZE		= 1;
	public static final int CMESSAGE_SUBSCRIBE_LIMIT	= 100;
	/**
	 * CMESSAGE_FALSE and CMESSAGE_SUCCESS are both 0, so a returned 0 means false or success only
	 * by context.
	 */
	public static final int CMESSAGE_TRUE				= 1;
	public static final int CMESSAGE_FALSE				= 0;
	public static final int CMESSAGE_SUCCESS			= 0;
	public static final int CMESSAGE_FAIL				= -1;
	/**
	 * WARNING has the same value as CMESSAGE_TRUE (1), and ERROR (11) is a second failure code
	 * distinct from FAIL (-1), so a test for negative values alone catches only FAIL.
	 */
	public static final int CMESSAGE_WARNING			= 1;
	public static final int CMESSAGE_ERROR				= 11;

	/**
	 * Group ids run from 0 to 9 with no gaps, and MGROUP_COUNT (10) equals the number of ids, so
	 * it can size an array indexed by group id.
	 */
	public static final int MGROUP_DEFAULT				= 0;
	public static final int MGROUP_MESMES				= 1;
	public static final int MGROUP_RDSALL				= 2;
	public static final int MGROUP_MESEAP				= 3;
	public static final int MGROUP_MESEESFDC			= 4;
	public static final int MGROUP_MESMCS				= 5;
	public static final int MGROUP_EAPEES				= 6;
	public static final int MGROUP_EAIALL				= 7;
	public static final int MGROUP_EAPFDC				= 8;
	public static final int MGROUP_MCSMCS				= 9;
	public static final int MGROUP_COUNT				= 10;

	/**
	 * Process kinds skip 5 through 8 and RDS is 9, so a range check of 0..4 would reject it.
	 */
	public static final int CMESSAGE_SINGLE_PROCESS		= 0;
	public static final int CMESSAGE_FT_PROCESS			= 1;
	public static final int CMESSAGE_DQ_PROCESS			= 2;
	public static final int CMESSAGE_CM_PROCESS			= 3;
	public static final int CMESSAGE_SUBSCRIBE_PROCESS	= 4;
	public static final int CMESSAGE_RDS_PROCESS		= 9;

	public static final int CMESSAGE_SUBJECT_LOCAL_DEVICE	= 0;
	public static final int CMESSAGE_SUBJECT_DEVICE			= 1;
	public static final int CMESSAGE_SUBJECT_APP			= 2;

	public static final String CMESSAGE_MSG_TYPE			= "OpaqueType";
	public static final String CMESSAGE_DATA_TYPE			= "data_type";
	public static final String CMESSAGE_MSG_FLAG			= "IsOpaque";
	public static final String CMESSAGE_MESSAGE				= "xmlData";

	/**
	 * Timing values are doubles, so fractional intervals can be set; the heartbeat and activation
	 * values are 3 and 10, and the prepare interval is the int 0.
	 */
	public static final double CMESSAGE_DEFAULT_TIMEOUT		= 5;

	public static final int CMESSAGE_FT_NUM_ACTIVE			= 1;
	public static final double CMESSAGE_FT_HB_INTERVAL			= 3;
	public static final int CMESSAGE_FT_PREPARE_INTERVAL	= 0;
	public static final double CMESSAGE_FT_ACTIVE_INTERVAL		= 10;

	public static final int CMESSAGE_FT_ACTIVE_WEIGHT			= 2;
	public static final int CMESSAGE_FT_INACTIVE_WEIGHT	= 1;

	public static final int CMESSAGE_DQ_WORKER_WEIGHT		= 1;
	public static final int CMESSAGE_DQ_WORKER_TASKS		= 1;
	public static final int CMESSAGE_DQ_SCHEDULER_WEIGHT	= 1;
	public static final double CMESSAGE_DQ_SCHEDULER_HEARTBEAT = 3;
	public static final double CMESSAGE_DQ_SCHEDULER_ACTIVATION = 10;
}
