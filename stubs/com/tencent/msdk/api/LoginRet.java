// Stand-in for the sign-in platform (MSDK), not rebuilt here: a login record.
package com.tencent.msdk.api;

import java.util.ArrayList;

public class LoginRet {
	public int platform;
	public int flag;
	public String open_id;
	public String pf;
	public String pf_key;
	public ArrayList<TokenRet> token = new ArrayList<TokenRet>();
}
