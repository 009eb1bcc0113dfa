package com.syrabex.protocol;

public final class ProtocolConstants {
	/**
	 * Holds constants only and cannot be instantiated.
	 */
	private ProtocolConstants(){}
	/* TSV 데이터 이름 앞에 붙는 접두어 */
	public static final String txidParamName = "@d#";
	

}
