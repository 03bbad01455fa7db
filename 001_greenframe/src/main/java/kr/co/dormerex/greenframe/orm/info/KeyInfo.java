package kr.co.dormerex.greenframe.orm.info;

/**
 * 모든 DataInfo에 key가 필요한 경우 이를 기반으로 작성한다.
 * DataInfo.getKey와 함께 사용되어 호출될 수 있다.
 *
 */
public interface KeyInfo {

}
