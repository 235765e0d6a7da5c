// Stand-in for the sign-in platform (MSDK), not rebuilt here: one token of a login (1 QQ access, 2 QQ pay, 3 Weixin access).
package com.tencent.msdk.api;

public class TokenRet {
	public int type;
	public String value;

	public TokenRet(int type, String value) {
		this.type = type;
		this.value = value;
	}
}
