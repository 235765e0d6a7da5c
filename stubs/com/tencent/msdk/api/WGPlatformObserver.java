// Stand-in for the sign-in platform (MSDK), not rebuilt here: the game's receiver of login results.
package com.tencent.msdk.api;

public interface WGPlatformObserver {
	void OnLoginNotify(LoginRet ret);
}
