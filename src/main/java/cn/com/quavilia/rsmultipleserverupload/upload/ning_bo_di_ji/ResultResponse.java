/*
 * Mutable result holder with public code, message and solveWay fields; toString prints the code
 * and message only.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

public class ResultResponse {
	
	public int code = 0;

	public String message = null;

	public String solveWay = null;

	public ResultResponse() {
	}

	@Override
	public String toString() {
		return "code:" + code + ",message:" + message;
	}
}
