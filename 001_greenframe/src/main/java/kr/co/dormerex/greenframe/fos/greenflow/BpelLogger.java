package kr.co.dormerex.greenframe.fos.greenflow;

/**
 * Fixed prefixes put in front of BPEL log lines so that start, end, activity, message and SQL
 * lines can be picked out of the logs.
 */
public class BpelLogger {
	/* BPEL 수행로깅 키워드  */
	/**
	 * BPEL 시작임을 알려주는 로깅 키워드
	 */
	public static final String bpel_started = "***** BPEL STARTED :: ";
	/**
	 * BPEL 완료임을 알려주는 로깅 키워드
	 */
	public static final String bpel_ended = "***** BPEL COMPLETED :: ";
	/**
	 * BPEL내의 Activity 시작임을 알려주는 로깅 키워드
	 */
	public static final String bpel_activity_started = "*** ACTIVITY START :: ";
	/**
	 * BPEL내의 Activity 종료임을 알려주는 로깅 키워드
	 */
	public static final String bpel_activity_ended = "*** ACTIVITY END :: ";
	/**
	 * BPEL 메세지임을 알려주는 로깅 키워드
	 */
	public static final String bpel_req_message = "*** MESSAGE :: ";
	
	/* 로깅시 파라메터 */
	public static final String bpel_equipmentid = "EQUIPMENTID";
	public static final String bpel_lotname = "LOTNAME";
	/**
	 * SQL 실행 로깅 키워드
	 */
	public static final String sqlExecutor = "*** [SQL.WORK.EXECUTE] ";
}
