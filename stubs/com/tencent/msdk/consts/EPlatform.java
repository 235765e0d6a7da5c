// Stand-in for the sign-in platform (MSDK), not rebuilt here: the platforms, by the ordinal that login records carry.
package com.tencent.msdk.consts;

public enum EPlatform {
	ePlatform_None, ePlatform_Weixin, ePlatform_QQ
}
