/*
 * Package-private catalogue of warning and error numbers for the adaptor, plus two prefixes, CW
 * for warnings and CE for errors. The codes fall into three blocks: warnings 1 to 3, error types 1
 * to 27 with WARNTYPE at 0, and named errors at 70 and at 80 to 99.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

class CMessageError
{
	/**
	 * Warning and error numbers overlap because both blocks use 1 to 3, so a bare number is
	 * ambiguous unless you know which prefix goes with it.
	 */
	public static final String	CMESSAGE_WARN_PREFIX					= "CW";
	public static final String	CMESSAGE_ERROR_PREFIX					= "CE";
	public static final int	CMESSAGE_WARN_ALREADY_CREATED_SERVER	= 1;
	public static final int	CMESSAGE_WARN_NOT_CREATED_SERVER		= 2;
	public static final int CMESSAGE_WARN_NOT_CREATED_SUBJECT		= 3;
	/**
	 * WARNTYPE is 0, below every error type, so it never collides with the 1 to 27 range.
	 */
	public static final int CMESSAGE_WARNTYPE						= 0;
	public static final int CMESSAGE_ERRTYPE_INTERNAL				= 1;
	/**
	 * Error types 1 to 27 are consecutive, so a new type can take 28 without clashing with the 70
	 * and higher block.
	 */
	public static final int CMESSAGE_ERRTYPE_RV_INIT				= 2;
	public static final int CMESSAGE_ERRTYPE_RV_CM_ENABLEQ			= 3;
	public static final int CMESSAGE_ERRTYPE_RV_CM_LISTEN			= 4;
	public static final int CMESSAGE_ERRTYPE_RV_CM_CLOSE			= 5;
	public static final int CMESSAGE_ERRTYPE_RV_TERM				= 6;
	public static final int CMESSAGE_ERRTYPE_RV_INIT_SYNC			= 7;
	public static final int CMESSAGE_ERRTYPE_RV_SEND_REQUEST		= 8;
	public static final int CMESSAGE_ERRTYPE_RV_SEND				= 9;
	public static final int CMESSAGE_ERRTYPE_RV_EVM_ADDTIMER		= 10;
	public static final int CMESSAGE_ERRTYPE_RV_EVM_REMOVETIMER		= 11;
	public static final int CMESSAGE_ERRTYPE_RV_LISTEN				= 12;
	public static final int CMESSAGE_ERRTYPE_RV_CLOSE				= 13;
	public static final int CMESSAGE_ERRTYPE_RV_CM_ENABLE			= 14;
	public static final int CMESSAGE_ERRTYPE_RVCM_SEND				= 15;
	public static final int CMESSAGE_ERRTYPE_RV_CM_ADDLISTENER		= 16;
	public static final int CMESSAGE_ERRTYPE_RV_DISPATCH			= 17;
	public static final int CMESSAGE_ERRTYPE_RV_PEEK				= 18;
	public static final int CMESSAGE_ERRTYPE_RV_GET					= 19;
	public static final int CMESSAGE_ERRTYPE_RV_DISCARD				= 20;
	public static final int CMESSAGE_ERRTYPE_RV_OPEN				= 21;
	public static final int CMESSAGE_ERRTYPE_RV_TRANSPORT_CREATE	= 22;
	public static final int CMESSAGE_ERRTYPE_RV_CREATE_MESSAGE		= 23;
	public static final int CMESSAGE_ERRTYPE_RV_CREATE_LISTENER		= 24;
	public static final int CMESSAGE_ERRTYPE_RV_CREATE_FTMEMBER		= 25;
	public static final int CMESSAGE_ERRTYPE_RV_CREATE_QUEUE		= 26;
	public static final int CMESSAGE_ERRTYPE_RV_CREATE_DISPATCHER	= 27;
	/**
	 * This block is not in numeric order: 81 through 98 run in sequence, then 80, 99 and 70
	 * follow, so look up an existing code by name, not by position, before adding a new one.
	 */
	public static final int CMESSAGE_ERROR_INVALID_NODE				= 81;
	public static final int CMESSAGE_ERROR_INVALID_DEVICE			= 82;
	public static final int CMESSAGE_ERROR_INVALID_CALLBACK			= 83;
	public static final int CMESSAGE_ERROR_NOT_INITIALIZED			= 84;
	public static final int CMESSAGE_ERROR_MAX_CREATE_SERVER		= 85;
	public static final int CMESSAGE_ERROR_INVALID_REPLY			= 86;
	public static final int CMESSAGE_ERROR_INVALID_TIMER_ID			= 87;
	public static final int CMESSAGE_ERROR_INVALID_SUBJECT			= 88;
	public static final int CMESSAGE_ERROR_FORK_FAILURE				= 89;
	public static final int CMESSAGE_ERROR_INVALID_COMPANY			= 90;
	public static final int CMESSAGE_ERROR_INVALID_FACILITY			= 91;
	public static final int CMESSAGE_ERROR_INVALID_ENVIRONMENT		= 92;
	public static final int CMESSAGE_ERROR_CM_NOT_ENABLED			= 93;
	public static final int CMESSAGE_ERROR_INVALID_CERTIFY_NAME		= 94;
	public static final int CMESSAGE_ERROR_INVALID_MSG_TYPE			= 95;
	public static final int CMESSAGE_ERROR_UNEXPECTED_DATA_TYPE		= 96;
	public static final int CMESSAGE_ERROR_NO_MESSAGE_TO_GET		= 97;
	public static final int CMESSAGE_ERROR_CLIENT_NOT_STARTED		= 98;
	public static final int CMESSAGE_ERROR_ALREADY_INITIAL			= 80;
	public static final int CMESSAGE_ERROR_INVALID_GROUPID			= 99;
	public static final int CMESSAGE_ERROR_INVALID_PROTYPE			= 70;
}
